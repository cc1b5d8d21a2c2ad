/*
 * Links a user id to an anime id under its own favId.
 */
package edu.dordevik.justinanime.Model

class Favorite(
    var userId:String = "",
    var animeId:Int = 0,
    var favId:String=""
) {
}
