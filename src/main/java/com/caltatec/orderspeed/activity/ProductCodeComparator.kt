package com.caltatec.orderspeed.activity

import com.caltatec.orderspeed.model.Product
import kotlin.comparisons.compareValues

/**
 * Both items must be Product, or the cast throws; null codes sort first.
 */
class ProductCodeComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues(
            (first as Product).code,
            (second as Product).code
        )
    }
}
