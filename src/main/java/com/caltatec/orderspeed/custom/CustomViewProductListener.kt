/*
 * Callbacks a CustomViewProduct sends for removal requests and image taps.
 */
package com.caltatec.orderspeed.custom

interface CustomViewProductListener {
    fun removeProduct(position: Int, customViewProduct: CustomViewProduct)
    fun clickImage(position: Int, customViewProduct: CustomViewProduct)
}
