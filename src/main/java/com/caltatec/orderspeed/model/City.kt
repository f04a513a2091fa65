/*
 * Holds a city name, its district names and a check flag, with toString giving Gson JSON.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class City {
    var name : String? = null
    var check : Boolean = false
    var dictricts: ArrayList<String> = ArrayList()
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }


}
