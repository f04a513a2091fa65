/*
 * Holds a bank account's details as nullable mutable fields; toString serializes the object to
 * JSON with Gson.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class Bank {
    var name: String? = null
    var owner_name: String? = null
    var account_number: String? = null
    var branch: String? = null
    var image: String? = null
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
