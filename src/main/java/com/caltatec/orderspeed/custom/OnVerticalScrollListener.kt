package com.caltatec.orderspeed.custom

import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onScrolledToBottom when the list can scroll no further down.
 */
open class OnVerticalScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        if (!recyclerView.canScrollVertically(1)) {
            onScrolledToBottom()
        }
    }

    open fun onScrolledToBottom() {}
}
