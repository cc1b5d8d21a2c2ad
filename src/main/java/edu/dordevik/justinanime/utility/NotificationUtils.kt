package edu.dordevik.justinanime.utility

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.format.DateUtils

import java.util.Calendar

class NotificationUtils {
        fun setNotification(timeInMilliSeconds: Long, activity: Activity, description: String) {
            // A time of zero or less schedules nothing.
            if (timeInMilliSeconds > 0) {
                val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val alarmIntent = Intent(activity.applicationContext, AlarmReceiver::class.java)
                alarmIntent.putExtra("description", description)
                alarmIntent.putExtra("reason", "notification")
                alarmIntent.putExtra("timestamp", timeInMilliSeconds)

                /**
                 * Set the alarm to start at certain Time
                 */
                val calendar = Calendar.getInstance()

                calendar.setTimeInMillis(timeInMilliSeconds)

                // Each entry has its own request code, from its description and minute, so
                // FLAG_CANCEL_CURRENT replaces only the same entry's earlier alarm when it is
                // scheduled again. RTC_WAKEUP counts wall-clock time and wakes the device.
                val pendingIntent = PendingIntent.getBroadcast(
                        activity, (description + timeInMilliSeconds / DateUtils.MINUTE_IN_MILLIS).hashCode(), alarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                )

                //Next, schedule a one-time alarm.
                alarmManager.set(
                        AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent
                )

            }
        }

}
