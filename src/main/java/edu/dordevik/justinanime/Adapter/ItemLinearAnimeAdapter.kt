/*
 * Binds a given list of Anime items to a horizontal row of cards, each with a title and an image
 * loaded by Glide. Tapping a card opens DetailActivity with that Anime attached. The list comes in
 * through the constructor and is read directly, so the item count follows whatever the caller's
 * list holds.
 */
package edu.dordevik.justinanime.Adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import edu.dordevik.justinanime.Activity.DetailActivity
import edu.dordevik.justinanime.Model.Anime
import edu.dordevik.justinanime.R

class ItemLinearAnimeAdapter (val animeList : ArrayList<Anime>) : RecyclerView.Adapter<ItemLinearAnimeAdapter.AnimeHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnimeHolder {
        var v = LayoutInflater.from(parent.context).inflate(R.layout.item_linear_anime, parent, false)
        return AnimeHolder(v)
    }

    override fun getItemCount(): Int {
        return animeList.size
    }

    override fun onBindViewHolder(holder: AnimeHolder, position: Int) {
        var anime = animeList[position]
        holder.txtAnime.text = anime.title

        // The image is forced to fill its parent, and FIT_XY stretches it to both dimensions, so
        // the picture's aspect ratio is not kept.
        holder.imgAnime.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        holder.imgAnime.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        holder.imgAnime.adjustViewBounds = false
        holder.imgAnime.setScaleType(ImageView.ScaleType.FIT_XY)

        // Glide fetches anime.image in the background and fills imgAnime when it arrives.
        Glide.with(holder.itemView.context).load(anime.image).into(holder.imgAnime)

        holder.container.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                var intent = Intent(holder.container.context, DetailActivity::class.java)
                // The Anime travels under the key "choosen", and the receiving screen must use
                // this exact spelling.
                intent.putExtra("choosen", anime)
                holder.container.context.startActivity(intent)
            }

        })
    }

    class AnimeHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        var container : RelativeLayout = itemView.findViewById(R.id.container)
        var imgAnime : ImageView = itemView.findViewById(R.id.img_anime)
        var txtAnime : TextView = itemView.findViewById(R.id.txt_title)
    }
}
