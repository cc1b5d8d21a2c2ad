/*
 * Fills the detail views from the Anime parcel in the intent and lists its genres in one
 * horizontal row through GenreAdapter. The favorite button writes a Favorite entry under
 * "Favorite" for the signed-in Firebase user.
 */
package edu.dordevik.justinanime.Activity

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

import edu.dordevik.justinanime.Adapter.GenreAdapter
import edu.dordevik.justinanime.Model.Anime
import edu.dordevik.justinanime.Model.Favorite
import edu.dordevik.justinanime.R

/**
 * Shows the anime that a list passed under "choosen", and adds it to the signed-in user's
 * favorites.
 */
class DetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        // The !! throws if the intent has no "choosen" parcel, so every caller must put one; the
        // screen has no fallback.
        val anime = intent.getParcelableExtra<Anime>("choosen")!!

        findViewById<TextView>(R.id.txt_title).text = anime.title
        Glide.with(this).load(anime.image).into(findViewById<ImageView>(R.id.img_anime))
        findViewById<TextView>(R.id.txt_score).text = "Score: ${anime.avgScore}"
        findViewById<TextView>(R.id.txt_status).text = "Status: ${anime.status}"
        findViewById<TextView>(R.id.txt_season).text = "Season: ${anime.season}"
        findViewById<TextView>(R.id.txt_episodes).text = "Episodes: ${anime.episode}"
        findViewById<TextView>(R.id.txt_duration).text = "Duration: ${anime.duration} min"
        findViewById<TextView>(R.id.txt_start_date).text = "Start: ${anime.startDate}"
        findViewById<TextView>(R.id.txt_end_date).text = "End: ${anime.endDate}"
        findViewById<TextView>(R.id.txt_description).text = anime.description

        val recyclerGenre = findViewById<RecyclerView>(R.id.recycler_genre)
        // A null genreList gives an empty row of genres instead of a crash.
        recyclerGenre.adapter = GenreAdapter(anime.genreList ?: ArrayList())
        recyclerGenre.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // The push key is both the entry's path under "Favorite" and its favId, which the
        // favorites list uses to remove it.
        findViewById<Button>(R.id.btn_favorite).setOnClickListener {
            val ref = FirebaseDatabase.getInstance().getReference("Favorite")
            // push() makes a new key on every click, so clicking twice stores two Favorite entries
            // for the same anime.
            val key = ref.push().key.toString()
            // currentUser!! throws when nobody is signed in. The toast below is shown without
            // waiting for the write, so it appears even if the write later fails.
            ref.child(key).setValue(Favorite(FirebaseAuth.getInstance().currentUser!!.uid, anime.id, key))
            Toast.makeText(this, "${anime.title} has been added to favorite", Toast.LENGTH_SHORT).show()
        }
    }
}
