/*
 * Shows a membership purchase screen: the signed-in user's avatar and ID, a tappable list of plans
 * loaded from PayViewModel, and a choice between the aliPay and wechat payment buttons. onCreate
 * wires the payment buttons first, then observes AccountManager's user data and, in a coroutine,
 * fetches the plans and inflates one row per plan. The chosen plan (choiceItem) and payment method
 * (payType) are plain fields written by click listeners and read when startPay is tapped. A
 * successful payment triggers an account refresh, and the screen closes only when that refresh
 * also succeeds.
 */
package com.ixravo.ticiqi.ui.activity

import android.view.ViewGroup
import android.widget.ImageView
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.ixravo.ticiqi.R
import com.norritra.pay.PayType
import com.norritra.pay.bean.VipItemBean
import com.norritra.pay.viewmodel.PayViewModel
import com.norritra.sign.AccountManager
import com.xyzz.myutils.loadingdialog.ILoadingDialog
import com.xyzz.myutils.loadingdialog.LoadingDialogManager
import com.xyzz.myutils.show.iLog
import com.xyzz.myutils.show.toast
import java.text.NumberFormat
import kotlinx.coroutines.launch

class OpeningMemberActivity : AppCompatActivity(R.layout.activity_opening_member) {
    /**
     * These getters call findViewById on every access instead of caching, so they only work after
     * the layout passed to the constructor is set, which happens in super.onCreate.
     */
    private val userHeadImage get() = findViewById<ImageView>(R.id.userHeadImage)
    private val userIdText get() = findViewById<TextView>(R.id.userId)
    private val vipListView get() = findViewById<ViewGroup>(R.id.vipListView)
    private val aliPay get() = findViewById<View>(R.id.aliPay)
    private val wechat get() = findViewById<View>(R.id.wechat)
    private val startPay get() = findViewById<View>(R.id.startPay)

    /**
     * Plan currently picked in the list; null until the list loads and defaults it, and read by
     * the startPay listener.
     */
    private var choiceItem: VipItemBean? = null
    val payViewModel by lazy { ViewModelProvider(this).get(PayViewModel::class.java) }
    private val loadingDialog: ILoadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }
    var payType: PayType = PayType.ali

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
        AccountManager.getUserInfoData().observe(this) {
            if (it != null) {
                Glide.with(userHeadImage)
                    .load(it.user_avatar)
                    .into(userHeadImage)
                userIdText.text = "ID:" + it.user_id
            } else {
                toast("您还未登录")
            }
        }
        // The dialog is dismissed whether or not the request succeeded, and a failed or null
        // result becomes an empty list, so no rows are added.
        lifecycleScope.launch {
            loadingDialog.show()
            val result = payViewModel.getVipList()
            if (!result.isSuccess) {
                iLog("加载会员列表失败")
            }
            loadingDialog.dismiss()
            val list = result.data ?: listOf()
            // A selection is only defaulted when none exists; an empty list keeps it null, which
            // makes startPay do nothing.
            if (choiceItem == null) {
                choiceItem = list.firstOrNull()
            }
            // Shared by every row listener so that tapping a row clears the previously highlighted
            // one, leaving at most one row selected.
            var selectedView: View? = null
            NumberFormat.getInstance().apply {
                maximumFractionDigits = 2
            }.let {
                list.forEach { item ->
                    val view = LayoutInflater.from(vipListView.context)
                        .inflate(R.layout.item_vip, vipListView, false)
                    view.tag = item.id
                    vipListView.addView(view)
                    // A row counts as chosen when its tag, the plan id, equals the chosen plan's
                    // id.
                    val selected = view.tag == choiceItem?.id
                    if (selected) selectedView = view
                    view.isSelected = selected
                    view.setOnClickListener {
                        choiceItem = item
                        selectedView?.isSelected = false
                        it.isSelected = true
                        selectedView = it
                    }
                    view.findViewById<TextView>(R.id.vipTitle).text = item.describe
                    view.findViewById<TextView>(R.id.nowPrice).text = "￥${item.now_price}"
                    view.findViewById<TextView>(R.id.priceDes).apply {
                        // Item 1 shows the struck-through original price, the others a monthly price
                        if (item.id == 1) {
                            paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
                            text = "原价${item.original_price}元"
                        } else {
                            // Monthly price is now_price divided by expire, with a non-positive
                            // expire treated as 1; for example now_price 60 and expire 12 give
                            // 5元/月, and the formatter shows at most two decimals.
                            text = it.format(item.now_price / if (item.expire <= 0) 1 else item.expire) + "元/月"
                        }
                    }
                }
            }

        }
    }

    private fun initListener() {
        // Matches the button highlight to the starting payType; any other PayType value leaves
        // both buttons unselected.
        when (payType) {
            PayType.ali -> {
                aliPay.isSelected = true
                wechat.isSelected = false
            }
            PayType.wx -> {
                aliPay.isSelected = false
                wechat.isSelected = true
            }
            else -> {
            }
        }
        aliPay.setOnClickListener {
            aliPay.isSelected = true
            wechat.isSelected = false
            payType = PayType.ali
        }
        wechat.setOnClickListener {
            aliPay.isSelected = false
            wechat.isSelected = true
            payType = PayType.wx
        }
        startPay.setOnClickListener {
            // The user id and plan are read at tap time; if either is null the coroutine returns
            // without showing anything.
            val uid = AccountManager.getUserId()
            val item = choiceItem
            lifecycleScope.launch {
                val uidV = uid ?: return@launch
                val itemV = item ?: return@launch
                val result = payViewModel.startPay(this@OpeningMemberActivity, uidV, itemV, payType)
                if (!result.isSuccess) {
                    toast(result.msg)
                    return@launch
                }
                // On a failed refresh the screen stays open and shows the refresh error even
                // though the payment call succeeded.
                val refresh = AccountManager.refreshInfo()
                if (!refresh.isSuccess) {
                    toast("vip信息刷新失败," + refresh.msg)
                } else {
                    toast("支付成功")
                    finish()
                }
            }
        }
    }
}
