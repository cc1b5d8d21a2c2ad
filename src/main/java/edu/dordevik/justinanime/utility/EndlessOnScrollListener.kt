package edu.dordevik.justinanime.utility

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore once when the list is scrolled to within a few items of its end, and again only
 * after more items have arrived; reset() starts over for a new list.
 */
abstract class EndlessOnScrollListener : RecyclerView.OnScrollListener() {
    private val visibleThreshold = 5
    private var previousTotal = 0
    private var loading = false

    fun reset() {
        previousTotal = 0
        loading = false
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val totalItemCount = layoutManager.itemCount
        if (loading && totalItemCount > previousTotal) {
            loading = false
            previousTotal = totalItemCount
        }
        if (!loading && totalItemCount > 0 &&
            layoutManager.findLastVisibleItemPosition() + visibleThreshold >= totalItemCount) {
            loading = true
            previousTotal = totalItemCount
            onLoadMore()
        }
    }

    abstract fun onLoadMore()
}
