/*
 * An adapter listener that ignores item clicks at every position.
 */
package com.caltatec.orderspeed.activity

import com.caltatec.orderspeed.custom.CustomAdapterListener

class NoOpAdapterListener : CustomAdapterListener {
    override fun clickItem(position: Int) = Unit
}
