/*
 * Lists the anime a user has marked as favorite, with each row's title and image. Tapping a row
 * opens DetailActivity for that anime. A long press asks for confirmation and then deletes the
 * matching entry from the Firebase "Favorite" node. That entry must belong to the signed-in user
 * and have the row's anime id. The row's anime id is kept on the view holder, so the delete
 * callback knows which favorite to remove.
 */
package edu.dordevik.justinanime.Adapter

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import edu.dordevik.justinanime.Activity.DetailActivity
import edu.dordevik.justinanime.Model.Anime
import edu.dordevik.justinanime.Model.Favorite
import edu.dordevik.justinanime.R

class FavoritedAdapter : RecyclerView.Adapter<FavoritedAdapter.FavoritedViewHolder>() {
    var animeList: ArrayList<Anime> = arrayListOf();

    /**
     * Replaces the whole list and redraws every row.
     */
    fun setData(arr: ArrayList<Anime>){
        animeList.clear()
        animeList.addAll(arr)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoritedViewHolder {
        return FavoritedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_favorited, parent, false))
    }

    override fun getItemCount(): Int {
        return animeList.size
    }

    override fun onBindViewHolder(holder: FavoritedViewHolder, position: Int) {
        // The id is stored on the holder; the long press takes it as the dialog opens, so the
        // delete callback compares against the anime shown then, even if the row is rebound.
        holder.id = animeList[position].id;
        holder.txtTitle.text = animeList[position].title
        Glide.with(holder.itemView.context)
            .load(animeList[position].image)
            .into(holder.imgAnime)

        // The tap uses the position this row had when it was bound.
        holder.container.setOnClickListener {
            val intent:Intent = Intent(holder.container.context, DetailActivity::class.java)
            intent.putExtra("choosen", animeList[position]);
            holder.container.context.startActivity(intent)
        }

        // Long press asks to remove the anime from the user's favorites
        holder.container.setOnLongClickListener {
            val animeId = holder.id
            val builder: AlertDialog.Builder = AlertDialog.Builder(holder.container.context)
            builder.setTitle("Confirmation")
            builder.setMessage("Do you want to remove ${holder.txtTitle.text} from favorite ?")
            // Confirming reads the whole "Favorite" node once and searches it on the client for
            // the entry to delete.
            builder.setPositiveButton(android.R.string.yes,
                DialogInterface.OnClickListener { dialog, which ->
                    // FireBase
                    val ref: DatabaseReference =
                        FirebaseDatabase.getInstance().getReference("Favorite")

                    ref.addListenerForSingleValueEvent(object: ValueEventListener {
                        override fun onCancelled(p0: DatabaseError) {

                        }

                        override fun onDataChange(p0: DataSnapshot) {
                           if (p0.exists()) {
                               for (h in p0.children) {
                                   val favorite = h.getValue(Favorite::class.java)
                                   // Requires a signed-in user, because the !! throws when
                                   // currentUser is null. Only the first entry matching both the
                                   // user and the anime is removed, by its favId key, and the loop
                                   // then stops.
                                   if (favorite?.userId == FirebaseAuth.getInstance().currentUser!!.uid &&
                                        favorite != null && favorite.animeId == animeId) {
                                       // Remove the matching favorite entry
                                       ref.child(favorite.favId).removeValue()

                                       break
                                   }
                               }
                           }

                            // The local list is emptied here only when it holds a single anime.
                            // With more items, this callback does not change the list.
                            if (animeList.size == 1) {
                                animeList.clear()
                                notifyDataSetChanged()
                            }
                        }
                    })

                    // Shown as soon as the read starts, without waiting for onDataChange or the
                    // removal to finish.
                    Toast.makeText(holder.container.context, "${holder.txtTitle.text} has been successfully removed", Toast.LENGTH_SHORT).show()
                })

            builder.setNegativeButton(android.R.string.no,
                DialogInterface.OnClickListener { dialog, which -> // Do nothing
                    Toast.makeText(holder.container.context, android.R.string.no, Toast.LENGTH_SHORT).show()
                })

            builder.show()
            // Returning true consumes the long press, so the tap listener does not also fire.
            true
        }
    }

    class FavoritedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Holds 0 until the row is first bound, and is overwritten on every bind.
         */
        var id : Int = 0;
        val container: CardView = itemView.findViewById(R.id.container);
        val txtTitle: TextView = itemView.findViewById(R.id.txt_title);
        val imgAnime : ImageView = itemView.findViewById(R.id.img_anime);
    }
}
