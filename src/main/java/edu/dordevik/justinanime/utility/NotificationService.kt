/*
 * Builds and posts one system notification for each incoming intent, running on the IntentService
 * worker thread. onHandleIntent first makes sure the channel exists. It then reads the timestamp
 * and description extras, the same keys NotificationUtils puts on its alarm intent. When the
 * timestamp is positive, it posts a notification whose tap opens ResultActivity with a fixed title
 * and the description as its message.
 */
package edu.dordevik.justinanime.utility

import android.annotation.SuppressLint
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import edu.dordevik.justinanime.Activity.ResultActivity
import edu.dordevik.justinanime.R

class NotificationService : IntentService("NotificationService") {
    companion object {
        const val CHANNEL_ID: String = "samples.notification.devdeeds.com.CHANNEL_ID"
        const val CHANNEL_NAME  = "Sample Notification"
    }

    /**
     * The ID is fixed, so each new notification replaces one from this service that is still
     * showing.
     */
    private val mNotificationId = 1000
    private lateinit var mNotification: Notification
    @SuppressLint("NewApi")
    private fun createChannel() {

        // Channels exist only from Android O. Creating one with an ID that is already registered
        // is allowed, so this can run on every intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager: NotificationManager
            notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)

            notificationChannel.enableVibration(true)
            notificationChannel.setShowBadge(true)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.parseColor("#e8334a");
            // Public visibility shows the full text on the lock screen.
            notificationChannel.lockscreenVisibility  = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(notificationChannel);
        }


    }
    override fun onHandleIntent(intent: Intent?) {
        createChannel()
        // This stays 0 for a null intent, so nothing is posted. An intent without the extra gets
        // the positive default and is still posted.
        var presetTime = 0L
        if (intent != null) {
            presetTime = intent.getLongExtra("timestamp", 1000000L)
        }
        if(presetTime > 0) {
            val context: Context = applicationContext
            val notifyIntent = Intent(this, ResultActivity::class.java)
            val title = "Notification"
            // The message may be null when the extra is absent.
            val message = intent?.getStringExtra("description")
            notifyIntent.putExtra("title", title)
            notifyIntent.putExtra("message", message)
            notifyIntent.putExtra("notification",true)
            // This flag is needed because the activity is started from outside any activity.
            notifyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all
            // notifications and overwrites its extras, so a tap always carries the latest message.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                    context, 0, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            )
            val res: Resources = this.resources

            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // From O on, priority and sound come from the channel's high importance, so only the
            // older builder sets PRIORITY_MAX and the sound itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mNotification = Notification.Builder(this, CHANNEL_ID)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_touch_app_black_24dp)
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setStyle(Notification.BigTextStyle().bigText(message))
                        .setContentText(message).build()
            } else {
                mNotification = Notification.Builder(this)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_touch_app_black_24dp)
                        .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentTitle(title)
                        .setStyle(Notification.BigTextStyle().bigText(message))
                        .setSound(alarmSound) // set alarm sound for notification
                        .setContentText(message).build()
            }

            val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(mNotificationId, mNotification)
        }
    }


}
