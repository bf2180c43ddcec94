/*
 * Reads the launch intent's extras in onCreate and hands them to CallForegroundService.start. The
 * token, then the base URL, must be present. A missing device ID is passed on as null, and a
 * missing notification level becomes the name-and-content level.
 */
package com.ralvitix.ralvitix_app

import android.app.Activity
import android.os.Bundle

/**
 * The app's start. Launched with the service's extras ([CallForegroundService.EXTRA_TOKEN],
 * [CallForegroundService.EXTRA_DEVICE_ID], [CallForegroundService.EXTRA_WS_BASE_URL],
 * [CallForegroundService.EXTRA_NOTIFICATION_LEVEL]) it starts the call listener; without a token
 * or base URL it starts nothing. The notifications open it too.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = intent.getStringExtra(CallForegroundService.EXTRA_TOKEN) ?: return
        val wsBaseUrl = intent.getStringExtra(CallForegroundService.EXTRA_WS_BASE_URL) ?: return
        CallForegroundService.start(
            this,
            token,
            intent.getStringExtra(CallForegroundService.EXTRA_DEVICE_ID),
            wsBaseUrl,
            intent.getStringExtra(CallForegroundService.EXTRA_NOTIFICATION_LEVEL)
                ?: CallForegroundService.NOTIFICATION_LEVEL_NAME_AND_CONTENT,
        )
    }
}
