/*
 * Drives the detail screen and the favourites tab of the main screen with Robolectric, signing
 * several accounts in by turns so each test can check that a user sees and removes only their own
 * favourites. Each test starts from freshStart and signs in with signIn. It adds favourites by
 * pressing the detail screen's button through addFavorite, then reads stored entries back with
 * favorites() or opens the tab with favoritesTab. Order matters: a favourite is stored for whoever
 * is signed in when the button is pressed, so the last signIn picks the user whose tab is checked.
 */
package edu.dordevik.justinanime.Activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

import edu.dordevik.justinanime.Adapter.FavoritedAdapter
import edu.dordevik.justinanime.Model.Anime
import edu.dordevik.justinanime.Model.Favorite
import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.entries
import edu.dordevik.justinanime.freshStart
import edu.dordevik.justinanime.waitFor

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    /**
     * A getter rather than a stored value, so nothing is fetched when the test instance is built,
     * before setUp has run freshStart.
     */
    private val auth get() = FirebaseAuth.getInstance()

    @Before
    fun setUp() = freshStart()

    private fun signIn(email: String) {
        auth.signOut()
        // Creates the account only when the sign-in task does not report success, so signing in
        // twice with one email reaches the same account and the same uid.
        if (!auth.signInWithEmailAndPassword(email, "secret1").isSuccessful) auth.createUserWithEmailAndPassword(email, "secret1")
    }

    /**
     * Starts a fully set-up DetailActivity holding the anime under the "choosen" extra, the key
     * the screen reads its anime from.
     */
    private fun detail(anime: Anime) = Robolectric.buildActivity(DetailActivity::class.java,
        Intent().putExtra("choosen", anime)).setup().get()

    /**
     * Opens a fresh detail screen only to press its favourite button, which stores an entry for
     * the user signed in at that moment.
     */
    private fun addFavorite(anime: Anime) = detail(anime).findViewById<Button>(R.id.btn_favorite).performClick()

    /**
     * Every entry under Favorite, whatever its user, so the tests can count what was stored or
     * removed.
     */
    private fun favorites() = entries("Favorite", Favorite::class.java)

    /** The favourites tab of the signed-in user, once its list has come in. */
    private fun favoritesTab(count: Int): Pair<MainContainerActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        // Page 2 is the favourites tab; its fragment has no view until the pager creates it, hence
        // the wait.
        activity.findViewById<ViewPager>(R.id.view_pager).currentItem = 2
        waitFor { activity.favoriteFragment.view != null }
        val list = activity.favoriteFragment.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        // Needs both the count and a bound holder for the last row, so a list of the right size
        // that is not laid out yet does not count as shown.
        val shown = { list.adapter!!.itemCount == count && list.findViewHolderForAdapterPosition(count - 1) != null }
        // the tab loads on creating its view and again on resuming, and the answers of each load
        // may come in any order: the list is read once both loads are in
        waitFor(shown)
        // A fixed pause gives the second load time to replace the list before the condition is
        // checked again.
        Thread.sleep(500)
        waitFor(shown)
        return activity to list
    }

    @Test
    fun theDetailShowsTheAnimeAndAddsItToTheUsersFavorites() {
        signIn("nao@example.com")
        // Eleven episodes should read "Episodes: 11", and Romance, the second genre, should be row
        // 1 of the genre list.
        val anime = Anime(4, "Letters to Spring", status = "FINISHED", episode = 11, genreList = listOf("Drama", "Romance"))
        val activity = detail(anime)
        assertEquals("Letters to Spring", activity.findViewById<TextView>(R.id.txt_title).text.toString())
        assertEquals("Episodes: 11", activity.findViewById<TextView>(R.id.txt_episodes).text.toString())
        val genres = activity.findViewById<RecyclerView>(R.id.recycler_genre)
        waitFor { genres.findViewHolderForAdapterPosition(1) != null }
        assertEquals("Romance", genres.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.txt_genre).text.toString())

        activity.findViewById<Button>(R.id.btn_favorite).performClick()
        val favorite = favorites().single()
        // The entry ties the signed-in user to the anime by id; animeId is compared as text, so
        // its numeric type does not matter.
        assertEquals(listOf(auth.currentUser!!.uid, "4"), listOf(favorite.userId, favorite.animeId.toString()))
        // favId has to work as a child key under Favorite: the reference built from it must report
        // the same key back.
        assertEquals(favorite.favId, FirebaseDatabase.getInstance().getReference("Favorite").child(favorite.favId).key)
        assertEquals("Letters to Spring has been added to favorite", ShadowToast.getTextOfLatestToast())

        // an unrated anime crosses a parcel, as in an intent, and leaves what follows it intact
        val parcel = Parcel.obtain()
        parcel.writeParcelable(Anime(2, "Unrated", avgScore = null), 0)
        parcel.writeString("next")
        parcel.setDataPosition(0)
        assertEquals("Unrated", parcel.readParcelable<Anime>(Anime::class.java.classLoader)!!.title)
        assertEquals("next", parcel.readString())
    }

    @Test
    fun theTabListsOnlyTheUsersFavoritesFromAniListAndOpensOne() {
        signIn("one@example.com")
        addFavorite(Anime(1, "Blade of the Morning Star"))
        addFavorite(Anime(9, "Kitchen Knights"))
        signIn("two@example.com")
        addFavorite(Anime(5, "Full Court Press"))
        signIn("one@example.com")

        val (activity, list) = favoritesTab(2)
        val adapter = list.adapter as FavoritedAdapter
        assertEquals(setOf("Blade of the Morning Star", "Kitchen Knights"), adapter.animeList.map { it.title }.toSet())
        // Anime 1 was added with no score, so 4.2 shows the tab fetched its details instead of
        // reusing what the detail screen was given.
        assertEquals(4.2f, adapter.animeList.single { it.id == 1 }.avgScore!!, 0.001f)
        // Row 0 is whichever anime the adapter holds first, so the opened detail is checked
        // against animeList[0], not a fixed title.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.container).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, started.component!!.className)
        assertEquals(adapter.animeList[0].title, started.getParcelableExtra<Anime>("choosen")!!.title)
    }

    @Test
    fun aLongPressRemovesTheUsersFavoriteOnYesAndKeepsItOnNo() {
        signIn("two@example.com")
        // The other user also favours anime 1, so removal has to match on the user as well as the
        // anime.
        addFavorite(Anime(1, "Blade of the Morning Star"))
        signIn("one@example.com")
        addFavorite(Anime(1, "Blade of the Morning Star"))
        addFavorite(Anime(9, "Kitchen Knights"))
        val (activity, list) = favoritesTab(2)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.container)
        val title = (list.adapter as FavoritedAdapter).animeList[0].title

        row.performLongClick()
        // Answering No leaves the data alone and only shows the platform's "No" text as a toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { true }
        assertEquals(activity.getString(android.R.string.no), ShadowToast.getTextOfLatestToast())
        // Three entries: two for the signed-in user and one for the other user.
        assertEquals(3, favorites().size)

        row.performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Do you want to remove $title from favorite ?", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The count drops only once the delete has gone through, hence the wait.
        waitFor { favorites().size == 2 }
        assertEquals("$title has been successfully removed", ShadowToast.getTextOfLatestToast())
        val uid = auth.currentUser!!.uid
        val left = favorites()
        // One of the user's two favourites is left, and the other user's entry for anime 1 is
        // untouched.
        assertEquals(1, left.count { it.userId == uid })
        assertEquals(1, left.count { it.userId != uid && it.animeId == 1 })
    }
}
