/*
 * Retrofit interface that posts form-encoded query and variables strings to the base URL and
 * parses the reply as Anime.
 */
package edu.dordevik.justinanime.Interface

import edu.dordevik.justinanime.Model.Anime

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AnimeAPI {
    @FormUrlEncoded
    @POST(".")
    fun getAnime(@Field("query")query:String, @Field("variables")variables:String):Call<Anime>
}
