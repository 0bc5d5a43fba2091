/*
 * Shows two pages in a ViewPager2 with two tab views kept in step with it. The tab in use is
 * stored in the pager's tag, and each tab's own tag holds its page index. Tab clicks, swipes, the
 * create button and the back key all go through the activity-scoped TiciViewModel's nullable
 * hooks, and each hook does nothing when it is unset.
 */
package com.ixravo.ticiqi.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.norritra.sign.AccountManager
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.ui.fragment.HomeFragment
import com.ixravo.ticiqi.ui.fragment.MyFragment
import com.ixravo.ticiqi.viewmodel.TiciViewModel
import com.gyf.immersionbar.ImmersionBar
import com.xyzz.myutils.show.toast
import com.xyzz.myutils.utils.createDialog

class HomeActivity : AppCompatActivity(R.layout.activity_home) {

    /**
     * createFragment returns these same instances, so the list order sets the page order and the
     * tab indices below.
     */
    internal val fragments by lazy {
        listOf(HomeFragment(), MyFragment())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar
            .with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()

        findViewById<ViewPager2>(R.id.viewPager).adapter =
            object : FragmentStateAdapter(this) {
                override fun getItemCount(): Int {
                    return fragments.size
                }

                override fun createFragment(position: Int): Fragment {
                    return fragments[position]
                }
            }

        val tabs = arrayOf(
            findViewById<LinearLayoutCompat>(R.id.homeTab),
            findViewById<LinearLayoutCompat>(R.id.myTab),
        )

        // Indices are found by fragment type rather than written as literals. If a type were
        // absent, indexOfFirst would give -1 and that tab would match no page.
        tabs[0].tag = fragments.indexOfFirst { it is HomeFragment }
        tabs[1].tag = fragments.indexOfFirst { it is MyFragment }

        // At start, the tab holding index 0 is marked selected and recorded as the current tab on
        // the pager.
        tabs.find { it.tag == 0 }?.also {
            findViewById<ViewPager2>(R.id.viewPager).tag = it
            it.isSelected = true
        }

        for (index in 0 until tabs.lastIndex + 1) {
            tabs[index].setOnClickListener {
                // Tapping the current tab does nothing. Otherwise the clicked view is stored and
                // the pager moves to its index, or to page 0 if the tag is not an Int. The new tab
                // is marked selected later, in onPageSelected.
                if (findViewById<ViewPager2>(R.id.viewPager).tag != it) {
                    (findViewById<ViewPager2>(R.id.viewPager).tag as? View)?.also { lastChoseView ->
                        lastChoseView.isSelected = false
                    }
                    findViewById<ViewPager2>(R.id.viewPager).tag = it

                    findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(it.tag as? Int ?: 0)
                }
            }
        }

        findViewById<ViewPager2>(R.id.viewPager).registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                // Both swipes and tab clicks end up here. First the stored tab is cleared, then
                // the tab whose tag equals position is selected and stored. After a click the
                // stored tab is already the clicked one, so it is cleared and then set again.
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    (findViewById<ViewPager2>(R.id.viewPager).tag as? View)?.also { lastChoseView ->
                        lastChoseView.isSelected = false
                    }
                    tabs.find { it.tag == position }?.also {
                        it.isSelected = true
                        findViewById<ViewPager2>(R.id.viewPager).tag = it
                    }
                }
            }
        )

        initListener()
    }

    private val ticiViewModel: TiciViewModel by lazy {
        ViewModelProvider(this).get(TiciViewModel::class.java)
    }

    private val createFileDialog by lazy {
        // The dialog is built on first use and reused after that. Each option dismisses it before
        // opening the name input or calling createTiciAction.
        return@lazy createDialog(this, R.layout.dialog_create_dir_file).apply {
            findViewById<LinearLayoutCompat>(R.id.createDir).setOnClickListener {
                dismiss()
                createFileInputDialog.show()
            }
            findViewById<LinearLayoutCompat>(R.id.createFile).setOnClickListener {
                dismiss()
                ticiViewModel.createTiciAction?.invoke()
            }
        }
    }

    private val createFileInputDialog by lazy {
        return@lazy createDialog(this, R.layout.dialog_input_create_name).also { dialog ->
            val et = dialog.findViewById<EditText>(R.id.newDirName)
            dialog.findViewById<View>(R.id.cancelCreate).setOnClickListener {
                dialog.dismiss()
            }
            dialog.findViewById<View>(R.id.okCreate).setOnClickListener {
                val nameStr = et.text.toString()
                // An empty name keeps the dialog open and shows a toast. Any other text,
                // untrimmed, goes to createDirAction, and the field is then cleared because the
                // dialog is reused.
                if (nameStr.isEmpty()) {
                    dialog.toast("请输入文件夹名字")
                } else {
                    ticiViewModel.createDirAction?.invoke(nameStr)
                    et.setText("")
                    dialog.dismiss()
                }
            }
        }
    }

    private fun initListener() {

        findViewById<ImageView>(R.id.createTici).setOnClickListener {
            // A null userId means no one is logged in, so the login screen opens in place of the
            // create dialog.
            if (AccountManager.userId == null) {
                startActivity(Intent(this, LoginActivity::class.java))
                toast("您还未登录，请先登录")
            } else {
                createFileDialog.show()
            }
        }
    }

    override fun onBackPressed() {
        // A hook result of true means the back press was consumed; a null hook or a false result
        // falls through to the default behaviour.
        if (ticiViewModel.onBackPressed?.invoke() != true) {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is passed on here without filtering by requestCode.
        AccountManager.qqOnActivityResultData(requestCode, resultCode, data)
    }
}
