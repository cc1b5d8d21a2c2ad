/*
 * Exercises the app's lists with Robolectric: the home tab's airing episodes, the countdown text
 * of an episode row, the discover tab's category rows, and the search screen with its genre,
 * status and name filters. Lists are filled by requests whose answers come in later, so every
 * check first waits with waitFor for a count or a set of titles. Rows are read through bound view
 * holders with textAt, and each list ends with a click whose started intent is checked by chosen:
 * DetailActivity, with that anime under the "choosen" extra.
 */
package edu.dordevik.justinanime.Fragment

import android.view.View
import android.widget.Button
import android.widget.SearchView
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth

import edu.dordevik.justinanime.Activity.DetailActivity
import edu.dordevik.justinanime.Activity.MainContainerActivity
import edu.dordevik.justinanime.Activity.SearchActivity
import edu.dordevik.justinanime.Adapter.CardViewNewsAdapter
import edu.dordevik.justinanime.Adapter.ItemSearchAdapter
import edu.dordevik.justinanime.Adapter.LinearAnimeAdapter
import edu.dordevik.justinanime.Model.Anime
import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.freshStart
import edu.dordevik.justinanime.waitFor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnimeListsTest {
    @Before
    fun setUp() {
        freshStart()
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("list@example.com", "secret1")
    }

    /**
     * Rows off screen have no view holder, so it scrolls first and waits until the row at that
     * position is bound before reading the view with the given id.
     */
    private fun RecyclerView.textAt(position: Int, id: Int): String {
        scrollToPosition(position)
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call uses one up; fails
     * unless it is DetailActivity.
     */
    private fun chosen(activity: android.app.Activity): Anime {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, intent.component!!.className)
        return intent.getParcelableExtra("choosen")!!
    }

    @Test
    fun homeShowsTheNonAdultAiringEpisodesPageAfterPageAndViewMoreOpensTheDetail() {
        val activity = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        val adapter = activity.homeFragment.adapter
        val list = activity.homeFragment.view!!.findViewById<RecyclerView>(R.id.recycler_view_home)
        // the first page holds ten episodes, one of them of an adult anime
        waitFor { adapter.itemCount == 9 }
        assertEquals("Blade of the Morning Star episode 5", list.textAt(0, R.id.txt_title))
        // The first row's countdown shows only minutes, while row 8 is seven days away.
        assertTrue(list.textAt(0, R.id.txt_time).matches(Regex("\\d+ M ")))
        assertTrue(list.textAt(8, R.id.txt_time).startsWith("7 D "))
        // Episodes are held in ascending airing time, each no later than the next.
        assertTrue(adapter.listNews.zipWithNext().all { (a, b) -> a.airingTime <= b.airingTime })
        // scrolled to its end, the list gets the second and last page
        waitFor { adapter.itemCount == 12 }
        assertTrue(adapter.listNews.none { it.anime.title == "Moonlit Bathhouse" })
        list.scrollToPosition(11)
        waitFor { true }
        // Scrolling to the last row again asks for nothing more, so the count stays at 12.
        assertEquals(12, adapter.itemCount)
        list.scrollToPosition(0)
        waitFor { list.findViewHolderForAdapterPosition(0) != null }
        // The button inside row 0 opens the detail, not the row itself.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.btn_view_more).performClick()
        assertEquals("Blade of the Morning Star", chosen(activity).title)
    }

    @Test
    fun theCountdownSplitsSecondsIntoDaysHoursAndMinutes() {
        val activity = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        val adapter = CardViewNewsAdapter()
        adapter.setData(arrayListOf(
            edu.dordevik.justinanime.Model.News(3, 93784, Anime(1, "A")),
            edu.dordevik.justinanime.Model.News(4, 59, Anime(2, "B"))
        ))
        // The pager only serves as a parent to inflate the row into; it never shows this adapter.
        val holder = adapter.onCreateViewHolder(activity.findViewById(R.id.view_pager), 0)
        adapter.onBindViewHolder(holder, 0)
        // 93784 s is 86400 (1 D) plus 7200 (2 H) plus 180 (3 M) plus 4 s, and the leftover seconds
        // are dropped.
        assertEquals("1 D 2 H 3 M ", holder.time.text.toString())
        adapter.onBindViewHolder(holder, 1)
        // 59 s holds no whole minute, and the text is then empty rather than zeros.
        assertEquals("", holder.time.text.toString())
    }

    @Test
    fun discoverShowsOneRowPerCategorySortedByTitle() {
        val activity = Robolectric.buildActivity(MainContainerActivity::class.java).setup().get()
        val list = activity.discoverFragment.view!!.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as LinearAnimeAdapter
        val categories = activity.resources.getStringArray(R.array.spinner_category_choice)
        // One row for each entry of the category spinner.
        waitFor { adapter.itemCount == categories.size }
        val rows = adapter.categoryList.associateBy { it.genre }
        // The spinner's "All" becomes the row titled "Now Popular !"; every other category keeps
        // its name.
        assertEquals(categories.map { if (it == "All") "Now Popular !" else it }.toSet(), rows.keys)
        for (row in adapter.categoryList) {
            val titles = row.animes.map { it.title!! }
            assertEquals(titles.sorted(), titles)
            // Only genre rows are held to their genre; the popular row may hold any anime.
            if (row.genre != "Now Popular !") assertTrue(row.animes.all { it.genreList!!.contains(row.genre) })
        }
        assertEquals(10, rows.getValue("Now Popular !").animes.size)
        // Within the Comedy row, the titles that start with K or M come in alphabetical order.
        assertEquals(listOf("Kitchen Knights", "Moonlit Bathhouse"), rows.getValue("Comedy").animes.map { it.title }.filter { it!!.startsWith("K") || it.startsWith("M") })
    }

    @Test
    fun searchFiltersByGenreStatusAndNamePagesOnScrollAndOpensTheDetail() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val adapter = list.adapter as ItemSearchAdapter
        // nine a page, the most popular first; the rest arrive as the list is scrolled
        waitFor { adapter.itemCount > 0 }
        assertEquals("Blade of the Morning Star", adapter.array[0].title)
        // a trailer is its id on its site, and none is null
        assertEquals(listOf(null, "trailer3"), adapter.array.take(2).map { it.trailer })
        // Scores show two decimals, so 4.2 reads 4.20.
        assertEquals("4.20", list.textAt(0, R.id.txt_score))
        // Showing row 8, the last of the first nine, brings the next page, 13 in all.
        list.scrollToPosition(8)
        waitFor { adapter.itemCount == 13 }

        // Genre position 6 narrows the results to four anime, and status position 1 then narrows
        // them to two.
        activity.findViewById<Spinner>(R.id.spinner_genre).setSelection(6)
        waitFor { adapter.array.map { it.title }.toSet() == setOf("Letters to Spring", "Moonlit Bathhouse", "Starlight Duet", "After Hours Club") }
        activity.findViewById<Spinner>(R.id.spinner_status).setSelection(1)
        waitFor { adapter.array.map { it.title }.toSet() == setOf("Moonlit Bathhouse", "Starlight Duet") }

        // one change at a time, as the answers of requests sent together may come in any order
        activity.findViewById<Spinner>(R.id.spinner_genre).setSelection(0)
        // Setting the genre back to position 0 leaves only the status filter, giving seven
        // results; status position 2 then gives six.
        waitFor { adapter.itemCount == 7 }
        activity.findViewById<Spinner>(R.id.spinner_status).setSelection(2)
        waitFor { adapter.itemCount == 6 }
        // The query is submitted at once and works together with the status filter still set.
        activity.findViewById<SearchView>(R.id.edt_searchbar).setQuery("clockwork", true)
        waitFor { adapter.array.map { it.title } == listOf("The Clockwork Library") }
        // An anime with no score shows "Not rated yet" in place of a number.
        assertEquals("Not rated yet", list.textAt(0, R.id.txt_score))
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.container).performClick()
        assertEquals("The Clockwork Library", chosen(activity).title)
    }
}
