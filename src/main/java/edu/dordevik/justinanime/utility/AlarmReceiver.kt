package edu.dordevik.justinanime.utility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the alarm that NotificationUtils sets and hands its extras (description, timestamp) on
 * to NotificationService, which posts the notification.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val service = Intent(context, NotificationService::class.java)
        service.putExtras(intent)
        context.startService(service)
    }
}
