/*
 * Shows and edits the signed-in user's account profile, held in the shared
 * MyAppication.instance.user, and writes changes to Firestore and the avatar image to Firebase
 * Storage. initUI runs once the view exists: it fills the fields, decides which parts of the
 * screen apply to this login type, and wires every click handler. The Facebook-linked check
 * decides whether changing the email needs a code: one is requested through ApiClient, then
 * checked against a Firestore document by checkOTP before capNhatTaiKhoan saves. capNhatTaiKhoan
 * edits a copy of the user and swaps it into the shared instance only after the write succeeds. A
 * ChangeUserEventsBus subscription refills the address fields whenever another screen changes the
 * user.
 */
package com.caltatec.orderspeed.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.BaseFragment
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChonTinhThanhActivity
import com.caltatec.orderspeed.activity.LoginActivity
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.ChangeUserEventsBus
import com.caltatec.orderspeed.custom.MFDialogFragment
import com.caltatec.orderspeed.custom.PickImageDialogFragment
import com.caltatec.orderspeed.model.City
import com.caltatec.orderspeed.model.OTP
import com.caltatec.orderspeed.model.User
import com.caltatec.orderspeed.network.ApiClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Built through the companion newInstance with no arguments; everything it shows is read from the
 * shared MyAppication.instance.user rather than from fragment arguments.
 */
class TaiKhoanFragment : BaseFragment() {
    private var rootView: View? = null
    /**
     * True when any of the current Firebase user's providers is Facebook; the update handler then
     * requires a verification code before it saves a changed email.
     */
    var isFacebookAccount = false
    /**
     * Points at Avatar/<uid>.jpg. initUI sets it before it reads the avatar, and chooseImagePath
     * uploads to the same reference, so an upload only happens after initUI has run.
     */
    var mStorageRef: StorageReference? = null
    /**
     * The city chosen for this form, either matched by name from listCities or returned by the
     * city picker. The district picker reads its dictricts list and does nothing while it is null.
     */
    var city: City? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        rootView = inflater.inflate(R.layout.fragment_taikhoan, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUI goes through requireView() throughout, so it can only run from this point, once
        // the view exists.
        initUI()
    }

