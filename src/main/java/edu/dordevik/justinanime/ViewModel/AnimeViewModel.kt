/*
 * Fetches pages of anime from an AniList GraphQL endpoint and exposes the gathered results as
 * LiveData. setBrowseData builds a new Apollo client and AnimeQuery from the optional filters,
 * then enqueues the query. Its callback maps each media item to an Anime, either replacing or
 * extending the current list, and then posts the result. Observers read the list through getAnime,
 * and hasNextPage reflects the page info from the latest response.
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

import edu.dordevik.justinanime.Model.Anime

import okhttp3.OkHttpClient

import query.AnimeQuery
import query.type.MediaStatus

class AnimeViewModel(application: Application): AndroidViewModel(application) {
    var listAnime = MutableLiveData<ArrayList<Anime>>()
    var query:String = ""
    /**
     * Stays false until the first response arrives, and becomes null if a response carries no page
     * info.
     */
    var hasNextPage: Boolean? = false


    fun getAnime() : LiveData<ArrayList<Anime>> {
        return listAnime
    }

    /**
     * Each null filter is left out of the query. With isReset true the posted list holds only this
     * page. With false the page is appended to the current value, so paging starts with a reset
     * call.
     */
    fun setBrowseData(page:Int, name:String?, genre:String?, status:MediaStatus?, nameDesc:Boolean, isReset:Boolean){
        // The system property, when set, overrides the default AniList URL.
        val BASE_URL = System.getProperty("anilist.url", "https://graphql.anilist.co/")
        val okHttpClient = OkHttpClient.Builder()
            .build()
        val apolloClient = ApolloClient.builder()
            .serverUrl(BASE_URL)
            .okHttpClient(okHttpClient)
            .build()
        var animeQuery = AnimeQuery.builder()
        animeQuery = animeQuery.page(page)
        if (genre != null){
            animeQuery = animeQuery.genre(genre)
        }
        if (status != null){
            animeQuery = animeQuery.status(status)
        }
        if (name != null){
            animeQuery = animeQuery.title(name)
        }
        val queryResult = animeQuery.build()
        apolloClient.query(queryResult).enqueue(object : ApolloCall.Callback<AnimeQuery.Data>() {
            override fun onFailure(e: ApolloException) {

            }

            override fun onResponse(response: Response<AnimeQuery.Data>) {
                val animeArray = ArrayList<Anime>()
                // Appending reads the current value with !!, so a list must already have been
                // posted.
                if (!isReset){
                    animeArray.addAll(listAnime.value!!)
                }
                val list = response.data()!!.Page()!!.media()!!
                for (i in list){
                    // For example, a start date of day 5, month 3, year 2020 becomes "5/3/2020",
                    // and an averageScore of 84 becomes 84/100*5 = 4.2.
                    val anime = Anime(i.id(),
                        i.title()?.userPreferred().toString(),
                        i.coverImage()?.extraLarge(),
                        i.description(),
                        i.status()?.toString(),
                        "${i.startDate()?.day()}/${i.startDate()?.month()}/${i.startDate()?.year()}",
                        "${i.endDate()?.day()}/${i.endDate()?.month()}/${i.endDate()?.year()}",
                        i.season()?.toString(),
                        i.episodes(),
                        i.duration(),
                        i.trailer()?.id(),
                        i.coverImage()?.extraLarge(),
                        i.bannerImage(),
                        i.genres(),
                        // average score (0-100) scaled to a 5-point rating
                        if(i.averageScore() != null) ((i.averageScore()!!.toFloat()/100)*5) else null)
                    animeArray.add(anime)
                }
                // The sort runs after the append, so it orders the whole accumulated list and not
                // just the new page. String.compareTo is case-sensitive, so "Zeta" sorts before
                // "alpha".
                if (nameDesc){
                    if(animeArray.size > 0){
                        animeArray.sortWith(Comparator { o1, o2 -> o1!!.title!!.compareTo(o2!!.title!!) })
                    }
                }
                hasNextPage = response.data()?.Page()?.pageInfo()?.hasNextPage()
                // postValue is used because this callback may run off the main thread.
                listAnime.postValue(animeArray)
            }
        })
    }
}
