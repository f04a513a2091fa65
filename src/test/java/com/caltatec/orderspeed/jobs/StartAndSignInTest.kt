package com.caltatec.orderspeed.jobs

import com.caltatec.orderspeed.AppTest
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.LoginActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.SplashActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class StartAndSignInTest : AppTest() {
    @Test
    fun startWithNobodySignedInLoadsSettingsAndOpensLogin() {
        val splash = start(SplashActivity::class.java)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val app = MyAppication.instance!!
        assertTrue(app.listCities.isNotEmpty())
        assertTrue(app.currencyRate > 0)
        next(splash, LoginActivity::class.java)
    }

    @Test
    fun registeredAccountSignsInAgainToTheTabHost() {
        register("Nguyễn Văn A", "a@example.com")
        val code = MyAppication.instance!!.user!!.code!!
        assertTrue(code.startsWith("KH"))
        FirebaseAuth.getInstance().signOut()
        val login = start(LoginActivity::class.java)
        login.type(R.id.edEmail, "a@example.com")
        login.type(R.id.edPassword, "secret1")
        login.click(R.id.tvSignIn)
        next(login, MainActivity::class.java)
        assertEquals(code, MyAppication.instance!!.user!!.code)
    }
}
