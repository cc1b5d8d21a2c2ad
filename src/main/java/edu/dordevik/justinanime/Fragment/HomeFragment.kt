/*
 * Shows a paged news feed from NewsViewModel in a vertical list. onCreateView loads page 1 and
 * observes the ViewModel's LiveData, passing each emitted result to a CardViewNewsAdapter. An
 * EndlessOnScrollListener calls onLoadMore as the list is scrolled, and onLoadMore asks for the
 * next page only while the ViewModel reports hasNextPage. The page counter lives in this fragment,
 * while hasNextPage lives in the ViewModel.
 */
package edu.dordevik.justinanime.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import edu.dordevik.justinanime.Adapter.CardViewNewsAdapter
import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.ViewModel.NewsViewModel
import edu.dordevik.justinanime.utility.EndlessOnScrollListener

import kotlinx.android.synthetic.main.fragment_home.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
class HomeFragment : Fragment() {
    lateinit var viewModel: NewsViewModel
    lateinit var adapter: CardViewNewsAdapter
    lateinit var scrollListener: EndlessOnScrollListener
    /**
     * Number of the last page requested. It starts at 1 and only ever grows, by one per onLoadMore
     * call that passes the hasNextPage check.
     */
    var page=1

    private fun scrollData(): EndlessOnScrollListener {
        return object: EndlessOnScrollListener() {
            override fun onLoadMore() {
                // hasNextPage!! throws if the ViewModel has not set it yet. For example, with page
                // = 1 and hasNextPage = true, page becomes 2 and setData(2) is requested; with
                // hasNextPage = false, nothing happens.
                if (viewModel.hasNextPage!!){
                    page+=1
                    viewModel.setData(page)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view= inflater.inflate(R.layout.fragment_home, container, false)
        // The listener is built before viewModel is assigned. This works because onLoadMore reads
        // viewModel only when it is called, and the listener is attached after the assignment
        // below.
        scrollListener= scrollData()
        scrollListener.reset()
        viewModel= ViewModelProviders.of(this).get(NewsViewModel::class.java)
        adapter = CardViewNewsAdapter()
        adapter.clearData()
        // The first request uses the current page value, which is 1 in a new fragment instance.
        viewModel.setData(page)
        view.recycler_view_home.layoutManager= LinearLayoutManager(this.context)
        view.recycler_view_home.addOnScrollListener(scrollListener)
        view.recycler_view_home.adapter= adapter
        viewModel.getData().observe(viewLifecycleOwner, Observer {
            view.progress_bar_home.visibility= View.VISIBLE
            adapter.setData(it!!)
            view.progress_bar_home.visibility= View.INVISIBLE
        })
        return view
    }
}
