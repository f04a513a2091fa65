/*
 * Gives each screen one base for Firebase auth and storage handles, a CompositeDisposable and a
 * list of Firestore listener registrations, all created in onCreate and released in onDestroy.
 * makeApiRequest runs a Retrofit observable on the io scheduler, switches back to the main thread
 * and sends every outcome to the open hooks startRequest, getResponse and getError, which
 * subclasses override. Image picking checks the runtime permission first, asks for it when it is
 * missing, and repeats the same action once onRequestPermissionsResult reports a grant.
 * onActivityResult turns the camera or gallery result into a file path for chooseImagePath, so
 * uri_image must still hold the camera target when the result arrives.
 */
package com.caltatec.orderspeed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.caltatec.orderspeed.common.BitmapUtils
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.network.ApiClient
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * The request flow of BaseFragment, with the response message as a third argument of getResponse,
 * and the same gallery and camera picking, which delivers a file path to chooseImagePath.
 */
open class BaseActivity : AppCompatActivity(), View.OnClickListener {
    @JvmField
    var auth: FirebaseAuth? = null
    var mStorageRef: StorageReference? = null
    // Holds the subscriptions of this activity and of its fragments; cleared in onDestroy.
    var mCompositeDisposable: CompositeDisposable? = null
    // The snapshot listeners of this activity; removed in onDestroy.
    val listenerRegistrations = ArrayList<ListenerRegistration>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the value written by onSaveInstanceState; on a first start there is no bundle
        // and uri_image stays null.
        uri_image = savedInstanceState?.getParcelable("uri_image")
        auth = FirebaseAuth.getInstance()
        mStorageRef = FirebaseStorage.getInstance().reference
        // Until this runs mCompositeDisposable is null, so a makeApiRequest call made earlier
        // skips subscribing because of the safe call at the add.
        mCompositeDisposable = CompositeDisposable()
    }

    // The camera target is kept in the saved state, so a photo taken while this was re-created arrives.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("uri_image", uri_image)
    }

    override fun onDestroy() {
        // clear disposes every pending subscription, so no response callback reaches this activity
        // after it is destroyed.
        mCompositeDisposable?.clear()
        listenerRegistrations.forEach { it.remove() }
        super.onDestroy()
    }

    /**
     * Returns the same instance as the auth field, which is null until onCreate has run.
     */
    fun getAuth(): FirebaseAuth? = auth

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // Hides the soft keyboard
    fun hideVK() {
        // With nothing focused, a new View is used, and it has no window token because it is not
        // attached.
        val view = currentFocus ?: View(this)
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun makeApiRequest(apiCall: Observable<Response<ResponseBody>>, showLoading: Boolean) {
        if (showLoading) {
            // startRequest runs before the network check, so a screen sees startRequest even when
            // the call then ends in the connection error below; its url argument is the string
            // from stringFromJNI, not the request URL.
            startRequest(MyAppication.instance?.stringFromJNI()!!)
        }

        // When offline nothing is subscribed, and getError is called directly with
        // message_connection_fail and code 404.
        if (Utils.checkNetworkConnection(this)) {
            mCompositeDisposable?.add(
                apiCall.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : DisposableObserver<Response<ResponseBody>>() {
                        override fun onNext(responseBodyResponse: Response<ResponseBody>) {
                            // Results that arrive while the activity is finishing are dropped
                            // without calling any hook.
                            if (!isFinishing) {
                                // The final request URL goes to every hook, so subclasses can tell
                                // which call a result belongs to.
                                val url = responseBodyResponse.raw().request().url().toString()
                                try {
                                    if (responseBodyResponse.isSuccessful) {
                                        if (responseBodyResponse.body() == null) {
                                            // A 2xx response with no body is reported as a load
                                            // error carrying the HTTP code, for example 200.
                                            getError(url, getString(R.string.title_load_data_error), responseBodyResponse.code())
                                        } else {
                                            // string() reads the whole body once; an IOException
                                            // from it is caught below and reported with the
                                            // response code.
                                            val data = responseBodyResponse.body()?.string()
                                            val msgContent = responseBodyResponse.message()
                                            if (data != null) {
                                                try {
                                                    // An exception thrown by a subclass's getResponse
                                                    // turns into getError with code -1 instead of
                                                    // escaping the observer.
                                                    getResponse(url, data, msgContent)
                                                } catch (e: Exception) {
                                                    // For URLs ending in ".txt", getResponse is called a
                                                    // second time with the same data before the call
                                                    // falls back to getError with -1.
                                                    if (url.endsWith(".txt")) { try { getResponse(url, data, msgContent) } catch (e: Exception) { getError(url, getString(R.string.title_load_data_error), -1) } }
                                                    else { getError(url, getString(R.string.title_load_data_error), -1) }
                                                }
                                            } else {
                                                getError(url, getString(R.string.title_load_data_error), -1)
                                            }
                                        }
                                    } else {
                                        // A non-2xx response passes its HTTP message and code, for
                                        // example 500, to getError.
                                        getError(url, responseBodyResponse.message(), responseBodyResponse.code())
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    getError(url, e.message ?: getString(R.string.title_load_data_error), responseBodyResponse.code())
                                }
                            }
                        }

                        override fun onError(e: Throwable) {
                            if (!isFinishing) {
                                // A stream error also sets ApiClient.retrofit to null before the
                                // error is reported with code -1.
                                ApiClient.retrofit = null
                                getError(MyAppication.instance?.stringFromJNI()!!, getString(R.string.title_load_data_error), -1)
                            }
                        }

                        // The single response is fully handled in onNext, so completion needs no
                        // action.
                        override fun onComplete() {

                        }
                    })
            )
        } else {
            getError(MyAppication.instance?.stringFromJNI()!!, getString(R.string.message_connection_fail), 404)
        }
    }

    /**
     * Default hook that only logs; subclasses override it to parse data for the URL they asked
     * for.
     */
    open fun getResponse(url: String, data: String, msgContent: String) {
        Utils.Log("url : $url")
        Utils.Log("data : $data")
    }

    open fun getError(url: String, errorMessage: String, code: Int) {
        Utils.Log("getError code : $code")
        Utils.Log("getError url : $url")
        Utils.Log("getError errorMessage : $errorMessage")
    }

    /**
     * Default is a no-op; screens override it to show a loading state when showLoading is true.
     */
    open fun startRequest(url: String) {
    }

    /**
     * Registering the activity as a listener for its views does nothing unless a subclass
     * overrides onClick.
     */
    override fun onClick(view: View) {}

    // Set when this activity, not one of its fragments, asked for a permission.
    private var permissionAskedHere = false

    open fun choosePhotoFromGallery() {
        // The gallery pick is gated on WRITE_EXTERNAL_STORAGE, which is also the permission the
        // result handler retries for.
        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Marks the request as this activity's own, so the result retries here instead of
            // going to a fragment.
            permissionAskedHere = true
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Define.REQUEST_PERMISSION_WRITE_STORAGE)
        } else {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, Define.PICK_IMAGE_FROM_GALLERY_REQUEST_CODE)
        }
    }

    /**
     * The file the camera writes to; it is set just before the capture starts and is null when
     * BitmapUtils cannot create its folder.
     */
    private var uri_image: Uri? = null
    open fun choosePhotoFromCamera() {
        val permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            permissionAskedHere = true
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), Define.REQUEST_PERMISSION_CAMERA)
        } else {
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            uri_image = BitmapUtils.outputMediaFileUri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_image)
            // 118 is the code onActivityResult checks to recognise a camera result.
            startActivityForResult(intent, 118)
        }
    }

    /**
     * BaseFragment asks through this activity, so a result this activity did not ask for goes to
     * the fragment on screen, which retries its own action.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code is ignored completely, including by the fragments.
        if (requestCode != Define.REQUEST_PERMISSION_WRITE_STORAGE && requestCode != Define.REQUEST_PERMISSION_CAMERA) {
            return
        }
        if (!permissionAskedHere) {
            // Only BaseFragments that are added and have userVisibleHint set to true receive the
            // forwarded result.
            supportFragmentManager.fragments.filter { it is BaseFragment && it.isAdded && it.userVisibleHint }
                .forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
            return
        }
        // The flag is cleared before the retry, so the next request starts from a clean state.
        permissionAskedHere = false
        // Only the first grant result is checked; on a denial nothing happens and no message is
        // shown.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == Define.REQUEST_PERMISSION_WRITE_STORAGE) {
                choosePhotoFromGallery()
            } else {
                choosePhotoFromCamera()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera returns no path in data, so the path comes from uri_image, which was set when
        // the capture started.
        if (requestCode == 118 && resultCode == Activity.RESULT_OK) {
            Utils.Log("camera path: " + uri_image?.path)
            if (uri_image != null && !uri_image?.path.isNullOrEmpty()) {
                chooseImagePath(uri_image?.path!!)
            }
        }

        if (requestCode == Define.PICK_IMAGE_FROM_GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A cancelled or empty pick returns here without a toast.
            val fileUri = data?.data ?: return
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            // A file:// result is already a path; a content:// one is resolved through MediaStore.
            var realPath: String? = if (fileUri.scheme == "file") fileUri.path else null
            val cursor = if (realPath == null) contentResolver.query(fileUri, filePathColumn, null, null, null) else null
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                    // getColumnIndex gives -1 when the provider has no DATA column, in which case
                    // realPath stays null and the toast is shown.
                    if (columnIndex >= 0) realPath = cursor.getString(columnIndex)
                }
                cursor.close()
            }
            Utils.Log("gallery path: $realPath")
            // Any path containing ".gif" is rejected, as is a null or empty one; for example
            // ".../anim.gif" shows the toast instead of calling chooseImagePath.
            if (!realPath.isNullOrEmpty() && !realPath.contains(".gif")) {
                chooseImagePath(realPath)
            } else {
                showToast("Không chọn được ảnh")
            }
        }
    }

    /**
     * Default is a no-op; screens override it to receive the chosen file path.
     */
    open fun chooseImagePath(path: String) {

    }
}
