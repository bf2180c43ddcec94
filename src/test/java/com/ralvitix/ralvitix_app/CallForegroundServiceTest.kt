/*
 * Tests CallForegroundService end to end under Robolectric. Each test launches MainActivity and
 * pumps ServiceHost so the recorded start intents reach the service. The service's OkHttp socket
 * then connects to a MockWebServer, whose upgrade listener fills three queues. Frames travel both
 * ways on OkHttp threads, so checks either poll those queues with a timeout or loop through await,
 * which hosts and sleeps between tries. Notifications are read back through the
 * NotificationManager shadow by ID (1001 foreground, 1002 ringing call, 1003 active call) or by
 * title and channel. The main looper's clock is moved by hand to check reconnect timing.
 */
package com.ralvitix.ralvitix_app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/**
 * Drives the app as Android joins it: MainActivity starts the service, the test plays the host
 * that hands started intents to it, and a MockWebServer plays the backend's /ws/calls socket.
 */
@RunWith(RobolectricTestRunner::class)
class CallForegroundServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Holds the server-side end of each socket the app opens, in order. It is filled on OkHttp's
     * thread, so tests take from it with a timed poll.
     */
    private val serverSockets = LinkedBlockingQueue<WebSocket>()
    /**
     * Holds the text frames the app sent, in arrival order.
     */
    private val received = LinkedBlockingQueue<String>()
    /**
     * Holds the close codes the app sent when it closed its socket.
     */
    private val closeCodes = LinkedBlockingQueue<Int>()
    /**
     * JUnit builds a new instance for each test, so each test starts with no service.
     */
    private val serviceHost = ServiceHost(app)

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Before fun startServer() = server.start()

    /**
     * The service is destroyed before the server stops. The wake lock is reached through the
     * companion rather than any one service, so it is released here so it cannot stay held into
     * the next test.
     */
    @After fun tearDown() {
        serviceHost.destroy()
        server.shutdown()
        CallForegroundService.releaseActiveCallWakeLock()
    }

    private fun upgrade() = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { serverSockets.add(webSocket) }
        override fun onMessage(webSocket: WebSocket, text: String) { received.add(text) }
        // Answering the app's close with 1000 completes the close handshake for the app's side.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            closeCodes.add(code)
            webSocket.close(1000, null)
        }
    })

    /** Launches MainActivity with the service's extras, as a launcher would, and hosts what it starts. */
    private fun startApp(token: String?) {
        // A null token is stored as a null extra, which MainActivity treats as missing. create
        // runs only onCreate.
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra(CallForegroundService.EXTRA_TOKEN, token)
            .putExtra(CallForegroundService.EXTRA_DEVICE_ID, "dev1")
            .putExtra(CallForegroundService.EXTRA_WS_BASE_URL, "http://127.0.0.1:${server.port}")).create()
        // Delivers the start intent that MainActivity recorded; without this the service is never
        // created.
        host()
    }

    /** Starts the app against an upgrading server and returns the backend's end of the socket. */
    private fun launch(): WebSocket {
        server.enqueue(upgrade())
        startApp("tok")
        return serverSockets.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no socket opened")
    }

    private fun host() = serviceHost.run()

    /** Hosts until [what] gives a value; frames arrive on OkHttp's thread. */
    private fun <T> await(what: () -> T?): T {
        // Makes at most 500 tries about 10 ms apart, roughly five seconds plus hosting time,
        // before failing.
        repeat(500) {
            host()
            what()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Gives OkHttp's threads time to report and runs the main looper's clock on 100 s, for checks that nothing reconnects. */
    private fun settle() = repeat(10) {
        Thread.sleep(25)
        host()
        mainLooper.idleFor(Duration.ofSeconds(10))
    }

    private fun awaitNotification(id: Int) = await { notifications.getNotification(id) }

    /** Sends [frames] and then a shop message, and waits for that, so all frames before it are handled. */
    private fun WebSocket.sendAndFlush(vararg frames: String) {
        frames.forEach { send(it) }
        // Frames on one socket are handled in order. Once the count rises, the flush frame and
        // every frame sent ahead of it have been processed.
        val before = notifications.size()
        // The thread ID carries the current count, so each flush frame differs from any earlier
        // one in the same test.
        send("""{"type":"shop_message","thread_id":"flush-$before","shop_name":"flush"}""")
        await { notifications.size().takeIf { it > before } }
    }

    /**
     * Room and shop messages both post on this channel. The ringing call does not, so it is left
     * out.
     */
    private fun messages() = notifications.allNotifications.filter { it.channelId == "ralvitix_new_message" }

    private fun posted(title: String) = notifications.allNotifications.find { it.title == title }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * Gives the intent the PendingIntent was created with, as the shadow recorded it.
     */
    private val PendingIntent.savedIntent get() = shadowOf(this).savedIntent

    private fun offer(callId: String, media: String = "audio") =
        """{"type":"call_offer","call_id":"$callId","from_username":"alice","from_user_id":"u1","media":"$media"}"""

    /**
     * Sends the decline intent straight to the service, as the notification's action would, so
     * that toUserId can be set or left null.
     */
    private fun decline(callId: String, toUserId: String?) {
        app.startService(Intent(app, CallForegroundService::class.java)
            .setAction(CallForegroundService.ACTION_DECLINE_CALL)
            .putExtra(CallForegroundService.EXTRA_CALL_ID, callId)
            .putExtra(CallForegroundService.EXTRA_TO_USER_ID, toUserId))
        host()
    }

    @Test fun start_opensCallSocketInForeground_andNeedsToken() {
        launch()
        // The socket URL is the base URL plus /ws/calls, with the token and device ID as query
        // parameters.
        assertEquals("/ws/calls?token=tok&device_id=dev1", server.takeRequest().path)
        val service = shadowOf(serviceHost.controller!!.get())
        assertEquals(1001, service.lastForegroundNotificationId)
        assertEquals("Listening for calls", service.lastForegroundNotification.text)

        // Destroying first makes the next launch build a new service. With a null token no intent
        // is started, so no controller appears.
        serviceHost.destroy()
        startApp(token = null)
        assertNull(serviceHost.controller)
    }

    @Test fun secondStart_replacesSocketWithoutReconnecting() {
        launch()
        launch()
        // settle gives any reconnect from the replaced socket's closing time to reach the server.
        // The count staying at 2 shows none came.
        settle()
        assertEquals(2, server.requestCount)
    }

    @Test fun callOffer_ringsWithDeclineAndFullScreenIntent() {
        launch().send(offer("c1"))
        val ring = awaitNotification(1002)
        assertEquals("alice", ring.title)
        assertEquals("Incoming voice call", ring.text)
        assertEquals("Decline", ring.actions.single().title)
        val fullScreen = ring.fullScreenIntent.savedIntent
        assertEquals(MainActivity::class.java.name, fullScreen.component?.className)
        // The full-screen intent opens MainActivity with the call ID, and isActivity confirms it
        // was built as an activity PendingIntent.
        assertEquals("c1", fullScreen.getStringExtra(CallForegroundService.EXTRA_LAUNCH_CALL_ID))
        assertTrue(shadowOf(ring.fullScreenIntent).isActivity)
    }

    @Test fun terminalFrame_cancelsOnlyTheRingingCall() {
        val socket = launch()
        socket.send(offer("c1"))
        awaitNotification(1002)
        // An end frame for another call must leave the ring in place. The flush makes sure that
        // frame was handled before the check.
        socket.sendAndFlush("""{"type":"call_end","call_id":"c2"}""")
        assertNotNull(notifications.getNotification(1002))
        socket.send("""{"type":"call_answered_elsewhere","call_id":"c1"}""")
        // Polls until the ring disappears, because the frame is handled on OkHttp's thread.
        await { true.takeIf { notifications.getNotification(1002) == null } }
    }

    @Test fun declineAction_sendsRejectAndCancelsRing() {
        val socket = launch()
        socket.send(offer("c1"))
        // Firing the action queues a start intent, which host then delivers to the service.
        awaitNotification(1002).actions.single().actionIntent.send()
        host()
        // to_user_id comes from the offer's from_user_id. The exact string also fixes the field
        // order.
        assertEquals("""{"type":"call_reject","call_id":"c1","to_user_id":"u1","reason":"declined"}""",
            received.poll(5, TimeUnit.SECONDS))
        assertNull(notifications.getNotification(1002))
    }

    @Test fun decline_groupCallSendsNothing_andNoPeerKeepsRing() {
        val socket = launch()
        socket.send("""{"type":"group_call_ring","call_id":"gcall_7","from_username":"team"}""")
        awaitNotification(1002).actions.single().actionIntent.send()
        host()
        // A group ring is cancelled on decline. No reject is sent, which the poll below confirms
        // by getting c2's reject as the first frame received.
        assertNull(notifications.getNotification(1002))

        socket.send(offer("c2"))
        awaitNotification(1002)
        // With no peer to address, decline leaves the ring in place.
        decline("c2", toUserId = null)
        assertNotNull(notifications.getNotification(1002))

        decline("c2", toUserId = "u1")
        assertEquals("c2", JSONObject(received.poll(5, TimeUnit.SECONDS)!!).getString("call_id"))
    }

    @Test fun notifyCallAnswered_cancelsRing() {
        launch().send(offer("c1"))
        awaitNotification(1002)
        // This goes through a start intent, so host must run before the ring is gone.
        CallForegroundService.notifyCallAnswered(app, "c1")
        host()
        assertNull(notifications.getNotification(1002))
    }

    @Test fun roomUpdate_postsMessageThatOpensRoom() {
        launch().send("""{"type":"room_update","room_id":"r1","from_username":"bob","content_type":"plaintext"}""")
        val message = await { posted("bob") }
        assertEquals("New message", message.text)
        assertEquals(MainActivity::class.java.name, message.contentIntent.savedIntent.component?.className)
        // The room ID rides on the content intent, so tapping the message opens that room.
        assertEquals("r1", message.contentIntent.savedIntent.getStringExtra(CallForegroundService.EXTRA_LAUNCH_ROOM_ID))
    }

    @Test fun activeRoom_cancelsAndSuppressesItsMessages_untilCleared() {
        val socket = launch()
        val update = """{"type":"room_update","room_id":"r1","from_username":"bob"}"""
        socket.send(update)
        await { posted("bob") }
        CallForegroundService.notifyActiveRoom(app, "r1")
        host()
        // Making r1 active cancels its already posted message at once.
        assertNull(posted("bob"))
        // The flush shows the second update was handled, so its absence means it was suppressed,
        // not still pending.
        socket.sendAndFlush(update)
        assertNull(posted("bob"))

        // After clearing, the same update posts again.
        CallForegroundService.clearActiveRoom(app)
        host()
        socket.send(update)
        await { posted("bob") }
    }

    @Test fun shopMessage_postsShopNameAndPreview() {
        launch().send("""{"type":"shop_message","thread_id":"t1","shop_name":"Corner Shop","preview":"Order shipped"}""")
        assertEquals("Order shipped", await { posted("Corner Shop") }.text)
    }

    @Test fun notificationLevel_setsTitleAndBodyOfCallsMessagesAndShop() {
        val socket = launch()
        // For each level, lists the titles and bodies of the call, the room message and the shop
        // message, in that order.
        val expected = mapOf(
            "name_and_content" to listOf("alice", "Incoming video call", "bob", "Sent a photo", "Shop", "Hi"),
            "name_only" to listOf("alice", "Incoming call", "bob", "New message", "Shop", "New shop message"),
            "none" to listOf("Huyuka", "Incoming call", "Huyuka", "New message", "Huyuka", "New shop message"),
        )
        for ((level, texts) in expected) {
            CallForegroundService.updateNotificationLevel(app, level)
            host()
            socket.send(offer("c-$level", media = "video"))
            socket.send("""{"type":"room_update","room_id":"r-$level","from_username":"bob","attachment_type":"image/png"}""")
            socket.send("""{"type":"shop_message","thread_id":"t-$level","shop_name":"Shop","preview":"Hi"}""")
            // The shop notification is the one whose content intent carries no extras; the room
            // message carries its room ID. The shop frame is sent last, so once it shows, the call
            // and room frames before it are done.
            val shop = await { messages().find { it.contentIntent.savedIntent.extras == null } }
            val message = messages().single { it !== shop }
            val call = notifications.getNotification(1002)
            assertEquals(texts, listOf(call.title, call.text, message.title, message.text, shop.title, shop.text))
            // Clears everything so the next level's lookups see only its own three notifications.
            app.getSystemService(NotificationManager::class.java).cancelAll()
        }
    }

    @Test fun messageBody_attachmentWinsOverContentType() {
        val socket = launch()
        // Each case adds an attachment_type field, or none, to a room_update whose content_type is
        // sticker. A missing or JSON-null attachment falls back to the sticker text.
        val cases = listOf(
            ""","attachment_type":"image/png"""" to "Sent a photo",
            ""","attachment_type":"video/mp4"""" to "Sent a video",
            ""","attachment_type":"application/pdf"""" to "Sent an attachment",
            "" to "Sent a sticker",
            ""","attachment_type":null""" to "Sent a sticker",
        )
        cases.forEachIndexed { i, (attachment, _) ->
            socket.send("""{"type":"room_update","room_id":"r$i","from_username":"u$i","content_type":"sticker"$attachment}""")
        }
        // An empty preview falls back to the generic shop body.
        socket.send("""{"type":"shop_message","thread_id":"t","shop_name":"Shop","preview":""}""")
        cases.forEachIndexed { i, (_, body) -> assertEquals(body, await { posted("u$i") }.text) }
        assertEquals("New shop message", await { posted("Shop") }.text)
    }

    @Test fun ignoredFrames_postNothing() {
        // Sends four frames that should post nothing: one not JSON, one with no type, one with an
        // unknown type, and a room_update without from_username. Only the flush's own message
        // appears.
        launch().sendAndFlush(
            "not json",
            """{"call_id":"c1"}""",
            """{"type":"mystery","call_id":"c1","room_id":"r1","thread_id":"t1","from_username":"x"}""",
            """{"type":"room_update","room_id":"r1"}""",
        )
        assertEquals(listOf("flush"), messages().map { it.title })
        assertNull(notifications.getNotification(1002))
    }

    @Test fun serverClose_reconnectsAfterOneSecond() {
        launch().close(1000, "bye")
        server.enqueue(upgrade())
        // nextScheduledTaskTime is the uptime of the next queued task, or ZERO while none is
        // queued. For example, a close at uptime t schedules the reconnect at t + 1000 ms, and
        // subtracting the current uptime leaves 1 s.
        val delay = await { mainLooper.nextScheduledTaskTime.takeIf { it > Duration.ZERO } }
        assertEquals(Duration.ofSeconds(1), delay.minusMillis(SystemClock.uptimeMillis()))
        // At 999 ms only the first request has reached the server; the last millisecond lets the
        // reconnect through.
        mainLooper.idleFor(Duration.ofMillis(999))
        assertEquals(1, server.requestCount)
        mainLooper.idleFor(Duration.ofMillis(1))
        assertNotNull(serverSockets.poll(5, TimeUnit.SECONDS))
    }

    @Test fun rejectedToken_isNotRetried() {
        server.enqueue(MockResponse().setResponseCode(401))
        // A second upgrade is queued so that a retry would succeed and raise the count to 2.
        server.enqueue(upgrade())
        startApp("wrong")
        settle()
        assertEquals(1, server.requestCount)
    }

    @Test fun stop_closesSocketNormally_andDoesNotReconnect() {
        launch()
        // Queued so that any reconnect would be served and counted.
        server.enqueue(upgrade())
        CallForegroundService.stop(app)
        host()
        assertEquals(1000, closeCodes.poll(5, TimeUnit.SECONDS))
        settle()
        assertEquals(1, server.requestCount)
        // Nothing is left scheduled on the main looper, so no delayed reconnect is pending.
        assertEquals(Duration.ZERO, mainLooper.nextScheduledTaskTime)
    }

    @Test fun activeCallNotification_showsPeer_untilCleared() {
        // No host run is needed; the notification is there as soon as the call returns.
        CallForegroundService.showActiveCallNotification(app, "carol")
        assertEquals("In call with carol", notifications.getNotification(1003)?.title)
        CallForegroundService.clearActiveCallNotification(app)
        assertNull(notifications.getNotification(1003))
    }

    @Test fun activeCallWakeLock_isHeldUntilReleased_andReacquireReleasesFirst() {
        CallForegroundService.acquireActiveCallWakeLock(app)
        val first = ShadowPowerManager.getLatestWakeLock()
        assertTrue(first.isHeld)
        // A second acquire releases the first lock before taking a new one, so afterwards only the
        // new lock is held.
        CallForegroundService.acquireActiveCallWakeLock(app)
        val second = ShadowPowerManager.getLatestWakeLock()
        assertFalse(first.isHeld)
        assertTrue(second.isHeld)
        CallForegroundService.releaseActiveCallWakeLock()
        assertFalse(second.isHeld)
    }
}
