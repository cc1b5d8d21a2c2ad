/*
 * Shows notifications as a description plus a relative "time ago" label, computed when each row is
 * bound. setData replaces the whole list and triggers a full redraw. The label compares the stored
 * year, month, day, hour and minute against the current clock, so it changes only when the row is
 * rebound.
 */
package edu.dordevik.justinanime.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import edu.dordevik.justinanime.Model.Notification
import edu.dordevik.justinanime.R

import java.util.ArrayList
import java.util.Calendar

class ItemNotificationAdapter : RecyclerView.Adapter<ItemNotificationAdapter.NotificationViewHolder>() {
    val notificationList : ArrayList<Notification> = ArrayList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        var v = LayoutInflater.from(parent.context).inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(v)
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to arr are not seen
     * until setData runs again.
     */
    fun setData(arr: ArrayList<Notification>){
        notificationList.clear()
        notificationList.addAll(arr)

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return notificationList.size
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        var notification = notificationList[position]

        holder.txtDesc.text = notificationList[position].description

        var timeNow = Calendar.getInstance().time
        var timeCalendar = Calendar.getInstance()
        timeCalendar.set(Calendar.YEAR, notification.year)
        // The stored month is passed as is, and Calendar.MONTH treats 0 as January.
        timeCalendar.set(Calendar.MONTH, notification.month)
        timeCalendar.set(Calendar.DATE, notification.day)
        // hour is the hour of the day, 0 to 23, read as in NotificationViewModel.
        timeCalendar.set(Calendar.HOUR_OF_DAY, notification.hour)
        timeCalendar.set(Calendar.MINUTE, notification.minute)
        var timeNotif = timeCalendar.time

        var timeDiff = timeNow.time - timeNotif.time

        // Long division truncates each unit. For example, a gap of 5,400,000 ms gives 90 minutes,
        // 1 hour and 0 days, so the label reads "1 hour(s) ago".
        var daysDiff = (timeDiff/(1000 * 60 * 60 * 24))
        var hoursDiff = (timeDiff/(1000 * 60 * 60))
        var minuteDiff = (timeDiff/(1000 * 60))
        var secondsDiff = (timeDiff/(1000))

        // The largest elapsed unit overrides the smaller ones
        holder.txtTime.text = "$secondsDiff second(s) ago"
        // If the notification time lies ahead of now, every difference is zero or negative and the
        // seconds text stays.
        if(minuteDiff > 0){
            holder.txtTime.text = "$minuteDiff minute(s) ago"
        }
        if(hoursDiff > 0){
            holder.txtTime.text = "$hoursDiff hour(s) ago"
        }
        if(daysDiff > 0){
            holder.txtTime.text = "$daysDiff day(s) ago"
        }

    }

    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val txtDesc : TextView = itemView.findViewById(R.id.txt_desc)
        val txtTime : TextView = itemView.findViewById(R.id.txt_time)
    }
}
