/*
 * Shows two picture pages in a swipeable pager with a tab strip linked to it. The lazy fragment
 * list supplies both the page count and each page's fragment, and the mediator builds one tab per
 * page from the adapter.
 */
package com.ixravo.ticiqi.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.ui.fragment.PictureFragment
import com.google.android.material.tabs.TabLayoutMediator

class PicVideoLinesActivity : AppCompatActivity(R.layout.activity_pic_video_lines) {
    /**
     * Both pages are separate PictureFragment instances, created once on first access and then
     * reused by the adapter.
     */
    private val fragments by lazy {
        listOf(
            PictureFragment(),
            PictureFragment()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter is assigned before the mediator attaches, because attach reads the pager's
        // adapter to create the tabs.
        findViewById<ViewPager2>(R.id.picViewPager).adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int {
                return fragments.size
            }

            // Returns the stored instance for position 0 or 1, matching the item count of 2 from
            // the list.
            override fun createFragment(position: Int): Fragment {
                return fragments[position]
            }
        }
        TabLayoutMediator(findViewById(R.id.picTabLayout), findViewById(R.id.picViewPager)) { tab, position ->

        }.attach()
    }
}
