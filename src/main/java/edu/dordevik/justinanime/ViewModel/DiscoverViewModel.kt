/*
 * Builds the Discover screen's category rows, one CategoryAnime for each entry in the
 * spinner_category_choice string array. Each entry gets its own client and a DiscoverQuery
 * filtered by that genre, except "All", which is left unfiltered. Every query is enqueued at once
 * inside the loop. Each response fills its category and adds it to a list that all the callbacks
 * share, then posts a copy of that list through listCategory, which observers read via getData.
 */
package edu.dordevik.justinanime.ViewModel

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException

import edu.dordevik.justinanime.Model.Anime
import edu.dordevik.justinanime.Model.CategoryAnime
import edu.dordevik.justinanime.R

import okhttp3.OkHttpClient

import query.DiscoverQuery

class DiscoverViewModel(application: Application): AndroidViewModel(application) {
    var listCategory = MutableLiveData<ArrayList<CategoryAnime>>()

    fun getData() : LiveData<ArrayList<CategoryAnime>> {
        return listCategory
    }

    /**
     * Each call starts a new shared list and does not clear listCategory first, so observers keep
     * the previous result until the first response of this call is posted.
     */
    fun setData(context:Context){


        // The callbacks capture this list and may touch it from different threads, which is why
        // every access below is synchronized on it.
        val categoryList = ArrayList<CategoryAnime>()

        for (i in context.resources.getStringArray(R.array.spinner_category_choice)){
            // The row is created before its query runs and captured by the callback. Its genre
            // starts as the array entry, and its anime list starts empty.
            val category = CategoryAnime(i, ArrayList())

            val BASE_URL = System.getProperty("anilist.url", "https://graphql.anilist.co/")
            val okHttpClient = OkHttpClient.Builder()
                .build()
            val apolloClient = ApolloClient.builder()
                .serverUrl(BASE_URL)
                .okHttpClient(okHttpClient)
                .build()

            var animeQuery = DiscoverQuery.builder()
            // Only the "All" entry skips the genre filter. Every other entry is passed to the
            // query as a genre name.
            if (i != "All"){
                animeQuery = animeQuery.genre(i)
            }
            // Relabelling the row does not affect the query, which was filtered using the array
            // entry i, not category.genre.
            if (i == "All"){
                category.genre = "Now Popular !"
            }
            val queryResult = animeQuery.build()
            apolloClient.query(queryResult).enqueue(object : ApolloCall.Callback<DiscoverQuery.Data>() {
                override fun onFailure(e: ApolloException) {

                }

                override fun onResponse(response: Response<DiscoverQuery.Data>) {
                    // This loop's i shadows the outer array entry i and refers to a media item.
                    val list = response.data()!!.Page()!!.media()!!

                    for (i in list){
                        category.animes.add(Anime(i.id(),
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
                            if(i.averageScore() != null) ((i.averageScore()!!.toFloat()/100)*5) else null))
                    }
                    // This orders the titles ascending, case-sensitive, before the row becomes
                    // visible to observers.
                    if(category.animes.size > 0){
                        category.animes.sortWith(Comparator { o1, o2 -> o1!!.title!!.compareTo(o2!!.title!!) })
                    }
                    // Responses arrive on several threads at once: each adds its category to the
                    // shared list and posts a copy of it under the list's lock, so observers see
                    // partial results and categories appear in response order, not array order.
                    synchronized(categoryList) {
                        categoryList.add(category)
                        // Posting a copy means later callbacks that add categories never change a
                        // list an observer already received.
                        listCategory.postValue(ArrayList(categoryList))
                    }
                }
            })
        }
    }
}
