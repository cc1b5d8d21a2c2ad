/*
 * Lists notifications from NotificationViewModel using an ItemNotificationAdapter. It reuses the
 * fragment_discover layout, which is why the synthetic imports and the recycler_view and
 * progress_bar ids come from that layout. The fragment asks the ViewModel to load with the host
 * activity, then observes the ViewModel's LiveData and hands each non-null result to the adapter.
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

import edu.dordevik.justinanime.Adapter.ItemNotificationAdapter
import edu.dordevik.justinanime.R
import edu.dordevik.justinanime.ViewModel.NotificationViewModel

import kotlinx.android.synthetic.main.fragment_discover.view.*

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
class NotificationFragment : Fragment() {
    lateinit var viewModel: NotificationViewModel
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_discover, container, false)
        viewModel= ViewModelProviders.of(this).get(NotificationViewModel::class.java)
        var adapter= ItemNotificationAdapter()
        view.recycler_view.adapter = adapter
        view.recycler_view.layoutManager= LinearLayoutManager(this.context)
        // this.activity!! passes the hosting activity itself, not its base context, and throws if
        // the fragment is detached.
        viewModel.setNotification(this.activity!!)
        viewModel.getNotification().observe(viewLifecycleOwner, Observer {
            view.progress_bar.visibility= View.VISIBLE
            // it!! throws if the LiveData emits null, so the ViewModel must post only non-null
            // lists.
            adapter.setData(it!!)
            view.progress_bar.visibility= View.INVISIBLE
        })
        return  view
    }
}
