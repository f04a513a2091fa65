/*
 * Callback that receives an Int position when an item is clicked.
 */
package com.caltatec.orderspeed.custom

interface CustomAdapterListener {
    fun clickItem(position: Int)
}
