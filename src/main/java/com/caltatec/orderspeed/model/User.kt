/*
 * Holds a user's profile fields with defaults. toString turns the user into JSON with Gson, and
 * toMap parses that JSON back into a generic map.
 */
package com.caltatec.orderspeed.model

import com.google.firebase.firestore.PropertyName
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class User{
    var uid: String? = ""
    var code: String = ""
    var user_name: String = ""
    var email: String = ""
    var phone: String = ""
    var avatar: String? = ""
    var total_money: Double? = null
    var type: String = "customer"
    @field:PropertyName("isEnable")
    var isEnable: Boolean? = true
    var created_at:String=""
    var receiver_name: String = ""
    var receiver_phone: String = ""
    var queryable: ArrayList<String> = ArrayList()
    var address: String = ""
    var city_name: String = ""
    var district_name: String = ""
    var typeAcc: Int=2
    var apn_key:String=""

    fun getIsEnable(): Boolean? {
        return isEnable
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    fun toMap(): Map<String, Any> {
        // Gson skips null fields by default, so a null total_money is missing from the map.
        // Numbers come back as Double, so typeAcc 2 becomes 2.0.
        val retMap: Map<String, Any> = Gson().fromJson(toString(), object : TypeToken<Map<String, Any>>() {}.type)
        return retMap
    }
}
