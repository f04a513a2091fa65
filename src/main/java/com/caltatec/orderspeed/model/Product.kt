/*
 * Holds one ordered product: amount, price, fee and delivery_status are Doubles that start at 0.0,
 * images is a nullable list of picture names, and toString gives Gson JSON.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class Product {
    var code: String? = null
    var name: String? = null
    var link: String? = null
    var option: String? = null
    var amount: Double = 0.0
    var price: Double = 0.0
    var fee: Double = 0.0
    var note: String? = null
    var status: String? = null
    var images: ArrayList<String>? = null
    var delivery_code: String? = null
    var delivery_status: Double = 0.0
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
