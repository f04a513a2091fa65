package com.caltatec.orderspeed.common

object Define {
    // Firestore collections
    const val COLLECTION_USER = "Users"
    const val COLLECTION_ORDER_PRODUCT = "OrderProduct"
    const val COLLECTION_USER_OTP = "UserOTP"
    const val COLLECTION_TRANSACTIONS = "Transactions"
    const val COLLECTION_REQUEST_SUPPORT = "RequestSupport"
    const val COLLECTION_SUPPORT = "Support"
    const val COLLECTION_BANK = "Bank"
    const val COLLECTION_DELIVERY = "Delivery"
    const val COLLECTION_ORDER_STATUS = "OrderStatus"
    const val COLLECTION_NEWS = "News"
    const val COLLECTION_PRODUCT_SITE = "ProductSite"
    const val COLLECTION_SETTINGS = "Settings"

    // Field of a user document that holds the Firebase uid
    const val DOCUMENT_USER_UID = "uid"

    // Labels of Product.delivery_status, indexed by its value
    val DELIVERY_STATUS = arrayOf(
        "Chưa mua hàng",
        "Đã mua hàng",
        "Shop đã gửi hàng",
        "Đã về kho Trung Quốc",
        "Đang vận chuyển về Việt Nam",
        "Đã về kho Việt Nam",
        "Đã giao hàng"
    )

    // Titles of the five main tabs, in the order of SectionsPagerAdapter
    val TITLES = arrayOf("Trang chủ", "Quản lý đơn hàng", "Ví", "Thông tin", "Tài khoản")

    // Request codes (distinct from 0, the camera's 118 and the activities' own codes)
    const val REQUEST_PERMISSION_WRITE_STORAGE = 201
    const val REQUEST_PERMISSION_CAMERA = 202
    const val PICK_IMAGE_FROM_GALLERY_REQUEST_CODE = 203
}
