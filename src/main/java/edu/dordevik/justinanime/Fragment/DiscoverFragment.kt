/*
 * Shows a vertical list of anime from DiscoverViewModel. The fragment inflates its layout,
 * attaches a LinearAnimeAdapter, asks the ViewModel to load data with the host activity's base
 * context, and then observes the ViewModel's LiveData. Each emitted list is pushed into the
 * adapter.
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

import edu.dordevik.justinanime.Adapter.LinearAnimeAdapter
import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.ViewModel.DiscoverViewModel

import kotlinx.android.synthetic.main.fragment_discover.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
class DiscoverFragment : Fragment() {
    lateinit var viewModel:DiscoverViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_discover, container, false)
        // ViewModelProviders.of(this) scopes the ViewModel to this fragment, so the same instance
        // is returned for as long as the fragment's ViewModelStore lives.
        viewModel= ViewModelProviders.of(this).get(DiscoverViewModel::class.java)

        var adapter= LinearAnimeAdapter()
        view.recycler_view.adapter = adapter
        view.recycler_view.layoutManager= LinearLayoutManager(this.context)
        // activity!! throws if the fragment is not attached; onCreateView normally runs while
        // attached.
        viewModel.setData(activity!!.baseContext)
        // Observing with viewLifecycleOwner stops updates when the view is destroyed, so the view
        // captured in this lambda is not touched afterwards.
        viewModel.getData().observe(viewLifecycleOwner, Observer {
            view.progress_bar.visibility= View.VISIBLE
            adapter.setData(it!!)
            view.progress_bar.visibility= View.INVISIBLE
        })
        return  view
    }
}
