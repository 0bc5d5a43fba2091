/*
 * Hosts two OtherWayFragment pages, one of type word and one of type txt, in a ViewPager2 under
 * two tab views. Tapping a tab moves the pager, and the page-change callback sets the tabs'
 * selected state, so both swiping and tapping keep the highlight in step with the visible page.
 */
package com.ixravo.ticiqi.ui.activity

import android.view.View
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.ui.fragment.OtherWayFragment

class OtherWayActivity : AppCompatActivity(R.layout.activity_other_way) {
    private val docTab get() = findViewById<View>(R.id.docTab)
    private val txtTab get() = findViewById<View>(R.id.txtTab)
    private val otherWay get() = findViewById<ViewPager2>(R.id.otherWay)

    /**
     * Created once per activity instance on first access and returned by index, so index 0 must
     * stay the word page and index 1 the txt page to match docTab and txtTab.
     */
    val fragments: Array<OtherWayFragment> by lazy {
        arrayOf(
            OtherWayFragment.newInstance(OtherWayFragment.Type.word),
            OtherWayFragment.newInstance(OtherWayFragment.Type.txt)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        docTab.setOnClickListener {
            docTab.isSelected = true
            txtTab.isSelected = false
            otherWay.setCurrentItem(0)
        }
        txtTab.setOnClickListener {
            docTab.isSelected = false
            txtTab.isSelected = true
            otherWay.setCurrentItem(1)
        }
        otherWay.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Only positions 0 and 1 change the tabs; with two fragments no other position
                // occurs.
                when (position) {
                    0 -> {
                        docTab.isSelected = true
                        txtTab.isSelected = false
                    }
                    1 -> {
                        docTab.isSelected = false
                        txtTab.isSelected = true
                    }
                }
            }
        })
        otherWay.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragments.size

            override fun createFragment(position: Int): Fragment = fragments[position]
        }
    }
}
