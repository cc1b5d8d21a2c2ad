/*
 * Watches the Notification node in Firebase Realtime Database and sorts its entries by time.
 * Entries still in the future go to NotificationUtils to be scheduled as alarms. Entries from the
 * past seven days are collected and published through notificationList. setNotification must run
 * first because it assigns sharedPreferences, which notifyUser reads. After that, the listener
 * runs again on every change to the node.
 */
package edu.dordevik.justinanime.ViewModel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import edu.dordevik.justinanime.Model.Notification
import edu.dordevik.justinanime.utility.NotificationUtils

import java.util.Calendar
import java.util.Date

class NotificationViewModel(application: Application) : AndroidViewModel(application){
    var notificationList: MutableLiveData<ArrayList<Notification>> = MutableLiveData()
    lateinit var sharedPreferences: SharedPreferences
    fun notifyUser(activity: Activity, milis: Long, descripton: String) {
        // Scheduling is on unless the stored Notified flag is false, and a missing key counts as
        // true.
        if(sharedPreferences.getBoolean("Notified", true)){
            NotificationUtils().setNotification(milis, activity, descripton)
        }
    }
    fun setNotification(activity: Activity){
        val db: FirebaseDatabase = FirebaseDatabase.getInstance()
        val ref: DatabaseReference = db.getReference("Notification")
        sharedPreferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {

            }
            // Each pass rebuilds the list from scratch and schedules every future entry again.
            override fun onDataChange(p0: DataSnapshot) {
                var recentList = ArrayList<Notification>()
                val rightNow = Calendar.getInstance()
                var timeNow = rightNow.time
                if(p0.exists()){
                    for(h: DataSnapshot in p0.children){
                        val notification = h.getValue(Notification::class.java)
                        // The calendar starts from the current moment, so after the fields below
                        // are set, the seconds and milliseconds still come from now. For example,
                        // an entry for 18:30 read at 12:00:42 becomes 18:30:42.
                        var notifCalendar: Calendar = Calendar.getInstance()
                        if (notification != null) {
                            notifCalendar.set(Calendar.YEAR, notification.year)
                            notifCalendar.set(Calendar.MONTH, notification.month)
                            notifCalendar.set(Calendar.DAY_OF_MONTH, notification.day)
                            notifCalendar.set(Calendar.HOUR_OF_DAY, notification.hour)
                            notifCalendar.set(Calendar.MINUTE, notification.minute)

                            val notifDate: Date = notifCalendar.time

                            if (notifDate.time > timeNow.time) {
                                notifyUser(activity, notifDate.time, notification.description)
                            } else {
                                // Example: if now is Monday 10:00, an entry from the previous
                                // Tuesday 09:00 is six days and one hour old and is kept. One from
                                // the previous Monday 09:00 is just over a week old and is
                                // dropped.
                                val diff:Long = timeNow.time - notifDate.time;
                                // Past entries up to seven days old are kept.
                                if (diff <= DateUtils.WEEK_IN_MILLIS) {
                                    recentList.add(notification)
                                }
                            }
                        }else{
                            // A child that reads as null ends the pass by throwing, so nothing is
                            // posted for that snapshot.
                            throw NullPointerException()
                        }
                    }
                    // postValue may be called off the main thread. When the node does not exist,
                    // this line is skipped and observers keep the last list.
                    notificationList.postValue(recentList)
                }
            }
        })
    }
    fun getNotification(): LiveData<ArrayList<Notification>>{
        return this.notificationList
    }
}
