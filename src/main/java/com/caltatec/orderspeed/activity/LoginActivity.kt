/*
 * Drives the login screen, where a user signs in with email and password, with Google or with
 * Facebook. Each path ends in a Firebase Authentication sign-in followed by a lookup of the user's
 * record in a Firestore collection. Google results arrive through onActivityResult under
 * RC_SIGN_IN, and Facebook results arrive through callbackManager and the callback registered on
 * fbLoginButton; both are turned into Firebase credentials. Every successful authentication
 * converges on signIn(FirebaseUser, String), which loads the stored User into
 * MyAppication.instance and opens MainActivity, or creates the record through registerUser when
 * none exists. mSwipeRefreshLayout serves only as a busy indicator, switched on before network
 * calls and off on failure paths.
 */
package com.caltatec.orderspeed.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.content.res.AppCompatResources

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.QuerySnapshot
import com.google.gson.Gson
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.MFDialogFragment
import com.caltatec.orderspeed.model.User
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    // Null until initUI builds it from the Google options; every use goes through a safe call.
    var mGoogleSignInClient: GoogleSignInClient? = null
    // Request code tagging the Google sign-in activity; onActivityResult compares against it to
    // separate the Google result from every other result, which goes to the Facebook
    // callbackManager.
    val RC_SIGN_IN = 9001
    // Created in initUI before registerCallback uses it; onActivityResult forwards non-Google
    // results to it, which is how the fbLoginButton callback receives its LoginResult.
    var callbackManager: CallbackManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The synthetic view references used in initUI, such as layoutRoot and fbLoginButton,
        // resolve only after the layout is set, so initUI must follow this call.
        setContentView(com.caltatec.orderspeed.R.layout.activity_login)
        initUI()
    }

    /**
     * init UI
     */
    private fun initUI() {
        var mContext = this
        layoutRoot.background = AppCompatResources.getDrawable(mContext, R.drawable.ic_splash)
        imvLogo.background = AppCompatResources.getDrawable(mContext, R.drawable.ic_logo_splash)
        // The screen begins signed out of Firebase, Facebook and the Google client, so a session
        // left from before does not feed straight into the button handlers below.
        signOutFacebook()
        signOutGoole()
        // The refresh layout is only a progress spinner here; disabling it blocks the pull
        // gesture, while isRefreshing still shows or hides it from code.
        mSwipeRefreshLayout.isEnabled = false;
        tvRegAcc.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // register account
                val intent =
                    Intent(
                        this@LoginActivity,
                        RegisterActivity::class.java
                    )
                // This screen is not finished, so going back from registration returns here.
                startActivity(intent)
            }
        })

        tvForgotPassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // forgot password
                val intent =
                    Intent(
                        this@LoginActivity,
                        ForgotPasswordActivity::class.java
                    )
                startActivity(intent)
            }
        })

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        var gso: GoogleSignInOptions =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        // Must exist before registerCallback below and before any Facebook result reaches
        // onActivityResult.
        callbackManager = CallbackManager.Factory.create()

        // Asks Facebook for email and public profile; the email can still be absent, and
        // handleFacebookAccessToken then passes an empty string on.
        fbLoginButton.setPermissions("email", "public_profile")
        // Runs when callbackManager receives the Facebook activity result; only success is acted
        // on, handing the access token to Firebase.
        fbLoginButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                handleFacebookAccessToken(loginResult.accessToken)
            }

            override fun onCancel() {}

            override fun onError(exception: FacebookException) {

            }
        })

        layoutGoogle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                FirebaseAuth.getInstance().signOut()
                var userCurrent: FirebaseUser? = getAuth()?.currentUser
                if (userCurrent != null) {
                    Utils.Log(
                        "user auth google: " + userCurrent.uid + ", " + userCurrent.email + ", " + userCurrent.displayName + ", " + userCurrent.photoUrl
                    )
                    // A null photo URL, or one containing "facebook", marks the current user as
                    // not a Google account, so Facebook is signed out and the Google picker
                    // starts. Any other URL is taken as an existing Google session and goes
                    // straight to the Firestore lookup.
                    if (userCurrent.photoUrl == null || userCurrent.photoUrl?.toString()!!.contains(
                            "facebook"
                        )
                    ) {
                        signOutFacebook()
                        signInGoogle()
                    } else {
                        // check email user
                        if (userCurrent.email.isNullOrEmpty()) {
                            var userEmail = ""
                            if (!userCurrent.providerData.isNullOrEmpty()) {
                                for (user in userCurrent.providerData) {
                                    if (!user.email.isNullOrEmpty()) {
                                        userEmail = user.email!!
                                    }
                                }
                            }
                            Utils.Log("email empty: " + userEmail)
                            signIn(userCurrent, userEmail)
                        } else {
                            signIn(userCurrent, userCurrent.email!!)
                        }
                    }
                } else {
                    signInGoogle()
                }
            }
        })

        layoutFacebook.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // sign in with facebook
                var userCurrent: FirebaseUser? = getAuth()?.currentUser
                if (userCurrent != null) {
                    Utils.Log(
                        "user auth face: " + userCurrent.uid + ", " + userCurrent.email + ", " + userCurrent.displayName + ", " + userCurrent.photoUrl
                    )
                    // The same photo URL test picks the opposite branch here: a missing or
                    // Facebook-looking URL reuses the current session, with an empty string when
                    // the user has no email.
                    if (userCurrent.photoUrl == null || userCurrent.photoUrl?.toString()!!.contains(
                            "facebook"
                        )
                    ) {
                        signIn(userCurrent, userCurrent.email ?: "")
                    } else {
                        // A Google session is dropped first. fbLoginButton is clicked only once
                        // the Google client's signOut task completes, whether or not it succeeded,
                        // so the Facebook flow starts after the Google account is detached.
                        revokeAccessGoogle()
                        getAuth()?.signOut()
                        mGoogleSignInClient?.signOut()
                            ?.addOnCompleteListener(
                                this@LoginActivity,
                                object : OnCompleteListener<Void?> {
                                    override fun onComplete(task: Task<Void?>) {
                                        fbLoginButton.performClick()
                                    }
                                })
                    }
                } else {
                    // With no Firebase user, the click is forwarded to fbLoginButton, which runs
                    // the Facebook login and reports back through the callback registered above.
                    fbLoginButton.performClick()
                }
            }

        })

        tvSignIn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideVK()
                if (edEmail.text.trim().isEmpty() || !Utils.isValidEmail(
                        edEmail.text.trim()
                    )
                ) {
                    edEmail.error = getString(R.string.title_invalid_email)
                } else if (edPassword.text.trim().isEmpty()) {
                    edPassword.error = getString(R.string.title_invalid_password)
                } else {
                    // Earlier errors are cleared only once both fields pass.
                    edEmail.error = null
                    edPassword.error = null
                    // do signin
                    signIn(
                        edEmail.text.toString().trim(),
                        edPassword.text.toString().trim()
                    )
                }
            }
        })
    }

    /**
     * sign in
     * @param email
     * @param password
     */
    fun signIn(email: String, password: String) {
        // The spinner goes on here; the failure branch turns it off, while the success branch
        // leaves it on for the Firestore lookup in signIn(FirebaseUser, String).
        mSwipeRefreshLayout.isRefreshing = true
        getAuth()?.signInWithEmailAndPassword(email, password)
            ?.addOnCompleteListener(
                this,
                OnCompleteListener<AuthResult?> { task ->
                    if (task.isSuccessful) {
                        // sign in success, update UI with the signed-in user's information
                        Utils.Log("signInWithEmail:success")
                        // The typed email is passed on; registerUser still prefers the profile
                        // email when the Firebase user has one.
                        var user = getAuth()?.currentUser
                        if (user != null) signIn(user, email)
                    } else {
                        // sign in fail, display a message to the user.
                        mSwipeRefreshLayout.isRefreshing = false
                        edEmail.error = null
                        edPassword.error = null

                        // The exception text is only logged; the user sees the fixed
                        // title_authen_fail message.
                        Utils.Log("sign in pass fail: " + task.exception)
                        MFDialogFragment.newInstance(
                            "",
                            "" + getString(
                                R.string.title_authen_fail
                            ),
                            "",
                            getString(R.string.title_close)
                        ).show(supportFragmentManager, "dialog")

                    }
                })
                ?.addOnCanceledListener(SignInCanceledListener)
                ?.addOnFailureListener(SignInFailureListener)
    }

    // Private singleton objects hold no reference to the activity, so they only log and cannot
    // touch the UI; the complete listener above does the user-facing handling.
    private object SignInFailureListener : OnFailureListener {
        override fun onFailure(error: Exception) {
            Utils.Log("failed login")
        }
    }

    private object SignInCanceledListener : OnCanceledListener {
        override fun onCanceled() {
            Utils.Log("cancel signin")
        }
    }

    // Finds the Firestore user documents whose uid field equals the Firebase uid. A non-empty
    // result loads the User into MyAppication.instance and either opens MainActivity when isEnable
    // is true or shows a fixed-text dialog. An empty result hands over to registerUser with the
    // given email, and a query failure shows a dialog and stops the spinner.
    fun signIn(userCurrent: FirebaseUser, email: String) {
        Utils.Log("sign in email: " + email)
        mSwipeRefreshLayout.isRefreshing = true
        MyAppication.instance?.db?.collection(Define.COLLECTION_USER)
            ?.whereEqualTo(
                Define.DOCUMENT_USER_UID,
                userCurrent?.uid
            )
            ?.get()
            ?.addOnCompleteListener(object : OnCompleteListener<QuerySnapshot?> {
                override fun onComplete(task: Task<QuerySnapshot?>) {
                    // The !! on isEmpty is reached only after isSuccessful is true; an
                    // unsuccessful task matches neither branch, leaving its handling to the
                    // failure listener below.
                    if (task.isSuccessful && !task.result?.isEmpty!!) {

                        // Each matching document overwrites MyAppication.instance.user in turn, so
                        // the last one processed is the one kept.
                        for (document in task.result!!) {
                            // keep the user in the application instance
                            val gson = Gson()
                            // The JSON round trip maps the document's field map onto User,
                            // matching fields to properties by name.
                            var json = gson.toJson(document.data)
                            MyAppication.instance?.user =
                                Gson().fromJson(json, User::class.java)
                            // isEnable decides between entering the app and the blocking dialog;
                            // on entry the spinner is left on because the activity finishes.
                            if (MyAppication.instance?.user?.isEnable!!
                            ) {
                                // start home page
                                val intent = Intent(
                                    this@LoginActivity,
                                    MainActivity::class.java
                                )
                                startActivity(intent)
                                // finish removes the login screen, so going back from MainActivity
                                // does not return here.
                                finish()
                            } else {
                                mSwipeRefreshLayout.isRefreshing = false
                                MFDialogFragment.newInstance(
                                    "",
                                    "Tài khoản của bạn đã bị khóa, vui lòng liên hệ bộ phận chăm sóc khách hàng để kiểm tra và thử lại",
                                    "",
                                    getString(R.string.title_close)
                                ).show(supportFragmentManager, "dialog")
                            }
                        }
                    } else if (task.isSuccessful) {
                        // No user document carries this uid, so one is created.
                        edEmail.error = null
                        edPassword.error = null

                        // register user
                        registerUser(userCurrent, email)
                    }
                }
            })
            ?.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    Utils.Log("signin fail: " + exception.message)
                    mSwipeRefreshLayout.isRefreshing = false
                    MFDialogFragment.newInstance(
                        "",
                        "Vui lòng tắt/bật lại mạng sau đó khởi động lại ứng dụng",
                        "",
                        getString(R.string.title_close)
                    ).show(supportFragmentManager, "dialog")
                }

            })
    }

    /**
     * register user to db
     * @param userCurrent
     * @param email
     */
    fun registerUser(userCurrent: FirebaseUser, email: String) {
        // register user
        MyAppication.instance?.user = User()
        // Profile email takes priority over the passed email. For example, a Facebook account
        // without a profile email gets the email found in provider data, or an empty string.
        if (!userCurrent.email.isNullOrEmpty())
            MyAppication.instance?.user?.email = userCurrent.email!!
        else
            MyAppication.instance?.user?.email = email
        MyAppication.instance?.user?.uid = userCurrent.uid
        // String concatenation turns a null photoUrl into the text "null".
        MyAppication.instance?.user?.avatar = "" + userCurrent.photoUrl
        // The display name fills both receiver_name and user_name; when it is absent, both keep
        // what User() gave them.
        if (userCurrent.displayName != null) {
            MyAppication.instance?.user?.receiver_name = userCurrent.displayName!!
            MyAppication.instance?.user?.user_name = userCurrent.displayName!!
        }
        MyAppication.instance?.user?.code = genMaKhachHang()

        Utils.Log("tomap : " + MyAppication.instance?.user?.toMap())
        // The document id is the Firebase uid, and set writes the whole toMap result, replacing
        // any existing document with that id.
        MyAppication.instance?.db?.collection(Define.COLLECTION_USER)
            ?.document(userCurrent.uid!!)
            ?.set(MyAppication.instance?.user?.toMap()!!)
            ?.addOnSuccessListener(object : OnSuccessListener<Void?> {
                override fun onSuccess(result: Void?) {
                    Utils.Log("register resutl : " + MyAppication.instance?.user?.toString())
                    // start home page
                    val intent = Intent(
                        this@LoginActivity,
                        MainActivity::class.java
                    )
                    startActivity(intent)
                    finish()
                }

            })?.addOnFailureListener {
                // Firestore's own failure message is shown and the spinner stops, leaving the user
                // on this screen.
                MFDialogFragment.newInstance(
                    "",
                    it.message!!,
                    "",
                    getString(R.string.title_false_to_register)
                ).show(supportFragmentManager, "dialog")

                mSwipeRefreshLayout.isRefreshing = false
            }
    }

    // Both social flows return here: RC_SIGN_IN carries the Google picker result, and any other
    // code goes to callbackManager, which routes it to the fbLoginButton callback.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                // Google Sign In failed, update UI appropriately
                Utils.Log("Google sign in failed: " + e)
                showToast(getString(R.string.title_authen_fail))
            }
        } else {
            callbackManager?.onActivityResult(requestCode, resultCode, data)

        }

    }

    // Turns the Facebook access token string into a Firebase credential and signs in. On success
    // it continues to the Firestore lookup with the Firebase user's email, or an empty string when
    // there is none; on failure it shows a toast.
    private fun handleFacebookAccessToken(token: AccessToken) {
        Utils.Log("handleFacebookAccessToken:" + token)
        mSwipeRefreshLayout.isRefreshing = true

        val credential = FacebookAuthProvider.getCredential(token.token)
        Utils.Log("auth1 : " + getAuth())
        Utils.Log("user1 : " + getAuth()?.currentUser)
        getAuth()?.signInWithCredential(credential)
            ?.addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    Utils.Log("signInWithCredential:success")
                    val user = getAuth()?.currentUser
                    if (user != null) {
                        if (user.email.isNullOrEmpty()) {
                            signIn(user, "")
                        } else {
                            signIn(user, user.email!!)
                        }
                    }
                    Utils.Log(
                        "user auth face: " + user?.uid + ", " + user?.email + ", " + user?.displayName + ", " + user?.photoUrl
                    )
                } else {
                    // If sign in fails, display a message to the user.
                    Utils.Log("signInWithCredential:failure:" + task.exception)
                    showToast(getString(R.string.title_authen_fail))

                }
                mSwipeRefreshLayout.isRefreshing = false
            }
            ?.addOnFailureListener(FacebookTokenFailureListener)
    }

    private object FacebookTokenFailureListener : OnFailureListener {
        override fun onFailure(exception: Exception) {

        }
    }

    // Clears both the Firebase session and Facebook's stored login, so a later Facebook login
    // starts without the previous token.
    fun signOutFacebook() {
        getAuth()?.signOut()
        LoginManager.getInstance().logOut()
    }

    // Only the Google ID token feeds the credential, with null for the access token. On success
    // the lookup uses the Google account's email rather than the Firebase profile's.
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        Utils.Log("firebaseAuthWithGoogle:" + acct.id!!)
        mSwipeRefreshLayout.isRefreshing = true
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        Utils.Log("auth2 : " + getAuth())
        Utils.Log("user2 : " + getAuth()?.currentUser)
        getAuth()?.signInWithCredential(credential)
            ?.addOnCompleteListener(
                this,
                object : OnCompleteListener<AuthResult?> {
                    override fun onComplete(task: Task<AuthResult?>) {
                        if (task.isSuccessful) {
                            // Sign in success, update UI with the signed-in user's information
                            var user = getAuth()?.currentUser
                            if (user != null) {
                                // The email is available on the account because requestEmail was
                                // set in the options built in initUI.
                                signIn(user, acct.email!!)
                            }
                            Utils.Log(
                                "user auth google: " + user?.uid + ", " + acct.email + ", " + user?.displayName + ", " + user?.photoUrl
                            )
                        } else {
                            // If sign in fails, display a message to the user.
                            Utils.Log("signInWithCredential:failure: " + task.exception)
                            showToast(getString(R.string.title_authen_fail))

                        }
                        mSwipeRefreshLayout.isRefreshing = false
                    }
                })
    }

    // The picker's result comes back through onActivityResult under RC_SIGN_IN.
    private fun signInGoogle() {
        var signInIntent = mGoogleSignInClient?.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    // Signs out of Firebase at once and out of the Google client asynchronously; the listener only
    // logs.
    private fun signOutGoole() {
        getAuth()?.signOut()
        mGoogleSignInClient?.signOut()
            ?.addOnCompleteListener(this, object : OnCompleteListener<Void?> {
                override fun onComplete(task: Task<Void?>) {
                    Utils.Log("signout google")
                }
            })
    }


    // revokeAccess goes further than signOut by removing the app's granted Google access, so a
    // later Google sign-in asks for consent again.
    fun revokeAccessGoogle() {
        getAuth()?.signOut()
        mGoogleSignInClient?.revokeAccess()
            ?.addOnCompleteListener(this, object : OnCompleteListener<Void?> {
                override fun onComplete(task: Task<Void?>) {
                    Utils.Log("revokeAccess google")
                }
            })
    }


    // generate ma khach hang
    fun genMaKhachHang(): String {
        // The range is inclusive, so codes run from "KH100000" to "KH999999"; for example, 482913
        // gives "KH482913".
        var randomNumber = (100000..999999).random()
        var maKhachHang = "KH" + randomNumber

        // check ma khach hang
        mSwipeRefreshLayout.isRefreshing = true
        // Looks the candidate up by its code field in the user collection. On a match,
        // the listener draws a fresh candidate by calling this method again.
        MyAppication.instance?.db?.collection(Define.COLLECTION_USER)
            ?.whereEqualTo("code", maKhachHang)
            ?.get()
            ?.addOnSuccessListener(object : OnSuccessListener<QuerySnapshot?> {
                override fun onSuccess(snapshot: QuerySnapshot?) {
                    // Whichever listener fires clears the spinner set above.
                    mSwipeRefreshLayout.isRefreshing = false
                    if (snapshot != null && !snapshot.isEmpty) {
                        maKhachHang = genMaKhachHang()
                    }
                }
            })
            ?.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    mSwipeRefreshLayout.isRefreshing = false
                }

            })

        return maKhachHang
    }
}
