/*
 * Loads one page of upcoming airing schedules from the AniList GraphQL API and exposes it as a
 * list of News items. setData(page) sends the query asynchronously and filters the reply to
 * non-adult media. Each schedule becomes an Anime wrapped in a News with its episode number and
 * time until airing. That list replaces the previous value of newsList, and hasNextPage is updated
 * from the same reply so callers can decide whether to request page + 1.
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
import edu.dordevik.justinanime.Model.News
import okhttp3.OkHttpClient
import query.AnimeQueryByDateReleaseQuery

class NewsViewModel(application: Application) : AndroidViewModel(application) {
    var newsList: MutableLiveData<ArrayList<News>> = MutableLiveData()

    /**
     * Starts false and becomes null if a reply lacks pageInfo; only a successful reply changes it.
     */
    var hasNextPage : Boolean? = false

    fun getData(): LiveData<ArrayList<News>> {
        return newsList
    }

    /**
     * Each call replaces newsList with that page alone rather than appending, so a caller that
     * wants several pages must merge them itself.
     */
    fun setData(page: Int) {
        val BASE_URL = System.getProperty("anilist.url", "https://graphql.anilist.co/")
        val okHttpClient = OkHttpClient.Builder().build()

        val apolloClient = ApolloClient
            .builder()
            .serverUrl(BASE_URL)
            .okHttpClient(okHttpClient)
            .build()
        val query = AnimeQueryByDateReleaseQuery.builder().page(page).build()
        apolloClient.query(query).enqueue(object :
            ApolloCall.Callback<AnimeQueryByDateReleaseQuery.Data>() {
            // Failures post nothing, so newsList and hasNextPage keep their previous values.
            override fun onFailure(e: ApolloException) {

            }

            override fun onResponse(response: Response<AnimeQueryByDateReleaseQuery.Data>) {

                val newsArray : ArrayList<News> = ArrayList()
                // A reply missing data, Page or airingSchedules throws here, so nothing is posted.
                val medias = response.data()!!.Page()!!.airingSchedules()!!
                for(i in medias){
                    // Only an exact false passes, so entries whose isAdult is true or null are
                    // skipped. A schedule whose media is null throws on the !!.
                    if(i.media()!!.isAdult==false){
                        val id = i.media()!!.id()
                        val title = i.media()?.title()?.userPreferred().toString()
                        val coverImg = i.media()!!.coverImage()?.extraLarge()
                        val description = i.media()!!.description()
                        val status = i.media()!!.status()?.toString()
                        val startDate = "${i.media()!!.startDate()?.day()}/${i.media()!!.startDate()?.month()}/${i.media()!!.startDate()?.year()}"
                        val endDate = "${i.media()!!.endDate()?.day()}/${i.media()!!.endDate()?.month()}/${i.media()!!.endDate()?.year()}"
                        val season = i.media()!!.season()?.toString()
                        val episodes = i.media()!!.episodes()
                        val duration = i.media()!!.duration()
                        val trailer = i.media()!!.trailer()?.id()
                        val full_coverImg = i.media()!!.coverImage()?.extraLarge()
                        val banner = i.media()!!.bannerImage()
                        val genres = i.media()!!.genres()
                        var starAnime : Float? = null
                        if(i.media()!!.averageScore()!= null){
                            // Converts the 0-100 average score to a 5-star rating
                            starAnime = (i.media()!!.averageScore()?.toFloat()!! / 100) * 5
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

                        // The episode and timeUntilAiring come from the schedule entry, not from
                        // the media.
                        val news = News(i.episode(), i.timeUntilAiring(), anime)
                        newsArray.add(news)
                    }
                }
                // Set before the post, so observers that react to the new list can read the
                // matching flag.
                hasNextPage = response.data()?.Page()?.pageInfo()?.hasNextPage()
                newsList.postValue(newsArray)
            }
        })
    }
}
