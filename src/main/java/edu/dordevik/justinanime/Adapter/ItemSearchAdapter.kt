/*
 * Lists search results as cards showing an image, a title and an average score. setData swaps in a
 * new result list and redraws everything, and tapping a card starts DetailActivity with the chosen
 * Anime. The adapter keeps its own list, which setData fills by copying.
 */
package edu.dordevik.justinanime.Adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import edu.dordevik.justinanime.Activity.DetailActivity
import edu.dordevik.justinanime.Model.Anime
import edu.dordevik.justinanime.R

class ItemSearchAdapter: RecyclerView.Adapter<ItemSearchAdapter.AnimeViewHolder>() {
    var array : ArrayList<Anime> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnimeViewHolder {
        val itemLayout: View = LayoutInflater.from(parent.context).inflate(R.layout.item_search_anime, parent, false)
        return AnimeViewHolder(itemLayout)
    }

    fun setData(arr: ArrayList<Anime>){
        array.clear()
        array.addAll(arr)

        notifyDataSetChanged()

    }

    override fun getItemCount(): Int {
        return array.size
    }

    override fun onBindViewHolder(holder: AnimeViewHolder, position: Int) {
        Glide.with(holder.imgAnime.context).load(array[position].image).into(holder.imgAnime)
        // A null avgScore means no rating, so text is shown instead of a number.
        if(array[position].avgScore == null){
            holder.txtScore.text = "Not rated yet"
        }else{
            // The score is shown with two decimals, so 8.456 appears as "8.46".
            holder.txtScore.text = "%.2f".format(array[position].avgScore)
        }

        holder.txtTitle.text = "${array[position].title}"

        holder.container.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // The item is looked up when the card is tapped, using the position captured at
                // bind time.
                var choosen = array[position]
                var intent = Intent(holder.container.context, DetailActivity::class.java)
                // The key "choosen" matches the one ItemLinearAnimeAdapter uses, so both lists
                // open the detail screen the same way.
                intent.putExtra("choosen",choosen)
                holder.container.context.startActivity(intent)
            }

        })
    }

    class AnimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val container : CardView = itemView.findViewById(R.id.container)
        val imgAnime : ImageView = itemView.findViewById(R.id.img_anime)
        val txtTitle : TextView = itemView.findViewById(R.id.txt_title)
        val txtScore : TextView = itemView.findViewById(R.id.txt_score)
    }
}
