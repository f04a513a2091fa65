package com.caltatec.orderspeed.activity

import com.caltatec.orderspeed.model.Product

import kotlin.comparisons.compareValues

class ChinhSuaDonHangActivityGetProductsComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        // Sorts by Product.code; any element that is not a Product throws ClassCastException.
        return compareValues((o as Product).code, (o1 as Product).code)
    }
}
