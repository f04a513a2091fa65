/*
 * Relays strings through its own PublishSubject, separate from the notification bus, so a post
 * here never reaches that bus's subscribers. Late subscribers get nothing from before they
 * subscribed. getInstance builds the single instance on first use.
 */
package com.caltatec.orderspeed.custom

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RequireEmailEventBus private constructor(){

    private val notificationEventSubject : PublishSubject<String> = PublishSubject.create()

    fun postChangeNotificationAction(message: String) {
        notificationEventSubject.onNext(message)
    }

    fun postLogoutAction() {
        // An empty string stands for logout, so subscribers must not read it as a message.
        notificationEventSubject.onNext("")
    }

    fun getNotificationObservable(): Observable<String> {
        return notificationEventSubject
    }

    companion object {
        private var mInstance:RequireEmailEventBus ?= null
        fun getInstance() : RequireEmailEventBus {
            if (mInstance == null)
                mInstance = RequireEmailEventBus()
            return mInstance!!
        }
    }
}
