package com.ralvitix.ralvitix_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * CallForegroundService
 *
 * A lightweight Android foreground service that keeps the process alive long
 * enough to show an incoming-call notification when the app is backgrounded or
 * the screen is off.
 *
 * Architecture
 * ------------
 * 1. It opens its own OkHttp WebSocket to `/ws/calls` and stays connected.
 * 2. When a `call_offer` or `group_call_ring` frame arrives the service calls
 *    [showIncomingCallNotification], which posts a full-screen-intent notification
 *    that launches [MainActivity].
 * 3. When a terminal frame (`call_busy`, `call_reject`, `call_end`, ...) arrives for
 *    the currently-ringing call_id the notification is cancelled.
 * 4. For `room_update` frames the service posts a message notification, suppressed
 *    when the user already has that room open. `shop_message` frames post a shop
 *    message notification.
 *
 * Deep-link
 * ---------
 * Tapping the notification opens [com.ralvitix.ralvitix_app.MainActivity] with
 * [Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP].
 */
class CallForegroundService : Service() {

    companion object {
        private const val TAG = "RalvitixCallService"

        /** Intent extra: auth token. */
        const val EXTRA_TOKEN = "token"

        /** Intent extra: device id. */
        const val EXTRA_DEVICE_ID = "device_id"

        /** Intent extra: WebSocket base URL. */
        const val EXTRA_WS_BASE_URL = "ws_base_url"

        /**
         * Intent extra: notification privacy level.
         * One of: "name_only" | "name_and_content" | "none".
         */
        const val EXTRA_NOTIFICATION_LEVEL = "notification_level"

        /** Notification privacy level constants. */
        const val NOTIFICATION_LEVEL_NAME_ONLY         = "name_only"
        const val NOTIFICATION_LEVEL_NAME_AND_CONTENT = "name_and_content"
        const val NOTIFICATION_LEVEL_NONE              = "none"

        /** Intent extra: call id the notification action should try to open. */
        const val EXTRA_LAUNCH_CALL_ID = "launch_call_id"

        /** Intent extra: room id the notification action should try to open. */
        const val EXTRA_LAUNCH_ROOM_ID = "launch_room_id"

        /** Intent extra carried by the decline action. */
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_ROOM_ID = "room_id"

        /** Intent extra carried by the decline action — peer to address reject to. */
        const val EXTRA_TO_USER_ID = "to_user_id"

        /** Action sent by the incoming-call notification's decline button. */
        const val ACTION_DECLINE_CALL = "com.ralvitix.ralvitix_app.action.DECLINE_CALL"

        /** Action sent when the notification privacy level changes. */
        const val ACTION_NOTIFICATION_LEVEL_CHANGED = "com.ralvitix.ralvitix_app.action.NOTIFICATION_LEVEL_CHANGED"

        /** Action sent when the app tells the service which room is open. */
        const val ACTION_ACTIVE_ROOM_CHANGED = "com.ralvitix.ralvitix_app.action.ACTIVE_ROOM_CHANGED"

        /** Action sent when the app leaves a room. */
        const val ACTION_ROOM_CLEARED = "com.ralvitix.ralvitix_app.action.ROOM_CLEARED"

        /**
         * Action sent after the local user answers the call; cancels the
         * incoming-call notification.
         */
        const val ACTION_CALL_ANSWERED = "com.ralvitix.ralvitix_app.action.CALL_ANSWERED"

        // Notification IDs — must be stable across calls so we can cancel precisely.
        private const val ONGOING_NOTIFICATION_ID = 1001
        private const val INCOMING_NOTIFICATION_ID = 1002
        private const val MESSAGE_NOTIFICATION_ID_BASE = 10000
        private const val SHOP_MESSAGE_NOTIFICATION_ID_BASE = 500000000
        private const val ACTIVE_CALL_NOTIFICATION_ID    = 1003

        // Channel IDs.
        private const val INCOMING_CHANNEL_ID = "ralvitix_incoming_call"
        private const val ONGOING_CHANNEL_ID = "ralvitix_call_listener"
        private const val MESSAGE_CHANNEL_ID = "ralvitix_new_message"
        private const val ACTIVE_CALL_CHANNEL_ID         = "ralvitix_active_call"

        /** Upper bound for the reconnect back-off. */
        private const val MAX_RECONNECT_DELAY_MS = 10000L

        /** Start the foreground service from an Activity / BroadcastReceiver. */
        fun start(context: Context, token: String, deviceId: String?, wsBaseUrl: String, notificationLevel: String = NOTIFICATION_LEVEL_NAME_AND_CONTENT) {
            val intent = Intent(context, CallForegroundService::class.java).apply {
                putExtra(EXTRA_TOKEN, token)
                // When deviceId is null the extra is omitted and the service keeps any device id
                // it already has.
                if (deviceId != null) putExtra(EXTRA_DEVICE_ID, deviceId)
                putExtra(EXTRA_WS_BASE_URL, wsBaseUrl)
                putExtra(EXTRA_NOTIFICATION_LEVEL, notificationLevel)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /** Send an action to the running service to update its notification privacy level. */
        fun updateNotificationLevel(context: Context, level: String) {
            val intent = Intent(context, CallForegroundService::class.java).apply {
                action = ACTION_NOTIFICATION_LEVEL_CHANGED
                putExtra(EXTRA_NOTIFICATION_LEVEL, level)
            }
            context.startService(intent)
        }


        fun stop(context: Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }

        /** Tell the running service that the user has entered [roomId]. */
        fun notifyActiveRoom(context: Context, roomId: String) {
            val intent = Intent(context, CallForegroundService::class.java).apply {
                action = ACTION_ACTIVE_ROOM_CHANGED
                putExtra(EXTRA_ROOM_ID, roomId)
            }
            context.startService(intent)
        }

        /** Tell the running service that the user has left the room. */
        fun clearActiveRoom(context: Context) {
            val intent = Intent(context, CallForegroundService::class.java).apply {
                action = ACTION_ROOM_CLEARED
            }
            context.startService(intent)
        }

        /**
         * Tell the running service that [callId] was answered so it cancels the
         * incoming-call notification without affecting the WebSocket connection.
         */
        fun notifyCallAnswered(context: Context, callId: String) {
            val intent = Intent(context, CallForegroundService::class.java).apply {
                action = ACTION_CALL_ANSWERED
                putExtra(EXTRA_CALL_ID, callId)
            }
            context.startService(intent)
        }

        // ---------------------------------------------------------------------------
        // Helpers that don't need a running service.
        // ---------------------------------------------------------------------------

        /** Post / update the ongoing active-call notification. */
        fun showActiveCallNotification(context: Context, peerUsername: String) {
            // Before API 26 nothing is posted, because the channel only exists from O on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

            // Tap the notification → reopen MainActivity.
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            val pendingIntent = PendingIntent.getActivity(
                context, ACTIVE_CALL_NOTIFICATION_ID, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

            val notification = NotificationCompat.Builder(context, ACTIVE_CALL_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.notif_active_title, peerUsername))
                .setContentText(context.getString(R.string.notif_active_text))
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build()

            context.getSystemService(NotificationManager::class.java)
                .notify(ACTIVE_CALL_NOTIFICATION_ID, notification)
        }

        /** Cancel the ongoing background-call notification. */
        fun clearActiveCallNotification(context: Context) {
            context.getSystemService(NotificationManager::class.java)
                .cancel(ACTIVE_CALL_NOTIFICATION_ID)
        }

        /**
         * Acquire a partial CPU wake lock so audio keeps flowing during a call.
         * A lock that is already held is released first.
         */
        fun acquireActiveCallWakeLock(context: Context) {
            // Releasing first keeps repeated calls from leaving an earlier lock held. The new lock
            // has no timeout and stays held until releaseActiveCallWakeLock.
            activeCallWakeLock?.takeIf { it.isHeld }?.release()
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            activeCallWakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "ralvitix:active_call",
            ).also { it.acquire() }
        }

        /** Release the CPU wake lock acquired by [acquireActiveCallWakeLock]. No-op if not held. */
        fun releaseActiveCallWakeLock() {
            activeCallWakeLock?.takeIf { it.isHeld }?.release()
            activeCallWakeLock = null
        }

        /**
         * Lives in the companion, so it is shared process-wide and outlives any single service
         * instance.
         */
        private var activeCallWakeLock: PowerManager.WakeLock? = null
    }

    // ---------------------------------------------------------------------------
    // Internal state
    // ---------------------------------------------------------------------------

    private var wsBaseUrl: String? = null
    private var token: String? = null
    private var deviceId: String? = null

    /** Notification privacy level — set on start, updated via ACTION_NOTIFICATION_LEVEL_CHANGED. */
    private var notificationContentLevel: String = NOTIFICATION_LEVEL_NAME_AND_CONTENT

    private var client: OkHttpClient? = null
    private var webSocket: WebSocket? = null

    /** Handler that runs on the main thread for posting notifications. */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Call id of the currently-ringing call.
     *
     * Only the terminal frames that belong to this id cancel the notification;
     * terminal frames for any other call are ignored.
     */
    private var ringingCallId: String? = null

    /** Room currently open on this device — suppress message notifications for it. */
    private var activeRoomId: String? = null

    private var reconnectAttempt = 0

    /** Counts connects: a socket that a later connect cancelled still calls its listener. */
    private var connectionCount = 0
    private var stopped = false
    private var pendingReconnect: Runnable? = null

    // ---------------------------------------------------------------------------
    // Service lifecycle
    // ---------------------------------------------------------------------------

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Decline action from the incoming-call notification: send the reject and
        // cancel the notification; the foreground notification is left alone.
        if (intent?.action == ACTION_DECLINE_CALL) {
            handleDeclineAction(intent)
            // Action intents return early, before credentials, startForeground or the socket are
            // touched.
            return START_STICKY
        }

        // The call was answered — dismiss the incoming-call notification.
        if (intent?.action == ACTION_CALL_ANSWERED) {
            val answeredId = intent.getStringExtra(EXTRA_CALL_ID)
            // The incoming notification is cancelled even when the answered id differs from the
            // ringing one. ringingCallId is cleared only on a match.
            if (answeredId == ringingCallId) ringingCallId = null
            cancelIncomingCallNotification()
            return START_STICKY
        }

        // Action path: the app is telling us which room the user has open.
        if (intent?.action == ACTION_ACTIVE_ROOM_CHANGED) {
            val roomId = intent.getStringExtra(EXTRA_ROOM_ID)
            // A null room id clears the active room, like ACTION_ROOM_CLEARED.
            activeRoomId = roomId
            // Cancel any existing message for this room.
            if (roomId != null) {
                cancelMessageNotification(roomId)
            }
            return START_STICKY
        }
        if (intent?.action == ACTION_ROOM_CLEARED) {
            activeRoomId = null
            return START_STICKY
        }

        // Action path: notification privacy level changed.
        if (intent?.action == ACTION_NOTIFICATION_LEVEL_CHANGED) {
            val level = intent.getStringExtra(EXTRA_NOTIFICATION_LEVEL)
            // A missing level leaves the current one unchanged.
            if (level != null) notificationContentLevel = level
            return START_STICKY
        }

        // Normal start — pull credentials out of the intent.
        val newToken = intent?.getStringExtra(EXTRA_TOKEN)
        val newDeviceId = intent?.getStringExtra(EXTRA_DEVICE_ID)
        val newBaseUrl = intent?.getStringExtra(EXTRA_WS_BASE_URL)
        val newLevel = intent?.getStringExtra(EXTRA_NOTIFICATION_LEVEL)

        // Absent extras keep the previous values. When the system restarts a sticky service it
        // passes a null intent. In a fresh process the fields are then still null, so connect
        // returns without opening a socket and only the foreground notification remains.
        if (newToken != null) token = newToken
        if (newDeviceId != null) deviceId = newDeviceId
        if (newBaseUrl != null) wsBaseUrl = newBaseUrl
        if (newLevel != null) notificationContentLevel = newLevel

        // Promote to foreground immediately with the ongoing notification.
        startForeground(ONGOING_NOTIFICATION_ID, buildOngoingNotification())

        // Kick off (or re-kick) the WebSocket connection.
        stopped = false
        connect()

        return START_STICKY
    }

