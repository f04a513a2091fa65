/*
 * Singleton bus for created order products: both post methods feed one PublishSubject, and
 * createOrderObservable subscribers receive only items posted after they subscribe.
 */
package com.caltatec.orderspeed.custom

import com.caltatec.orderspeed.model.OrderProduct

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class CreateOrderEventsBus private constructor() {

    private val createOrderEventSubject = PublishSubject.create<OrderProduct>()

    val createOrderObservable: Observable<OrderProduct>
        get() = createOrderEventSubject

    fun postCreateAction(orderProduct: OrderProduct) {
        createOrderEventSubject.onNext(orderProduct)
    }

    fun postLogoutAction() {
        // Logout is sent as a newly constructed OrderProduct() on the same stream rather than as a
        // separate signal.
        createOrderEventSubject.onNext(OrderProduct())
    }

    companion object {

        private var mInstance: CreateOrderEventsBus? = null

        val instance: CreateOrderEventsBus
            get() {
                if (mInstance == null) {
                    mInstance = CreateOrderEventsBus()
                }
                return mInstance!!
            }
    }
}
