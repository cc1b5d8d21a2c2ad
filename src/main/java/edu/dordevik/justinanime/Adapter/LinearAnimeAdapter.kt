/*
 * Shows one row per genre, each with a label and its own horizontal RecyclerView of that genre's
 * anime. setData replaces the category list and redraws. Every bind builds a fresh inner adapter
 * and layout manager for the row.
 */
package edu.dordevik.justinanime.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import edu.dordevik.justinanime.Model.CategoryAnime
import edu.dordevik.justinanime.R

import java.util.ArrayList

class LinearAnimeAdapter : RecyclerView.Adapter<LinearAnimeAdapter.LinearAnimeViewHolder>() {
    var categoryList: ArrayList<CategoryAnime> = ArrayList()

    fun setData(arr: ArrayList<CategoryAnime>){
        categoryList.clear()
        categoryList.addAll(arr)

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearAnimeViewHolder {
        var v = LayoutInflater.from(parent.context).inflate(R.layout.linear_anime, parent, false)
        return LinearAnimeViewHolder(v)
    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

    override fun onBindViewHolder(holder: LinearAnimeViewHolder, position: Int) {

        var categoryAnime = categoryList[position]

        holder.txtGenre.text = categoryAnime.genre
        // The inner adapter gets the category's animes list itself, not a copy, so it reads
        // whatever that list holds.
        holder.recyclerView.adapter = ItemLinearAnimeAdapter(categoryAnime.animes)
        // HORIZONTAL with reverseLayout set to false lays the items out in list order from the
        // start edge, so the row scrolls sideways inside the vertical list.
        holder.recyclerView.layoutManager = LinearLayoutManager(holder.context, LinearLayoutManager.HORIZONTAL, false)

    }

    class LinearAnimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var txtGenre : TextView = itemView.findViewById(R.id.txt_genre)
        var recyclerView : RecyclerView = itemView.findViewById(R.id.recycler_view)
        var context = itemView.context

    }
}
