/*
 * Launches MainActivity once with whichever system properties are set. For a fixed time it then
 * keeps hosting the service and compares the shadow's notification list with the previous round's,
 * printing what appeared and vanished.
 */
package com.ralvitix.ralvitix_app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the app here as a device would, against the backend that the system properties name:
 * `mvn test -Dtest=StubHost -Dws_base_url=http://127.0.0.1:8765 -Dtoken=secret`, optionally with
 * -Ddevice_id, -Dnotification_level and -Dseconds (60). MainActivity gets them as its extras.
 * It prints each notification the app posts or cancels, and taps Decline on each incoming call.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StubHost {

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val host = ServiceHost(app)
        val intent = Intent(app, MainActivity::class.java)
        listOf(
            CallForegroundService.EXTRA_TOKEN,
            CallForegroundService.EXTRA_DEVICE_ID,
            CallForegroundService.EXTRA_WS_BASE_URL,
            CallForegroundService.EXTRA_NOTIFICATION_LEVEL,
        ).forEach { key -> System.getProperty(key)?.let { intent.putExtra(key, it) } }
        Robolectric.buildActivity(MainActivity::class.java, intent).create()

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        var shown = listOf<Notification>()
        // Each round takes about 100 ms, so the default of 60 seconds gives 600 rounds.
        repeat(Integer.getInteger("seconds", 60) * 10) {
            host.run()
            val now = notifications.allNotifications
            // Notifications are compared by identity, so one reposted under the same ID as a new
            // object prints as cancelled and then posted.
            shown.filter { old -> now.none { it === old } }.forEach { println("cancelled: ${it.describe()}") }
            for (posted in now.filter { new -> shown.none { it === new } }) {
                println("posted: ${posted.describe()}")
                posted.actions?.forEach {
                    println("tapping ${it.title}")
                    // Each action of a newly seen notification is sent once. Its start intent
                    // reaches the service on the next round's run.
                    it.actionIntent.send()
                }
            }
            shown = now
            Thread.sleep(100)
            // Real sleep lets OkHttp deliver frames. The looper clock moves by the same 100 ms so
            // that delayed tasks, such as reconnects, come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        host.destroy()
    }

    private fun Notification.describe() =
        "${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
}
