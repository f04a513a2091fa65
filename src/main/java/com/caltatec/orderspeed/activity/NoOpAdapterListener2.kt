package com.caltatec.orderspeed.activity

import com.caltatec.orderspeed.custom.CustomAdapterListener

/**
 * Clicks on any item do nothing.
 */
class NoOpAdapterListener2 : CustomAdapterListener {
    override fun clickItem(position: Int) = Unit
}
