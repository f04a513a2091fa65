/*
 * Base for screens that run Retrofit calls, hold Firestore listener registrations and let the user
 * pick an image from the gallery or the camera. makeApiRequest may call startRequest, checks
 * connectivity, runs the call on the IO scheduler and delivers the result on the main thread to
 * getResponse or getError. Image picking asks for a runtime permission first and re-enters the
 * chooser once it is granted. onActivityResult then turns the result into a file path for
 * chooseImagePath. The camera target uri_image is saved and restored with the instance state, so
 * it survives re-creation.
 */
package com.caltatec.orderspeed

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.caltatec.orderspeed.common.BitmapUtils
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.network.ApiClient
import com.google.firebase.firestore.ListenerRegistration
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Response

open class BaseFragment : Fragment(), View.OnClickListener {
    // The snapshot listeners this fragment's view attached; removed in onDestroyView.
    val listenerRegistrations = ArrayList<ListenerRegistration>()

    // The camera target is kept in the saved state, so a photo taken while this was re-created arrives.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uri_image = savedInstanceState?.getParcelable("uri_image")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("uri_image", uri_image)
    }

    override fun onDestroyView() {
        // onEach removes every registration, then clear empties the list, so a re-created view
        // starts with no stale entries.
        listenerRegistrations.onEach { it.remove() }.clear()
        super.onDestroyView()
    }

    fun makeApiRequest(apiCall: Observable<Response<ResponseBody>>, showLoading: Boolean) {
        if (showLoading) {
            // The JNI string is passed here, not the request URL. The !! throws if
            // MyAppication.instance is null.
            startRequest(MyAppication.instance?.stringFromJNI()!!)
        }

        // The host must be a BaseActivity or the cast throws. When mCompositeDisposable is null,
        // the safe call skips its argument and the call is never subscribed.
        if (Utils.checkNetworkConnection(activity as BaseActivity)) {
            (activity as BaseActivity).mCompositeDisposable?.add(
                apiCall.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : DisposableObserver<Response<ResponseBody>>() {
                        override fun onNext(responseBodyResponse: Response<ResponseBody>) {
                            // A late result for a detached fragment is ignored, since getString
                            // would throw without a context.
                            if (activity != null && isAdded) {
                                val url = responseBodyResponse.raw().request().url().toString()
                                try {
                                    if (responseBodyResponse.isSuccessful) {
                                        if (responseBodyResponse.body() == null) {
                                            getError(url, getString(R.string.title_load_data_error), responseBodyResponse.code())
                                        } else {
                                            // Reading the body consumes it. An IOException from
                                            // the read goes to the outer catch with the response's
                                            // status code.
                                            val data = responseBodyResponse.body()?.string()
                                            if (data != null) {
                                                try {
                                                    getResponse(url, data)
                                                } catch (e: Exception) {
                                                    // plain-text responses are handed over once more; an error is reported if that fails too
                                                    if (url.endsWith(".txt")) { try { getResponse(url, data) } catch (e: Exception) { getError(url, getString(R.string.title_load_data_error), -1) } }
                                                    else { getError(url, getString(R.string.title_load_data_error), -1) }
                                                }
                                            } else {
                                                getError(url, getString(R.string.title_load_data_error), -1)
                                            }
                                        }
                                    } else {
                                        // Non-2xx statuses report the HTTP status message and
                                        // code, for example 404 with its message.
                                        getError(url, responseBodyResponse.message(), responseBodyResponse.code())
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    getError(url, e.message ?: getString(R.string.title_load_data_error), responseBodyResponse.code())
                                }
                            }
                        }

                        override fun onError(e: Throwable) {
                            if (activity != null && isAdded) {
                                // Resets the shared ApiClient.retrofit, then reports with code -1,
                                // using the JNI string as the url.
                                ApiClient.retrofit = null
                                getError(MyAppication.instance?.stringFromJNI()!!, getString(R.string.title_load_data_error), -1)
                            }
                        }

                        override fun onComplete() {

                        }
                    })
            )
        } else {
            if (activity != null && isAdded) {
                // With no connection the call is never subscribed, and the failure is reported
                // with code 404.
                getError(MyAppication.instance?.stringFromJNI()!!, getString(R.string.message_connection_fail), 404)
            }
        }
    }

    /**
     * Both hooks only log by default and are called on the main thread. Subclasses override them
     * to use the body text or the error.
     */
    open fun getResponse(url: String, data: String) {
        Utils.Log("url : $url")
        Utils.Log("data : $data")
    }

    open fun getError(url: String, errorMessage: String, code: Int) {
        Utils.Log("getError code : $code")
        Utils.Log("getError url : $url")
        Utils.Log("getError errorMessage : $errorMessage")
    }

    /**
     * This hook runs before the connectivity check, so a subclass sees it even when the request
     * then fails offline.
     */
    open fun startRequest(url: String) {
    }

    override fun onClick(view: View) {}

    open fun choosePhotoFromGallery() {
        // If WRITE_EXTERNAL_STORAGE is not granted, only the permission request is sent. The
        // picker then opens from onRequestPermissionsResult once the user grants it.
        val permissionCheck = ContextCompat.checkSelfPermission(activity as BaseActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity as BaseActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), Define.REQUEST_PERMISSION_WRITE_STORAGE)
        } else {
            // The chosen content URI comes back in onActivityResult under
            // PICK_IMAGE_FROM_GALLERY_REQUEST_CODE.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, Define.PICK_IMAGE_FROM_GALLERY_REQUEST_CODE)
        }
    }

    /**
     * Holds the camera output target between launch and onActivityResult, also across re-creation.
     */
    private var uri_image: Uri? = null
    open fun choosePhotoFromCamera() {
        val permissionCheck = ContextCompat.checkSelfPermission(activity as BaseActivity, Manifest.permission.CAMERA)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity as BaseActivity, arrayOf(Manifest.permission.CAMERA), Define.REQUEST_PERMISSION_CAMERA)
        } else {
            // An empty builder yields a VM policy with no checks or penalties. It replaces the
            // process-wide policy for the whole app, not just this screen.
            val builder = StrictMode.VmPolicy.Builder()
            StrictMode.setVmPolicy(builder.build())
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // uri_image must be set before launch, because onActivityResult reads the path from it
            // rather than from the returned intent.
            uri_image = BitmapUtils.outputMediaFileUri
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_image)
            // 118 is the literal request code that onActivityResult matches for the camera result.
            startActivityForResult(intent, 118)
        }
    }

    /**
     * Only the first grant result is checked, since each request asks for one permission. A grant
     * re-runs the chooser, which now passes its check; a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == Define.REQUEST_PERMISSION_WRITE_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                choosePhotoFromGallery()
            }
        } else if (requestCode == Define.REQUEST_PERMISSION_CAMERA) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                choosePhotoFromCamera()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This only logs. No other branch handles request code 0.
        if (requestCode == 0) {
            Utils.Log("cancel image")
        }

        if (requestCode == 118 && resultCode == Activity.RESULT_OK) {
            Utils.Log("camera path: " + uri_image?.path)
            // Only the URI's path part is passed on. A null or empty path is ignored without any
            // message.
            if (uri_image != null && !uri_image?.path.isNullOrEmpty()) {
                chooseImagePath(uri_image?.path!!)
            }
        }

        if (requestCode == Define.PICK_IMAGE_FROM_GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val fileUri = data?.data
            // Asks the media provider for the DATA column, the stored file path of the picked
            // image.
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
            // fileUri!! throws if the result intent carries no data.
            val cursor = activity?.contentResolver?.query(fileUri!!, filePathColumn, null, null, null)
            cursor?.moveToFirst()
            // This throws if the query returned null. A missing column gives index -1 and no path.
            val columnIndex = cursor?.getColumnIndex(filePathColumn[0])!!
            val realPath = if (columnIndex >= 0) cursor?.getString(columnIndex) else null
            cursor?.close()

            Utils.Log("gallery path: $realPath")
            // Any path containing ".gif" anywhere is rejected, as is an empty one, and both show a
            // toast instead. For example, /sdcard/a.gif.jpg is rejected too.
            if (!realPath.isNullOrEmpty() && !realPath.contains(".gif")) {
                chooseImagePath(realPath)
            } else {
                (activity as BaseActivity).showToast("Không chọn được ảnh")
            }
        }
    }

    /**
     * Receives the final file path from either the camera or the gallery. The default does
     * nothing, so subclasses override it to use the image.
     */
    open fun chooseImagePath(path: String) {

    }
}
