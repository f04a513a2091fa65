/*
 * Describes one order: receiver and warehouse details, status, payment and currency data, money
 * amounts and its products. toString gives the Gson JSON form. Because the class is open,
 * subclasses can add to it.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

open class OrderProduct {
    var code: String? = null
    var user_id: String? = null
    var receiver_name: String? = null
    var receiver_phone: String? = null
    var city_name: String? = null
    var district_name: String? = null
    var receiver_address: String? = null
    var shipping_method: String? = null
    /**
     * Numeric fields default to 0.0 rather than null, so an unset amount reads and serializes as
     * zero.
     */
    var shipping_type: Double = 0.0
    var deleted = false
    var note: String? = null
    var warehouse_name: String? = null
    var warehouse_address: String? = null
    var status: String? = null
    var payment_name: String? = null
    var payment_phone: String? = null
    var currency_label: String? = null
    var currency_rate: Double = 0.0
    var shipping_cost: Double = 0.0 //phi van chuyen
    var deposit_money: Double = 0.0 // tien dat coc
    var service_cost: Double = 0.0 //phi dich vu
    var sub_total: Double = 0.0 // tổng tiền đơn hàng
    var shipping_china_cost: Double = 0.0
    var product_count: Double = 0.0
    var created_at: String? = null
    var warehouse_id: String? = null
    var update_at: String? = null
    var image_default: String? = null
    /**
     * Unlike the other numbers, this is nullable, so Gson omits it from toString output until it
     * is set.
     */
    var weight: Double? = null
    /**
     * The reference cannot be reassigned, so products are added to this same list.
     */
    val listProducts: ArrayList<Product> = ArrayList()
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
