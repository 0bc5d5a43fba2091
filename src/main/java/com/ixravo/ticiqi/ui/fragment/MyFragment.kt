/*
 * Shows the signed-in user's profile and membership state and routes taps to the login, logout,
 * membership, settings, feedback and support screens. Once the view exists, the click listeners
 * are wired first, then the fragment observes AccountManager.userInfoData for the life of the
 * view, and each emitted value repaints the avatar, name, ID and VIP texts. The selected flag of
 * the signState view carries the login state between the observer, which sets it, and its click
 * listener, which reads it to choose between login and logout.
 */
package com.ixravo.ticiqi.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.norritra.feedback.SendFeedbackActivity
import com.norritra.sign.AccountManager
import com.ixravo.ticiqi.R
import com.ixravo.ticiqi.ui.activity.LoginActivity
import com.ixravo.ticiqi.ui.activity.OpeningMemberActivity
import com.ixravo.ticiqi.ui.activity.SettingActivity
import com.google.android.material.imageview.ShapeableImageView
import com.xyzz.myutils.ui.WebViewActivity

class MyFragment : Fragment(R.layout.fragment_my) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        // Observing with viewLifecycleOwner ties the subscription to the view's lifecycle rather
        // than the fragment's, so the callback's requireView() calls run only while a view exists.
        AccountManager.userInfoData.observe(viewLifecycleOwner) {
            // A null value means signed out, and the selected flag set here is what the signState
            // click listener later reads to pick its action.
            requireView().findViewById<LinearLayoutCompat>(R.id.signState).isSelected =
                it != null
            if (it == null) {
                requireView().findViewById<ShapeableImageView>(R.id.userHeadImage)
                    .setImageResource(R.mipmap.ic_my_notsign)
                requireView().findViewById<TextView>(R.id.userName).text = "您还未登录"
                requireView().findViewById<TextView>(R.id.userId).text = ""
                requireView().findViewById<TextView>(R.id.notSign).text = "去登录"
            } else {
                // Glide loads the avatar asynchronously and binds the request to this fragment, so
                // it is dropped if the fragment goes away.
                Glide.with(this).load(it.user_avatar)
                    .into(requireView().findViewById<ImageView>(R.id.userHeadImage))
                requireView().findViewById<TextView>(R.id.userName).text = it.user_nick
                requireView().findViewById<TextView>(R.id.userId).text =
                    "ID:${it.user_id}"
                requireView().findViewById<TextView>(R.id.notSign).text = ""
            }
            // The safe call sends a null user into the non-VIP branch, so a signed-out user sees
            // the join-membership texts.
            if (it?.isVip() == true) {
                requireView().findViewById<TextView>(R.id.vipTitle).text = "恭喜成为会员"
                if (it.isPermanentVip()) {
                    requireView().findViewById<TextView>(R.id.vipTime).text = "永久会员"
                } else {
                    // Only the first 10 characters of the expiry string are shown: a 19-character
                    // value is cut to 10, and a shorter one is kept whole.
                    requireView().findViewById<TextView>(R.id.vipTime).text =
                        "到期:${it.user_vipExpire.take(10)}"
                }
            } else {
                requireView().findViewById<TextView>(R.id.vipTitle).text = "开通会员"
                requireView().findViewById<TextView>(R.id.vipTime).text = ""
            }
        }
    }

    /**
     * Runs from onViewCreated, so requireView() already returns the inflated layout, and each tap
     * starts its target activity from this fragment's context.
     */
    private fun initListener() {
        requireView().findViewById<View>(R.id.openVip).setOnClickListener {
            startActivity(Intent(requireContext(), OpeningMemberActivity::class.java))
        }
        requireView().findViewById<View>(R.id.settingView).setOnClickListener {
            startActivity(Intent(requireContext(), SettingActivity::class.java))
        }
        requireView().findViewById<View>(R.id.inviteRewards).setOnClickListener {
        }
        requireView().findViewById<View>(R.id.feedBack).setOnClickListener {
            startActivity(Intent(requireContext(), SendFeedbackActivity::class.java))
        }
        requireView().findViewById<View>(R.id.kefu).setOnClickListener {
            // The catch takes any Exception, not only the case where no app handles the link, so
            // any failure to start the external view leads to the web view with the same address.
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://YOUR_TENANT_ID.kefu.easemob.com/webim/im.html?configId=YOUR_CONFIG_ID")
                    )
                )
            } catch (e: Exception) {
                // No app can handle the link, open it in the in-app web view instead
                startActivity(
                    WebViewActivity.getIntent(
                        requireContext(),
                        "https://YOUR_TENANT_ID.kefu.easemob.com/webim/im.html?configId=YOUR_CONFIG_ID"
                    )
                )
            }
        }
        requireView().findViewById<View>(R.id.signState).setOnClickListener {
            // isSelected is true only after the observer has seen a non-null user. Unselected
            // opens the login screen, while selected asks for confirmation, and only the positive
            // button calls AccountManager.logout().
            if (!it.isSelected) {
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            } else {
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        AccountManager.logout()
                    }
                    .setNegativeButton("取消") { _, _ ->
                    }
                    .show()
            }
        }
    }
}
