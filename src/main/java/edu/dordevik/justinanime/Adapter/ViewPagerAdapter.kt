/*
 * Supplies a ViewPager with fragments in the order addFragment was called. Page position n returns
 * the n-th added fragment, and the page count equals the number of fragments added.
 */
package edu.dordevik.justinanime.Adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.ArrayList

class ViewPagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm) {

    var fragmentList : ArrayList<Fragment> = ArrayList()

    fun addFragment(newFragment: Fragment){
        fragmentList.add(newFragment)
    }

    override fun getItem(position: Int): Fragment {
        return fragmentList.get(position)
    }

    override fun getCount(): Int {
        return fragmentList.size
    }

}
