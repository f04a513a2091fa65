package com.caltatec.orderspeed.model

/**
 * An order with the id of its document, which the lists pass on to the order screens.
 */
class OrderProductWithPath : OrderProduct() {
    var path: String? = null
}