    override fun onDestroy() {
        // Set before closing the socket so that onClosed and onFailure callbacks from this
        // shutdown see stopped and schedule no reconnect.
        stopped = true
        cancelPendingReconnect()
        webSocket?.close(1000, "service stopping")
        webSocket = null
        // After shutdown the client cannot run new calls. It is not reused, because the service is
        // being destroyed.
        client?.dispatcher?.executorService?.shutdown()
        // Releases only the ringing lock. The static active-call lock is left to
        // releaseActiveCallWakeLock.
        wakeLock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    // ---------------------------------------------------------------------------
    // WebSocket connection
    // ---------------------------------------------------------------------------

    private fun connect() {
        // Drops any pending retry and any previous socket, so at most one connection is live and
        // one retry is queued.
        val connection = ++connectionCount
        cancelPendingReconnect()
        webSocket?.cancel()
        webSocket = null

        // Without a token or base URL nothing connects and no retry is scheduled.
        val tok = token ?: return
        val base = wsBaseUrl ?: return

        // Convert http(s) → ws(s)
        val wsRoot = base
            .replace("https://", "wss://")
            .replace("http://", "ws://")

        val url = buildString {
            append(wsRoot)
            append("/ws/calls?token=")
            append(tok)
            if (deviceId != null) append("&device_id=$deviceId")
        }

        // One client is built lazily and reused across reconnects. The 20-second ping lets OkHttp
        // notice a dead connection and report it through onFailure.
        val okClient = client ?: OkHttpClient.Builder()
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
            .also { client = it }

        val request = Request.Builder().url(url).build()
        webSocket = okClient.newWebSocket(request, object : WebSocketListener() {

            // A successful open resets the back-off, so the next drop retries after 1000 ms. The
            // listener runs on OkHttp's thread; the retry state is only touched on the main thread.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                mainHandler.post { reconnectAttempt = 0 }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleFrame(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                mainHandler.post {
                    if (connection != connectionCount) return@post
                    // 403 / 401: the server rejected the connection — stop reconnecting.
                    if (response?.code == 403 || response?.code == 401) {
                        cancelPendingReconnect()
                        return@post
                    }
                    scheduleReconnect()
                }
            }

            // Answers the server's close, so that OkHttp reports onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            // Any close, including a normal close from the server, leads to a reconnect unless the
            // service is stopping.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                mainHandler.post { if (connection == connectionCount) scheduleReconnect() }
            }
        })
    }

    private fun scheduleReconnect() {
        if (stopped) return
        cancelPendingReconnect()
        // Back-off doubles per attempt and is capped: attempts 0, 1, 2, 3 wait 1000, 2000, 4000
        // and 8000 ms, and every attempt from 4 on waits 10000 ms. The counter only returns to 0
        // when a socket opens.
        val delay = (1000L * Math.pow(2.0, reconnectAttempt.toDouble())).toLong()
            .coerceAtMost(MAX_RECONNECT_DELAY_MS)
        reconnectAttempt++
        val runnable = Runnable { if (!stopped) connect() }
        pendingReconnect = runnable
        // Posted to the main looper, so reconnects run connect on the main thread.
        mainHandler.postDelayed(runnable, delay)
    }

    private fun cancelPendingReconnect() {
        pendingReconnect?.let { mainHandler.removeCallbacks(it) }
        pendingReconnect = null
    }

    // ---------------------------------------------------------------------------
    // Frame handling
    // ---------------------------------------------------------------------------

    private fun handleFrame(text: String) {
        val json = try {
            JSONObject(text)
        } catch (_: Exception) {
            return
        }

        val type = json.optString("type", null) ?: return

        when (type) {
            "call_offer", "group_call_ring" -> {
                // call_offer (1:1) and group_call_ring both ring through the
                // incoming-call notification.
                val callId = json.optString("call_id", null) ?: return
                val fromName = json.optString("from_username", "")
                val mediaType = json.optString("media", "video")
                val fromUserId = json.optString("from_user_id", "")
                // The newest ring replaces the tracked id. All calls share
                // INCOMING_NOTIFICATION_ID, so a second ring overwrites the first notification.
                mainHandler.post { ringingCallId = callId }
                Log.i(TAG, "$type -> ringingCallId=$callId")
                // Frames arrive on OkHttp's thread. Notification work and ringingCallId, which the
                // Decline and answered intents also change, are posted to the main handler.
                mainHandler.post { showIncomingCallNotification(callId, fromName, mediaType, fromUserId) }
            }

            "call_busy",
            "group_call_ended",
            "call_reject",
            "call_end",
            "call_answered_elsewhere",
            "call_ended_elsewhere" -> {
                val callId = json.optString("call_id", null) ?: return
                // Only the terminal frames for the call we are actually showing
                // cancel the notification; a foreign call's frames are ignored.
                mainHandler.post {
                    Log.i(TAG, "terminal frame type=$type call_id=$callId ringingCallId=$ringingCallId match=${callId == ringingCallId}")
                    // Terminal frames for any other call_id leave both the notification and
                    // ringingCallId untouched.
                    if (callId == ringingCallId) {
                        ringingCallId = null
                        cancelIncomingCallNotification()
                    }
                }
            }

            "room_update" -> {
                val roomId = json.optString("room_id", null) ?: return
                val senderUsername = json.optString("from_username", "")
                // A room_update without from_username never notifies. One for the room that is
                // open on this device is suppressed.
                if (json.has("from_username")) {
                    if (roomId != activeRoomId) {
                        val contentType = json.optString("content_type", "plaintext")
                        val attachmentType = json.optNullableString("attachment_type")
                        mainHandler.post {
                            showMessageNotification(roomId, senderUsername, contentType, attachmentType)
                        }
                    }
                }
            }

            "shop_message" -> {
                // Shop DM event: post a message notification for the thread.
                val threadId = json.optString("thread_id", null) ?: return
                val shopName = json.optString("shop_name", "")
                val preview = json.optString("preview", "")
                mainHandler.post {
                    showShopMessageNotification(threadId, shopName, preview)
                }
            }

            else -> {
                // Unknown frames without a call_id are dropped silently. Those with one are only
                // logged.
                val callId = json.optString("call_id", null) ?: return
                Log.i(TAG, "unhandled frame type=$type call_id=$callId")
            }
        }
    }

    // ---------------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------------

    private fun createNotificationChannels() {
        // Channels exist only from API 26. Once created, their importance and sound are fixed by
        // the user's settings, so changing them here needs a new channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val nm = getSystemService(NotificationManager::class.java)

        // Ongoing listener channel — anchored to the foreground service, minimal importance.
        nm.createNotificationChannel(
            NotificationChannel(
                ONGOING_CHANNEL_ID,
                getString(R.string.notif_channel_ongoing_name),
                NotificationManager.IMPORTANCE_MIN,
            ).apply {
                description = getString(R.string.notif_channel_ongoing_desc)
            }
        )

        // Incoming call channel — high importance, no channel sound.
        nm.createNotificationChannel(
            NotificationChannel(
                INCOMING_CHANNEL_ID,
                getString(R.string.notif_channel_incoming_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(R.string.notif_channel_incoming_desc)
                // The incoming-call channel plays no sound of its own.
                setSound(null, null)
            }
        )

        // Message channel — high so messages show heads-up.
        nm.createNotificationChannel(
            NotificationChannel(
                MESSAGE_CHANNEL_ID,
                getString(R.string.notif_channel_message_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = getString(R.string.notif_channel_message_desc)
            }
        )

        // Active-call channel — for the notification shown during a live call.
        nm.createNotificationChannel(
            NotificationChannel(
                ACTIVE_CALL_CHANNEL_ID,
                getString(R.string.notif_channel_active_name),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = getString(R.string.notif_channel_active_desc)
            }
        )
    }

    private fun buildOngoingNotification(): Notification {
        // Silent, minimal-priority placeholder for the foreground service; no tap target.
        return NotificationCompat.Builder(this, ONGOING_CHANNEL_ID)
            .setContentTitle("Huyuka")
            .setContentText(getString(R.string.notif_ongoing_text))
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun showIncomingCallNotification(
        callId: String,
        fromUsername: String,
        callType: String,
        fromUserId: String,
    ) {
        // Intent that re-opens MainActivity with a deep-link extra.
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_LAUNCH_CALL_ID, callId)
        }
        // The request code varies with callId so each call gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras when the same code is reused.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            this,
            callId.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Decline action: dispatches a service-start intent that sends
        // `call_reject` to the server and cancels this notification.
        val declineIntent = Intent(this, CallForegroundService::class.java).apply {
            action = ACTION_DECLINE_CALL
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_TO_USER_ID, fromUserId)
        }
        // Uses the code +1 so the decline PendingIntent stays apart from the full-screen one for
        // the same call.
        val declinePendingIntent = PendingIntent.getService(
            this,
            callId.hashCode() + 1,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Anything other than "audio" is labelled video, including the "video" default used when
        // media is missing.
        val callLabel = when (callType) {
            "audio" -> getString(R.string.notif_media_voice)
            else -> getString(R.string.notif_media_video)
        }

        // Title and body respect the user's notification privacy level.
        val title = if (notificationContentLevel == NOTIFICATION_LEVEL_NONE) {
            "Huyuka"
        } else {
            fromUsername
        }
        // Only NAME_AND_CONTENT reveals the media type. NAME_ONLY, NONE and any unrecognised level
        // get the generic body.
        val body = if (notificationContentLevel == NOTIFICATION_LEVEL_NAME_AND_CONTENT) {
            getString(R.string.notif_incoming_with_media, callLabel)
        } else {
            getString(R.string.notif_incoming_generic)
        }

        val notification = NotificationCompat.Builder(this, INCOMING_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                       getString(R.string.notif_decline),
                       declinePendingIntent)
            .setSmallIcon(android.R.drawable.ic_menu_call)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOngoing(true)
            .build()

        getSystemService(NotificationManager::class.java)
            .notify(INCOMING_NOTIFICATION_ID, notification)

        // Acquire a short wake lock while the call rings.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Any earlier ringing lock is released first so repeated rings do not stack held locks.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "ralvitix:incoming_call",
        ).also { it.acquire(30_000) }
    }

    private fun showMessageNotification(
        roomId: String,
        senderUsername: String,
        contentType: String,
        attachmentType: String?,
    ) {

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_LAUNCH_ROOM_ID, roomId)
        }
        // The notification id doubles as the request code, so each room's PendingIntent keeps its
        // own room extra.
        val id = messageNotificationId(roomId)
        val pendingIntent = PendingIntent.getActivity(
            this,
            id,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val title = if (notificationContentLevel == NOTIFICATION_LEVEL_NONE) {
            "Huyuka"
        } else {
            senderUsername
        }
        val body = if (notificationContentLevel == NOTIFICATION_LEVEL_NAME_AND_CONTENT) {
            messageBodyFor(contentType, attachmentType)
        } else {
            getString(R.string.notif_message_generic)
        }

        val notification = NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .build()

        getSystemService(NotificationManager::class.java).notify(id, notification)
    }

    private fun showShopMessageNotification(
        threadId: String,
        shopName: String,
        preview: String,
    ) {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val id = shopMessageNotificationId(threadId)
        val pendingIntent = PendingIntent.getActivity(
            this,
            id,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val titleText = if (notificationContentLevel == NOTIFICATION_LEVEL_NONE) {
            "Huyuka"
        } else {
            shopName
        }
        val bodyText = if (notificationContentLevel == NOTIFICATION_LEVEL_NAME_AND_CONTENT) {
            // An empty preview falls back to the generic text even at the most detailed level.
            preview.ifEmpty { getString(R.string.notif_shop_message_generic) }
        } else {
            getString(R.string.notif_shop_message_generic)
        }

        val notification = NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
            .setContentTitle(titleText)
            .setContentText(bodyText)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .build()

        getSystemService(NotificationManager::class.java).notify(id, notification)
    }

    private fun shopMessageNotificationId(threadId: String): Int {
        // Disjoint range from room message ids; same hashCode mask so each
        // thread maps to a stable id that subsequent messages overwrite.
        return SHOP_MESSAGE_NOTIFICATION_ID_BASE + (threadId.hashCode() and 0x0FFFFFFF)
    }

    private fun cancelIncomingCallNotification() {
        getSystemService(NotificationManager::class.java).cancel(INCOMING_NOTIFICATION_ID)
    }

    private fun cancelMessageNotification(roomId: String) {
        val id = messageNotificationId(roomId)
        getSystemService(NotificationManager::class.java).cancel(id)
    }

    // ---------------------------------------------------------------------------
    // Decline — fired when the user taps the decline button on the incoming-call
    // notification. Sends a `call_reject` frame over the persistent WebSocket
    // and cancels the notification.
    // ---------------------------------------------------------------------------

    private fun handleDeclineAction(intent: Intent) {
        // Without a call id nothing is sent or cancelled.
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: return
        // Group-call ids ("gcall_<id>") are not rejected over the socket; only the
        // notification is cleared.
        if (callId.startsWith("gcall_")) {
            if (callId == ringingCallId) ringingCallId = null
            cancelIncomingCallNotification()
            return
        }
        // Without a peer id the method returns before cancelling, so the notification stays up.
        val toUserId = intent.getStringExtra(EXTRA_TO_USER_ID) ?: return
        // Send the reject over the live persistent WebSocket, if connected.
        val wsSnapshot = webSocket
        if (wsSnapshot != null) {
            val payload = JSONObject().apply {
                put("type", "call_reject")
                put("call_id", callId)
                put("to_user_id", toUserId)
                put("reason", "declined")
            }.toString()
            wsSnapshot.send(payload)
        }
        if (callId == ringingCallId) ringingCallId = null
        cancelIncomingCallNotification()
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    private fun messageNotificationId(roomId: String): Int {
        // Stable, unique id per room so each update overwrites the old one.
        return MESSAGE_NOTIFICATION_ID_BASE + (roomId.hashCode() and 0x0FFFFFFF)
    }

    private fun messageBodyFor(contentType: String, attachmentType: String?): String {
        return when {
            // Order matters: an attachment wins over contentType. For example, "image/png" gives
            // photo, "video/mp4" gives video, and "application/pdf" gives the generic attachment
            // text. Only an absent attachment lets "sticker" be checked.
            attachmentType != null && attachmentType.startsWith("image") ->
                getString(R.string.notif_message_photo)
            attachmentType != null && attachmentType.startsWith("video") ->
                getString(R.string.notif_message_video)
            attachmentType != null ->
                getString(R.string.notif_message_attachment)
            contentType == "sticker" ->
                getString(R.string.notif_message_sticker)
            else ->
                getString(R.string.notif_message_generic)
        }
    }

    /**
     * Android's optString turns an explicit JSON null into the text "null". isNull is true for
     * both a missing key and a JSON null, so both come back as null here, which means "no
     * attachment".
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (isNull(key)) null else optString(key, null)
}
