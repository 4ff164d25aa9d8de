/*
 * Supplies ViewPager pages and tab titles in the order the fragments were added. It relies on the
 * insertion order of a LinkedHashMap to map a position to a fragment and its title.
 */
package com.garvalor.ticketchanger

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class PagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager) {
    /**
     * Keyed by fragment instance, so adding the same fragment again only replaces its title and
     * adds no page.
     */
    private val fragments:LinkedHashMap<Fragment,String> = LinkedHashMap()

    override fun getItem(position: Int): Fragment {
        return fragments.keys.elementAt(position)
    }

    override fun getCount(): Int {
        return fragments.keys.size
    }

    fun addFragment(fragment: Fragment,title:String){
        fragments.put(fragment,title)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return  fragments.values.elementAt(position)
    }
}
