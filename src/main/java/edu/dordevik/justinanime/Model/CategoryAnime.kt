/*
 * Groups a genre name with the list of anime in it.
 */
package edu.dordevik.justinanime.Model

class CategoryAnime(
    var genre:String="",
    var animes:ArrayList<Anime>
) {
}
