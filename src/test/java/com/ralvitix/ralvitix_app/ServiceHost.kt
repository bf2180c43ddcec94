/*
 * Pumps the service as Android would. Each run delivers every recorded start intent to one lazily
 * built CallForegroundService, then handles a recorded stop, then runs the main looper. controller
 * keeps that service between runs until destroy clears it.
 */
package com.ralvitix.ralvitix_app

import android.app.Application
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Android's part under Robolectric, which only records what the app starts: each started intent
 * goes to the one CallForegroundService, a stop destroys it, and the main looper runs.
 */
class ServiceHost(private val app: Application) {

    var controller: ServiceController<CallForegroundService>? = null
        private set

    fun run() {
        val shadowApp = shadowOf(app)
        while (true) {
            val started = shadowApp.nextStartedService ?: break
            val service = controller
                ?: Robolectric.buildService(CallForegroundService::class.java, started).create()
            // Every intent goes to the same instance through startCommand, with flags 0 and start
            // ID 1.
            controller = service.withIntent(started).startCommand(0, 1)
        }
        if (shadowApp.nextStoppedService != null) destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun destroy() {
        controller?.destroy()
        controller = null
    }
}
