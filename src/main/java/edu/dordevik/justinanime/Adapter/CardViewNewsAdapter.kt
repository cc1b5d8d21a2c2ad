/*
 * Shows airing-schedule news items as cards, each with a title made from the anime and episode, a
 * cover image loaded by Glide, and a countdown built from the airing time in seconds. Items come
 * in through setData, which adds to whatever is already held, so replacing the contents means
 * calling clearData first. Each card's button opens DetailActivity with that item's anime.
 */
package edu.dordevik.justinanime.Adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import edu.dordevik.justinanime.Activity.DetailActivity
import edu.dordevik.justinanime.Model.News
import edu.dordevik.justinanime.R

class CardViewNewsAdapter : RecyclerView.Adapter<CardViewNewsAdapter.CardViewViewHolder>(){
    var listNews = ArrayList<News>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cardview_news, parent, false)
        return CardViewViewHolder(view)
    }

    /**
     * Appends rather than replaces, then redraws every row.
     */
    fun setData(arr: ArrayList<News>) {
        listNews.addAll(arr)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return listNews.size
    }

    /**
     * Empties the list without notifying the view, so the rows shown stay until the next notify,
     * such as the one in setData.
     */
    fun clearData() {
        listNews.clear()
    }

    override fun onBindViewHolder(holder: CardViewViewHolder, position: Int) {
        // Binds only positions inside the current list and leaves any other row as it was.
        if (position < listNews.size) {
            val news = listNews[position]
            val title = news.anime.title + " episode " + news.episodes
            val image = news.anime.cover
            // The seconds are split into days, hours and minutes by subtracting each whole part
            // before taking the next one; leftover seconds are dropped. With whole-number
            // division, 90061 seconds gives 1 D 1 H 1 M.
            var sec = news.airingTime
            // Convert second to days
            var days = sec / 24 / 60 / 60
            sec -= days * 24 * 60 * 60
            // Convert second to hours
            var hours = sec / 60 / 60
            sec -= hours * 60 * 60
            // Convert second to minutes
            var minutes = sec / 60
            var timeString = ""
            // A zero part is left out, so an airing time under a minute shows as an empty string.
            if (days > 0) timeString += "$days D ";
            if (hours > 0) timeString += "$hours H ";
            if (minutes > 0)  timeString += "$minutes M ";
            holder.time.text = timeString
            holder.title.text = title
            Glide.with(holder.itemView.context)
                .load(image)
                .into(holder.img)
            holder.btnViewMore.setOnClickListener {
                val intent:Intent = Intent(holder.btnViewMore.context, DetailActivity::class.java)
                // The anime itself goes to DetailActivity under the "choosen" extra key.
                intent.putExtra("choosen", news.anime);
                holder.btnViewMore.context.startActivity(intent)
            }
        }
    }


    class CardViewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.txt_title)
        var time: TextView = itemView.findViewById(R.id.txt_time)
        var img: ImageView = itemView.findViewById(R.id.img_anime)
        var btnViewMore: Button = itemView.findViewById(R.id.btn_view_more)
    }
}
