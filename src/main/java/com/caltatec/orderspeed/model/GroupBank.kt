/*
 * Wraps a list of Bank entries, and toString returns their Gson JSON form.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class GroupBank {


    val listBank:ArrayList<Bank> = ArrayList()
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

}
