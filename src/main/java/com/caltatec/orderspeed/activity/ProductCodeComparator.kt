package com.caltatec.orderspeed.activity

import com.caltatec.orderspeed.model.Product
import kotlin.comparisons.compareValues

/**
 * Orders products by code; null codes sort first.
 */
class ProductCodeComparator : Comparator<Product> {
    override fun compare(first: Product, second: Product): Int {
        return compareValues(first.code, second.code)
    }
}
