/*
 * Click callbacks for plain, support and edit actions, each given a position.
 */
package com.caltatec.orderspeed.custom

interface CustomOrderAdapterListener {
    fun clickItem(position: Int)

    fun clickSupportItem(position: Int)

    fun clickEditItem(position: Int)
}
