/*
 * Builds the signed-in user's list of favourite anime for observers. setData reads the whole
 * Favorite node of the Firebase Realtime Database once and keeps the entries whose userId matches
 * the current user's uid. It then sends one AniList GraphQL query per kept favourite, using its
 * animeId. Each reply becomes Anime objects added to one shared list, and a fresh copy of that
 * list is posted to listFav, which getData exposes. Observers therefore receive several partial
 * lists before the last reply arrives.
 */
package edu.dordevik.justinanime.ViewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import edu.dordevik.justinanime.Model.Anime
import edu.dordevik.justinanime.Model.Favorite
import okhttp3.OkHttpClient
import query.AnimeByIDQuery

class FavoriteViewModel(application: Application) : AndroidViewModel(application){
    /**
     * Points at the Favorite node and is reassigned on each setData call, so it must not be read
     * before the first call.
     */
    lateinit var ref : DatabaseReference
    /**
     * Posted from Firebase and Apollo callback threads through postValue; it holds no value until
     * setData delivers one.
     */
    var listFav : MutableLiveData<ArrayList<Anime>> = MutableLiveData()


    /**
     * Returns the same instance every time, typed as read-only LiveData so callers cannot post to
     * it.
     */
    fun getData() : LiveData<ArrayList<Anime>>{
        return listFav
    }

    /**
     * Starts an asynchronous load and returns at once; results arrive only through listFav.
     * Calling it again starts an independent load whose posts can interleave with any still
     * running.
     */
    fun setData(){
        ref = FirebaseDatabase.getInstance().getReference("Favorite");
        ref.addListenerForSingleValueEvent(object : ValueEventListener{
            // A cancelled read posts nothing, so observers keep whatever value they already had.
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(p0: DataSnapshot) {
                // Captured by every query callback below, so all replies append to this one list.
                var animeList : ArrayList<Anime> = ArrayList()
                val userFavorites = ArrayList<Favorite>()
                if (p0.exists()){
                    for(h in p0.children){
                        val fav = h.getValue(Favorite::class.java)
                        // Requires a signed-in user, since currentUser is dereferenced with !!. A
                        // null entry gives a null userId, and the nullable equals then returns
                        // false, so that entry is skipped.
                        if(fav?.userId.equals(FirebaseAuth.getInstance().currentUser!!.uid)){
                            userFavorites.add(fav!!)
                        }
                    }

                    // Posts an empty list when the user has no favourites; the loop below then
                    // runs zero times, so this is the only post.
                    if(userFavorites.isEmpty()){
                        listFav.postValue(animeList)
                    }

                    // One request per favorite; each response adds to the shared animeList and posts
                    // a copy of it under the list's lock (responses arrive on several threads), so
                    // observers see it grow one request at a time, in whatever order responses
                    // arrive.
                    for(i in userFavorites){
                        // The anilist.url system property can override the endpoint; otherwise the
                        // default AniList URL is used. A new OkHttp and Apollo client is built for
                        // each favourite.
                        val BASE_URL = System.getProperty("anilist.url", "https://graphql.anilist.co/")
                        val okHttpClient = OkHttpClient.Builder().build()

                        val apolloClient = ApolloClient
                            .builder()
                            .serverUrl(BASE_URL)
                            .okHttpClient(okHttpClient)
                            .build()
                        val query = AnimeByIDQuery.builder().id(i.animeId).build()
                        apolloClient.query(query).enqueue(object :
                            ApolloCall.Callback<AnimeByIDQuery.Data>() {
                            override fun onFailure(e: ApolloException) {
                                // A failed query still posts a copy of everything gathered so far,
                                // so the list stays usable with that favourite missing.
                                synchronized(animeList) { listFav.postValue(ArrayList(animeList)) }
                            }

                            override fun onResponse(response: Response<AnimeByIDQuery.Data>) {

                                // A reply without data, Page or media throws here instead of
                                // posting.
                                val medias = response.data()!!.Page()!!.media()!!

                                for(i in medias){
                                    val id = i.id()
                                    val title = i.title()?.userPreferred().toString()
                                    val coverImg = i.coverImage()?.extraLarge()
                                    val description = i.description()
                                    val status = i.status()?.toString()
                                    // Missing date parts print as the text null, so a show with
                                    // only a year known gives null/null/2020.
                                    val startDate = "${i.startDate()?.day()}/${i.startDate()?.month()}/${i.startDate()?.year()}"
                                    val endDate = "${i.endDate()?.day()}/${i.endDate()?.month()}/${i.endDate()?.year()}"
                                    val season = i.season()?.toString()
                                    val episodes = i.episodes()
                                    val duration = i.duration()
                                    val trailer = i.trailer()?.id()
                                    val full_coverImg = i.coverImage()?.extraLarge()
                                    val banner = i.bannerImage()
                                    val genres = i.genres()
                                    var starAnime : Float? = null
                                    if(i.averageScore()!= null){
                                        // Converts the 0-100 average score to a 5-star rating
                                        starAnime = (i.averageScore()?.toFloat()!! / 100) * 5
                                    }

                                    val anime = Anime(
                                        id,
                                        title,
                                        coverImg,
                                        description,
                                        status,
                                        startDate,
                                        endDate,
                                        season,
                                        episodes,
                                        duration,
                                        trailer,
                                        full_coverImg,
                                        banner,
                                        genres,
                                        starAnime
                                    )

                                    synchronized(animeList) { animeList.add(anime) }
                                }
                                // Posted once per reply, after all of that reply's media are
                                // added. Copying under the lock keeps a later add from changing a
                                // list that observers already hold.
                                synchronized(animeList) { listFav.postValue(ArrayList(animeList)) }
                            }

                        })
                    }
                }
                else{
                    // An absent Favorite node is treated as having no favourites.
                    listFav.postValue(animeList)
                }
            }
        })
    }
}
