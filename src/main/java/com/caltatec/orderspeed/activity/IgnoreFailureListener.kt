package com.caltatec.orderspeed.activity

import com.google.android.gms.tasks.OnFailureListener

/**
 * Failures are dropped with no log, message or retry.
 */
internal object IgnoreFailureListener : OnFailureListener {
    override fun onFailure(it: Exception) = Unit
}
