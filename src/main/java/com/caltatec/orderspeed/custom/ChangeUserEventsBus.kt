/*
 * Singleton bus for user changes: both post methods feed one PublishSubject, and
 * changeUserObservable subscribers get only values posted after they subscribe.
 */
package com.caltatec.orderspeed.custom

import com.caltatec.orderspeed.model.User

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ChangeUserEventsBus private constructor() {

    private val changeUserEventSubject = PublishSubject.create<User>()

    val changeUserObservable: Observable<User>
        get() = changeUserEventSubject

    fun postChangeUserAction(userLogin: User) {
        changeUserEventSubject.onNext(userLogin)
    }

    fun postLogoutAction() {
        // Logout travels on the same stream as a freshly constructed User(), so subscribers must
        // tell it apart from a login themselves.
        changeUserEventSubject.onNext(User())
    }

    companion object {

        private var mInstance: ChangeUserEventsBus? = null

        val instance: ChangeUserEventsBus
            get() {
                if (mInstance == null) {
                    mInstance = ChangeUserEventsBus()
                }
                return mInstance!!
            }
    }
}
