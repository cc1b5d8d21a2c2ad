/*
 * Lets the user browse anime by name, genre and release status, and shows the results in a
 * three-column grid that loads more pages as it scrolls. Each filter change stores its choice in a
 * field, sets page back to 1, resets the scroll listener and asks AnimeViewModel for that page
 * with the last argument true. Scrolling near the end calls onLoadMore, which raises page and asks
 * again with false while the view model reports a next page. Results arrive through the view
 * model's LiveData, whose observer hands each list to ItemSearchAdapter. All these callbacks share
 * the filter fields and page, so every request uses the latest combination.
 */
package edu.dordevik.justinanime.Activity

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.Spinner

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import edu.dordevik.justinanime.Adapter.ItemSearchAdapter
import edu.dordevik.justinanime.Model.Anime
import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.ViewModel.AnimeViewModel
import edu.dordevik.justinanime.utility.EndlessOnScrollListener

import query.type.MediaStatus

class SearchActivity : AppCompatActivity() {
    lateinit var viewModel : AnimeViewModel
    lateinit var sharedPreferences: SharedPreferences

    lateinit var scrollListener: EndlessOnScrollListener
    /**
     * null means no filter on that criterion. The same holds for genre and status.
     */
    var choosenName: String? = null
    var choosenGenre: String? = null
    var choosenStatus: MediaStatus? = null
    var descending = false
    /**
     * 1-based page number of the last page requested from the view model.
     */
    var page: Int = 1
    var hasNextPage: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)
        // A missing key falls back to the day theme. setTheme must run before setContentView so
        // the layout is inflated with that theme.
        if (sharedPreferences.getBoolean("DayTheme", true)){
            setTheme(R.style.AppDayTheme)
        } else setTheme(R.style.AppNightTheme)

        setContentView(R.layout.activity_search)

        choosenGenre = null
        choosenStatus = null


//        Spinner Genre
        var adapterGenre = ArrayAdapter.createFromResource(
            this, R.array.spinner_category_choice, android.R.layout.simple_spinner_item)
        adapterGenre.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinner_genre).adapter = adapterGenre
        // These listeners use viewModel and scrollListener, which are assigned further down in
        // onCreate. A spinner delivers its selection only once it is laid out.
        findViewById<Spinner>(R.id.spinner_genre).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The "All" entry is turned into null, so no genre filter is sent.
                choosenGenre = parent?.getItemAtPosition(position).toString()
                if (choosenGenre == "All") {
                    choosenGenre = null
                }
                // The scroll listener is reset so its paging state starts over for the new result
                // set.
                scrollListener.reset()
                page = 1
                viewModel.setBrowseData(page, choosenName, choosenGenre, choosenStatus, descending, true)
                scrollListener.reset()
            }
        }

//        Spinner Status
        var adapterStatus = ArrayAdapter.createFromResource(
            this, R.array.spinner_status_choice, android.R.layout.simple_spinner_item)
        adapterStatus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinner_status).adapter = adapterStatus
        findViewById<Spinner>(R.id.spinner_status).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only "Ongoing" and "Finished" map to a status; any other entry clears the status
                // filter.
                choosenStatus = when (parent?.getItemAtPosition(position).toString()) {
                    "Ongoing" -> MediaStatus.RELEASING
                    "Finished" -> MediaStatus.FINISHED
                    else -> null
                }
                scrollListener.reset()
                page = 1
                viewModel.setBrowseData(page, choosenName, choosenGenre, choosenStatus, descending, true)
                scrollListener.reset()
            }
        }

//        Name
        findViewById<SearchView>(R.id.edt_searchbar).setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting an empty query clears only the name filter; genre and status stay as
                // chosen.
                choosenName = if (query == "") null
                                else query
                page = 1
                viewModel.setBrowseData(page, choosenName, choosenGenre, choosenStatus, descending, true)
                scrollListener.reset()
                return true
            }
            override fun onQueryTextChange(newText: String?): Boolean { return true }
        })

//        Connect to ViewModel
        viewModel = ViewModelProviders.of(this).get(AnimeViewModel::class.java)

//        Recycler View Adapter
        val adapter = ItemSearchAdapter()

        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // The grid shows three items per row, scrolling vertically.
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)

//        ENDLESS SCROLL
        scrollListener = object : EndlessOnScrollListener() {
            override fun onLoadMore() {
                // The view model's flag decides whether another page exists; the !! throws if it
                // is still null.
                val hasNextPage = viewModel.hasNextPage!!
                if (hasNextPage) {
                    page += 1
                    // false marks a follow-up page of the same search; fresh searches pass true.
                    viewModel.setBrowseData(page, choosenName, choosenGenre, choosenStatus, descending, false)
                }
            }
        }
        findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(scrollListener)

//        Show the loaded anime
        viewModel.getAnime().observe(this, Observer<ArrayList<Anime>> { it ->
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            adapter.setData(it)
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
        })

    }
}
