/*
 * Feeds a tab pager from (title, fragment class name) pairs and builds each page's fragment by
 * reflection.
 */
package com.dradalio.mojoposlite.widget

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dradalio.mojoposlite.ui.cashier.KeypadFragment

class TabFragmentPagerAdapter(fm: FragmentManager, private val tabs: Array<Pair<String, String>>) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment = try {
        // The second element must be the fully qualified name of a Fragment subclass with a public
        // no-argument constructor. An unknown name falls back to a KeypadFragment.
        Class.forName(tabs[position].second).newInstance() as Fragment
    } catch (e: ClassNotFoundException) {
        KeypadFragment()
    }

    override fun getItemPosition(`object`: Any): Int {
        return super.getItemPosition(`object`)
    }

    override fun getCount(): Int = tabs.size

    override fun getPageTitle(position: Int): CharSequence? = tabs[position].first
}