    private fun initUI() {
        requireView().findViewById<RelativeLayout?>(R.id.layoutTop).background =
            AppCompatResources.getDrawable((activity as BaseActivity), R.drawable.bg_top_taikhoan)
        requireView().findViewById<TextView?>(R.id.tvUpdate).background =
            AppCompatResources.getDrawable(
                (activity as BaseActivity),
                R.drawable.ic_dang_ky
            )

        requireView().findViewById<SwipeRefreshLayout?>(R.id.mSwipeRefreshLayout)
            .setEnabled(false);

        // The password-change row is shown only when one of the user's linked providers is
        // email/password. A user with no current Firebase login gets an empty scan and the row is
        // hidden.
        val mUser = (activity as BaseActivity).auth?.currentUser
        var check = false
        mUser?.providerData?.forEach {
            if (it.providerId == EmailAuthProvider.PROVIDER_ID) {
                // This user account connected with Email
                check = true
            }
        }
        if (check) {
            requireView().findViewById<RelativeLayout?>(R.id.layoutChangePass).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout?>(R.id.layoutChangePass).visibility =
                View.GONE
        }
        // check user with facebook
        check = false;
        (activity as BaseActivity).auth?.currentUser?.providerData?.forEach {
            // A second scan of the same provider list, this time for Facebook, after check has
            // been reset to false.
            if (it.providerId == FacebookAuthProvider.PROVIDER_ID) {
                // This user account connected with facebook.
                check = true
            }
        }
        // For Facebook accounts the email branch below is skipped entirely, so the email field
        // stays editable. For other accounts with a stored email, the field is made non-focusable.
        if (check) {
            isFacebookAccount = true
        } else if (!MyAppication.instance?.user?.email.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.edEmail).isFocusable = false
            // Only when the stored email is exactly the literal "Android" is a real address looked
            // up from the Firebase providers, then written back to Firestore and into the shared
            // user.
            if (MyAppication.instance?.user?.email.toString().equals("Android")) {
                if (activity != null && activity?.isDestroyed == false) {
                    val mUser = (activity as BaseActivity).auth?.currentUser
                    var email = ""
                    // Every provider is scanned and each non-empty email overwrites the last one,
                    // so the last provider in the list that has an email wins. If none has one,
                    // email stays "" and that empty value is what gets saved.
                    if (!mUser?.providerData.isNullOrEmpty() && mUser != null) {
                        for (profile in mUser.providerData) {
                            if (!profile.email.isNullOrEmpty()) email = profile.email!!
                        }
                    }
                    // Fire-and-forget: there is no listener, so a failed write leaves Firestore
                    // unchanged while the local user still takes the new email on the next lines.
                    MyAppication.instance?.db?.collection(Define.COLLECTION_USER)
                        ?.document(MyAppication.instance?.user?.uid!!)
                        ?.update("email", email)

                    Utils.Log("email empty: $email");
                    requireView().findViewById<EditText>(R.id.edEmail).setText(email)
                    MyAppication.instance?.user?.email = email
                }
            }
        }
        mStorageRef =
            FirebaseStorage.getInstance().reference.child("Avatar/${MyAppication.instance?.user?.uid}.jpg")
        // A missing avatar, or one that does not start with "http", is taken to be the Storage
        // file. For example, after chooseImagePath stores "Avatar/<uid>.jpg", the next visit takes
        // this branch and downloads the bytes instead of loading a URL.
        if (MyAppication.instance?.user?.avatar.isNullOrEmpty() ||
            MyAppication.instance?.user?.avatar?.startsWith("http") == false
        ) {
            // Long.MAX_VALUE sets no size limit on the download, and the whole image is held in
            // memory as one byte array. Without a success callback nothing is drawn and the avatar
            // view keeps its layout image.
            mStorageRef?.getBytes(Long.MAX_VALUE)?.addOnSuccessListener {
                // The download finishes asynchronously, so it returns early when the activity is
                // gone or destroyed, before it touches Glide or the view.
                if (activity == null || activity?.isDestroyed ?: true) return@addOnSuccessListener;
                val bm = BitmapFactory.decodeByteArray(it, 0, it.size)
                Glide.with((activity as BaseActivity)).load(bm)
                    .into(requireView().findViewById<RoundedImageView?>(R.id.imvAvatar))
            }
        } else {
            // An http avatar is loaded by Glide straight from the URL. The activity check guards
            // Glide.with, which is not called for a destroyed activity here.
            if (activity != null && activity?.isDestroyed == false) {
                Glide.with((activity as BaseActivity))
                    .load(MyAppication.instance?.user?.avatar)
                    .into(requireView().findViewById<RoundedImageView?>(R.id.imvAvatar))
            }
        }

