/*
 * Pairs an anime with an episode count and an airingTime integer.
 */
package edu.dordevik.justinanime.Model

class News(
    var episodes:Int = 0,
    var airingTime:Int,
    var anime:Anime
){

}
