package com.caltatec.orderspeed.activity

import com.caltatec.orderspeed.custom.CustomAdapterListener

/**
 * Every click is ignored, whatever the position.
 */
class NoOpAdapterListener3 : CustomAdapterListener {
    override fun clickItem(position: Int) = Unit
}
