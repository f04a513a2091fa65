/*
 * Wraps a list of City entries, and toString returns their Gson JSON form.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class GroupCity {

    var Cities: ArrayList<City> = ArrayList()
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

}
