/*
 * Caches view lookups by id for the item it holds, so rebinding skips repeated findViewById.
 */
package com.xyzz.myutils.base

import android.util.SparseArray
import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A ViewHolder that remembers the views it has looked up.
 */
open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(@IdRes id: Int): T {
        val cached = views.get(id)
        // The cast is unchecked, so a wrong T fails only where the caller uses the view.
        if (cached != null) return cached as T
        val view = itemView.findViewById<T>(id)
            ?: throw IllegalArgumentException("No view with id $id in this item")
        views.put(id, view)
        return view
    }
}
