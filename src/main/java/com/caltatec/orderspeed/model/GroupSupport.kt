/*
 * Wraps a list of Support entries, and toString returns their Gson JSON form.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class GroupSupport {


    val listSupports:ArrayList<Support> = ArrayList()
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

}
