/*
 * Shows the favorited anime in a three-column grid, backed by FavoriteViewModel. onCreateView
 * wires a FavoritedAdapter to the ViewModel's LiveData and asks for a first load. onResume asks
 * for a reload every time the fragment returns to the foreground, so on first display setData runs
 * twice: once here and once in onResume. The adapter field is shared by both methods, and onResume
 * depends on onCreateView having set it.
 */
package edu.dordevik.justinanime.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import edu.dordevik.justinanime.Adapter.FavoritedAdapter
import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.ViewModel.FavoriteViewModel

import kotlinx.android.synthetic.main.fragment_favorite.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
class FavoriteFragment : Fragment() {
    lateinit var viewModel: FavoriteViewModel
    lateinit var adapter:FavoritedAdapter
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view= inflater.inflate(R.layout.fragment_favorite, container, false)
        viewModel = ViewModelProviders.of(this).get(FavoriteViewModel::class.java)
        adapter= FavoritedAdapter()
        view.recycler_view.adapter= adapter
        // This linear manager is replaced further down, so the grid is what is actually used.
        view.recycler_view.layoutManager= LinearLayoutManager(this.context)
        viewModel.setData()
        viewModel.getData().observe(viewLifecycleOwner, Observer {
            view.progress_bar.visibility= View.VISIBLE
            adapter.setData(it!!)
            view.progress_bar.visibility= View.INVISIBLE
        })
        // Overrides the LinearLayoutManager set above: three spans per row, scrolling vertically,
        // not reversed.
        view.recycler_view.layoutManager = GridLayoutManager(view.context, 3, LinearLayout.VERTICAL, false)
        return view
    }

    /**
     * onResume always follows onCreateView, so the lateinit viewModel and adapter are set by the
     * time this reads them.
     */
    override fun onResume() {
        super.onResume()
        view?.progress_bar?.visibility = View.VISIBLE
        viewModel.setData()
        // When the adapter holds exactly one entry, it is emptied here and the list is redrawn.
        // Lists of any other size are left for the observer to replace.
        if (this.adapter.animeList.size==1){
            this.adapter.animeList.clear()
            this.adapter.notifyDataSetChanged()
        }
        view?.progress_bar?.visibility = View.INVISIBLE
    }
}