        // Each field below is filled only when its stored value is non-empty, so empty or null
        // values leave whatever text the layout already has.
        if (!MyAppication.instance?.user?.code.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.edMaKH)
                .setText("Mã KH: ${MyAppication.instance?.user?.code}")
        }

        if (!MyAppication.instance?.user?.user_name.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.edHoTen)
                .setText(MyAppication.instance?.user?.user_name)
        }

        if (!MyAppication.instance?.user?.phone.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.edPhone)
                .setText(MyAppication.instance?.user?.phone)
        }

        if (!MyAppication.instance?.user?.email.isNullOrEmpty()) {
            requireView().findViewById<EditText?>(R.id.edEmail)
                .setText(MyAppication.instance?.user?.email)
        }
        if (!MyAppication.instance?.user?.city_name.isNullOrEmpty()) {
            requireView().findViewById<EditText?>(R.id.edCity)
                .setText(MyAppication.instance?.user?.city_name)
            // Matches on the exact stored city name. When nothing in listCities matches, or that
            // list is null, city stays null and the district picker stays inert until a city is
            // picked.
            city = MyAppication.instance?.listCities?.firstOrNull {
                it.name == MyAppication.instance?.user?.city_name
            }
        }
        if (!MyAppication.instance?.user?.district_name.isNullOrEmpty()) {
            requireView().findViewById<EditText?>(R.id.edDistrict)
                .setText(MyAppication.instance?.user?.district_name)
        }

        if (!MyAppication.instance?.user?.receiver_name.isNullOrEmpty()) {
            requireView().findViewById<EditText?>(R.id.edReceiveName)
                .setText(MyAppication.instance?.user?.receiver_name)
        }
        if (!MyAppication.instance?.user?.receiver_phone.isNullOrEmpty()) {
            requireView().findViewById<EditText?>(R.id.edReceivePhone)
                .setText(MyAppication.instance?.user?.receiver_phone)
        }
        if (!MyAppication.instance?.user?.address.isNullOrEmpty()) {
            requireView().findViewById<EditText?>(R.id.edReceiveAddress)
                .setText(MyAppication.instance?.user?.address)
        }

        requireView().findViewById<EditText>(R.id.edCity).setOnClickListener {
            val intent = Intent(activity, ChonTinhThanhActivity::class.java)
            // The picked city comes back through onActivityResult under this request code.
            startActivityForResult(intent, ChonTinhThanhActivity.CHON_TINH_THANH_REQUEST_CODE);
        }

        requireView().findViewById<EditText>(R.id.edDistrict).setOnClickListener {
            // With no city, or a city with no districts, the tap is ignored.
            if (city == null || city?.dictricts.isNullOrEmpty()) return@setOnClickListener
            val builder = AlertDialog.Builder((activity as BaseActivity), R.style.AlertDialogTheme)
            val items: Array<String>? = city?.dictricts?.toTypedArray()
            // The -1 starts the list with nothing selected. Tapping entry i closes the dialog and
            // writes dictricts[i] into the field, for example index 2 writes the third district
            // name.
            builder.setSingleChoiceItems(items, -1) { dialog, i ->
                dialog.dismiss()
                requireView().findViewById<EditText?>(R.id.edDistrict)
                    .setText(city?.dictricts?.get(i))
            }
                .setNegativeButton("Đóng", null)
                .setTitle("Chọn quận huyện").show()
        }
        requireView().findViewById<TextView?>(R.id.tvUpdate).setOnClickListener {
            // Checks run in a fixed order and each failure stops the tap: network, then a
            // non-blank name, then a non-blank valid email, then the Facebook email-change code.
            // Only after all of them pass does the handler save.
            if (!Utils.checkNetworkConnection(activity as BaseActivity)) {
                val updateDialogFragment = MFDialogFragment.newInstance(
                    "",
                    getString(R.string.message_connection_fail),
                    "",
                    getString(R.string.title_close)
                )
                fragmentManager?.let { updateDialogFragment.show(it, "dialog") }
                return@setOnClickListener
            }
            if (requireView().findViewById<EditText>(R.id.edHoTen).text.toString().trim().isEmpty()) {
                requireView().findViewById<EditText?>(R.id.edHoTen).error =
                    "Vui lòng nhập đầy đủ họ tên"
                return@setOnClickListener
            }// validate email
            else if (requireView().findViewById<EditText>(R.id.edEmail).text.toString().trim()
                    .isEmpty() || !Utils.isValidEmail(
                    requireView().findViewById<EditText>(R.id.edEmail).text.toString().trim()
                )
            ) {
                // The name passed its check, so its earlier error is cleared before the email
                // error is shown.
                requireView().findViewById<EditText?>(R.id.edHoTen).error = null
                requireView().findViewById<EditText?>(R.id.edEmail).error =
                    "Vui lòng nhập đúng email"
                return@setOnClickListener
            }
            // The code gate applies only to Facebook accounts whose trimmed typed email differs
            // from the stored one. Other accounts save a changed email directly.
            if (isFacebookAccount && requireView().findViewById<EditText>(R.id.edEmail).text.toString()
                    .trim() != MyAppication.instance?.user?.email
            ) {
                // The first press only reveals the code field and explains it, then stops. Presses
                // after that, with the field visible, validate the code.
                if (requireView().findViewById<RelativeLayout>(R.id.layoutMaXacThuc).visibility == View.GONE) {
                    requireView().findViewById<RelativeLayout>(R.id.layoutMaXacThuc).visibility =
                        View.VISIBLE
                    val updateDialogFragment = MFDialogFragment.newInstance(
                        "",
                        "Bạn cần nhập mã xác thực để thay đổi email của mình",
                        getString(R.string.title_close),
                        ""
                    )
                    updateDialogFragment.show(fragmentManager!!, "dialog")
                    return@setOnClickListener
                } else {
                    // The code must be exactly 6 characters after trimming. checkOTP then calls
                    // capNhatTaiKhoan itself if the code matches, which is why this path returns
                    // without saving.
                    if (requireView().findViewById<EditText>(R.id.edMaXacThuc).text.toString().trim().length != 6) {
                        requireView().findViewById<EditText?>(R.id.edMaXacThuc).error =
                            "Vui lòng nhập đúng mã xác thực gồm 6 ký tự"
                        return@setOnClickListener
                    } else {
                        requireView().findViewById<EditText>(R.id.edMaXacThuc).error = null
                        checkOTP(requireView().findViewById<EditText>(R.id.edMaXacThuc).text.toString().trim())
                    }
                    return@setOnClickListener
                }
            }
            requireView().findViewById<EditText?>(R.id.edHoTen).error = null
            requireView().findViewById<EditText?>(R.id.edEmail).error = null
            // Errors are cleared only here, after every check has passed, just before the save.
            capNhatTaiKhoan()
        }
        requireView().findViewById<RoundedImageView>(R.id.imvAvatar).setOnClickListener {
            val dialogFragment = PickImageDialogFragment.newInstance()
            dialogFragment.setPickImageListener(object : PickImageDialogFragment.PickImageListener {
                override fun chooseCamera() {
                    choosePhotoFromCamera()
                }

                override fun chooGallery() {
                    choosePhotoFromGallery()
                }
            })
            fragmentManager?.let { dialogFragment.show(it, "pick") }
        }

        // dang xuat
        requireView().findViewById<EditText>(R.id.edDangXuat).setOnClickListener {
            // The shared user is cleared before sign-out and navigation, so nothing that runs
            // later still sees the old profile. Finishing the activity keeps this screen out of
            // the back stack after login opens.
            MyAppication.instance?.user = null
            (activity as BaseActivity).auth?.signOut()
            val intent = Intent(activity, LoginActivity::class.java)
            startActivity(intent)
            activity?.finish()
        }
        requireView().findViewById<TextView>(R.id.tvLayMaXacThuc).setOnClickListener {
            (activity as BaseActivity).hideVK()
            // The code request needs a stored email. The email sent to the API is the one already
            // saved on the user, not the text typed in the field, so a new address must be saved
            // first.
            if (MyAppication.instance?.user?.email.isNullOrEmpty()) {
                val updateDialogFragment = MFDialogFragment.newInstance(
                    "",
                    "Cập nhật email để thực hiện chức năng này",
                    "Cập nhật",
                    getString(R.string.title_close)
                )
                updateDialogFragment.show(fragmentManager!!, "dialog")
            } else {
                // The spinner and the result of this request are handled by the startRequest,
                // getResponse and getError overrides below.
                makeApiRequest(
                    ApiClient.getApiService(activity as BaseActivity).getOtp(
                        MyAppication.instance?.user?.email!!,
                        MyAppication.instance?.user?.uid!!
                    ),
                    true
                )
            }
        }

        // lang nghe thay doi thong tin user; the subscription ends with the activity, as
        // BaseFragment's do
        (activity as BaseActivity).mCompositeDisposable?.add(ChangeUserEventsBus.instance.changeUserObservable
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { t -> doOnNext(t) },
                { _ -> doOnNext(null) }))

    }

    /**
     * Saves the whole form. Gson parses the string that User.toString() returns into a new User,
     * so the edits land on a separate object and the shared user changes only in the success
     * callback.
     */
    private fun capNhatTaiKhoan() {
        val gSon = Gson()
        val user = gSon.fromJson<User>(
            MyAppication.instance?.user?.toString(),
            User::class.java
        )
        user.user_name = requireView().findViewById<EditText>(R.id.edHoTen).text.toString().trim()
        user.phone = requireView().findViewById<EditText>(R.id.edPhone).text.toString().trim()
        user.email = requireView().findViewById<EditText>(R.id.edEmail).text.toString().trim()
        // Strips that literal text when the field still holds it, so an untouched city or district
        // field is saved as an empty string. Any other value is kept as typed.
        user.city_name =
            requireView().findViewById<EditText?>(R.id.edCity).text.toString().trim()
                .replace("Chọn thành phố", "")
        user.district_name =
            requireView().findViewById<EditText?>(R.id.edDistrict).text.toString().trim()
                .replace("Chọn quận huyện", "")
        user.receiver_name =
            requireView().findViewById<EditText?>(R.id.edReceiveName).text.toString().trim()
        user.receiver_phone =
            requireView().findViewById<EditText?>(R.id.edReceivePhone).text.toString().trim()
        user.address =
            requireView().findViewById<EditText?>(R.id.edReceiveAddress).text.toString().trim()
        requireView().findViewById<SwipeRefreshLayout?>(R.id.mSwipeRefreshLayout).setRefreshing(true)
        // set() replaces the whole document with this user object, so Firestore ends up holding
        // exactly the copied user with the form values applied.
        MyAppication.instance?.db?.collection(Define.COLLECTION_USER)
            ?.document(MyAppication.instance?.user?.uid!!)
            ?.set(user)
            // The answer can come after the user left the app (its state saved) or closed the
            // screen (the fragment detached, with no manager, activity or view).
            ?.addOnSuccessListener {
                if (isAdded) {
                    val updateDialogFragment = MFDialogFragment.newInstance(
                        "",
                        "Cập nhật tài khoản thành công",
                        "",
                        getString(R.string.title_close)
                    )
                    // show() throws once the state is saved; added this way it shows on return.
                    parentFragmentManager.beginTransaction().add(updateDialogFragment, "dialog").commitAllowingStateLoss()
                }
                // Runs even when the fragment is detached, so the shared user matches what was
                // written whether or not a dialog could be shown.
                MyAppication.instance?.user = user
                view?.findViewById<SwipeRefreshLayout?>(R.id.mSwipeRefreshLayout)
                    ?.setRefreshing(false)
            }?.addOnFailureListener {
                (activity as BaseActivity?)?.showToast("Cập nhật tài khoản thất bại")
                view?.findViewById<SwipeRefreshLayout?>(R.id.mSwipeRefreshLayout)
                    ?.setRefreshing(false)
            }
    }

    /**
     * Ignores its argument and rereads the shared user, so the bus error path, which passes null,
     * refreshes the same way. Only city, district and receiver fields are refilled, and empty
     * values leave the fields as they are.
     */
    private fun doOnNext(t: User?) {
        if (!MyAppication.instance?.user?.city_name.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.edCity)
                ?.setText(MyAppication.instance?.user?.city_name)
            city = MyAppication.instance?.listCities?.firstOrNull {
                it.name == MyAppication.instance?.user?.city_name
            }
        }
        if (!MyAppication.instance?.user?.district_name.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.edDistrict)
                ?.setText(MyAppication.instance?.user?.district_name)
        }
        if (!MyAppication.instance?.user?.receiver_name.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.edReceiveName)
                ?.setText(MyAppication.instance?.user?.receiver_name)
        }
        if (!MyAppication.instance?.user?.receiver_phone.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.edReceivePhone)
                ?.setText(MyAppication.instance?.user?.receiver_phone)
        }
        if (!MyAppication.instance?.user?.address.isNullOrEmpty()) {
            requireView().findViewById<EditText>(R.id.edReceiveAddress)
                ?.setText(MyAppication.instance?.user?.address)
        }
    }

    override fun chooseImagePath(path: String) {
        super.chooseImagePath(path)
        // FileInputStream throws from its constructor if the path cannot be opened, before any
        // upload starts. The stream is closed in the completion listener, which runs on success
        // and on failure.
        val file = File(path)
        val stream = FileInputStream(file)
        val uploadTask = mStorageRef?.putStream(stream)
        // Uploads over the fixed Avatar/<uid>.jpg object, so a new avatar replaces the old file
        // rather than adding another.
        uploadTask?.addOnCompleteListener { stream.close() }?.addOnFailureListener {
            (activity as BaseActivity?)?.showToast("Lỗi up ảnh")
        }?.addOnSuccessListener { taskSnapshot ->
            // The upload can end after the user closed the screen; the avatar is saved all the same.
            if (isAdded) {
                (activity as BaseActivity).showToast("Đổi avatar thành công")
                Glide.with(this).load(file)
                    .into(requireView().findViewById<RoundedImageView?>(R.id.imvAvatar))
            }
            // Saves the Storage path instead of a URL. Because it does not start with "http",
            // initUI later fetches the image bytes from Storage.
            MyAppication.instance?.db?.collection(Define.COLLECTION_USER)
                ?.document(MyAppication.instance?.user?.uid!!)
                ?.update("avatar", "Avatar/${MyAppication.instance?.user?.uid}.jpg")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ChonTinhThanhActivity.CHON_TINH_THANH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker returns the city as JSON under the "data" extra. A cancelled result
                // or an empty extra leaves city and the field unchanged.
                if (!data?.getStringExtra("data").isNullOrEmpty()) {
                    city =
                        Gson().fromJson(data?.getStringExtra("data"), City::class.java)
                    requireView().findViewById<EditText>(R.id.edCity).setText(city?.name)
                }
            }
        }
    }

    /**
     * Reads the code document stored under the user's uid and compares it with the typed code. On
     * a match still inside the time window it saves through capNhatTaiKhoan; otherwise it shows
     * the reason.
     */
    fun checkOTP(maXacThuc: String) {
        requireView().findViewById<SwipeRefreshLayout?>(R.id.mSwipeRefreshLayout).setRefreshing(true)
        MyAppication.instance?.db?.collection(Define.COLLECTION_USER_OTP)
            ?.document(MyAppication.instance?.user?.uid!!)
            ?.get()?.addOnCompleteListener(OnCompleteListener<DocumentSnapshot?> { task ->
                // Nothing to show once the user closed the screen before the answer.
                if (!isAdded) return@OnCompleteListener
                requireView().findViewById<SwipeRefreshLayout?>(R.id.mSwipeRefreshLayout)
                    .setRefreshing(false)
                // A missing document, or a failed read, ends in the same load-error toast.
                if (task.isSuccessful() && task.getResult() != null && task.getResult()
                        ?.getData() != null
                ) {
                    val currentOTP = task.getResult()?.toObject(OTP::class.java)
                    val calendar = Calendar.getInstance()
                    // created_at must match this exact pattern. The code then stays valid for 2
                    // minutes from it: one created at 10:00:00 is accepted while the current time
                    // is before 10:02:00.
                    calendar.time =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(currentOTP?.created_at)
                    // ma xac thuc co hieu luc 2 phut
                    calendar.add(Calendar.MINUTE, 2)
                    // The stored token must equal the typed code exactly. The time is checked only
                    // after the token matches, so a wrong code is reported as wrong even when it
                    // has also expired.
                    if (currentOTP?.token == maXacThuc) {
                        val now: Calendar = Calendar.getInstance()
                        if (now.before(calendar)) {
                            capNhatTaiKhoan()
                        } else {
                            val updateDialogFragment = MFDialogFragment.newInstance(
                                "",
                                "Mã xác thực hết hạn, lấy mã xác thực mới và thử lại",
                                "",
                                getString(R.string.title_close)
                            )
                            updateDialogFragment.show(fragmentManager!!, "dialog")
                        }
                    } else {
                        val updateDialogFragment = MFDialogFragment.newInstance(
                            "",
                            "Sai mã xác thực, vui lòng kiểm tra và thử lại",
                            "",
                            getString(R.string.title_close)
                        )
                        updateDialogFragment.show(fragmentManager!!, "dialog")
                    }
                } else {
                    (activity as BaseActivity).showToast(getString(R.string.title_load_data_error))
                }
            })?.addOnFailureListener(OnFailureListener {
                if (!isAdded) return@OnFailureListener
                requireView().findViewById<SwipeRefreshLayout?>(R.id.mSwipeRefreshLayout)
                    .setRefreshing(false)
                (activity as BaseActivity).showToast(getString(R.string.title_load_data_error))
            })
    }

    override fun startRequest(url: String) {
        super.startRequest(url)
        // Starts the same spinner the Firestore operations use. Each result path below stops it.
        requireView().findViewById<SwipeRefreshLayout?>(R.id.mSwipeRefreshLayout).setRefreshing(true)
    }

    override fun getResponse(url: String, data: String) {
        super.getResponse(url, data)
        requireView().findViewById<SwipeRefreshLayout?>(R.id.mSwipeRefreshLayout)
            .setRefreshing(false)
        // Does not look at url: every successful response it receives shows the same dialog
        // telling the user the code was sent by email.
        val updateDialogFragment = MFDialogFragment.newInstance(
            "",
            "Gửi OTP thành công, vui lòng kiểm tra email của bạn",
            "",
            getString(R.string.title_close)
        )
        updateDialogFragment.show(fragmentManager!!, "dialog")
    }

    override fun getError(url: String, errorMessage: String, code: Int) {
        super.getError(url, errorMessage, code)
        // Stops the spinner and shows the server's error message as given.
        requireView().findViewById<SwipeRefreshLayout?>(R.id.mSwipeRefreshLayout)
            .setRefreshing(false)
        (activity as BaseActivity).showToast(errorMessage)
    }

    companion object {
        /**
         * Creates the fragment with no arguments; the fragment reads all of its data from the
         * shared app instance.
         */
        fun newInstance(): TaiKhoanFragment {
            return TaiKhoanFragment()
        }
    }
}
