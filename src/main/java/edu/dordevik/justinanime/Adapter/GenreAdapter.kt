/*
 * Shows a fixed list of genre names, one text row per string, without any click handling.
 */
package edu.dordevik.justinanime.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import edu.dordevik.justinanime.R

/**
 * The list is taken at construction, and no method here changes it or notifies the view.
 */
class GenreAdapter(
    val genreList: List<String>
) : RecyclerView.Adapter<GenreAdapter.GenreViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GenreViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_genre, parent, false)
        return GenreViewHolder(view)
    }

    override fun getItemCount(): Int {
        return genreList.size
    }

    override fun onBindViewHolder(holder: GenreViewHolder, position: Int) {
        holder.txtGenre.text = genreList[position]
    }

    class GenreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtGenre: TextView = itemView.findViewById(R.id.txt_genre)
    }
}
