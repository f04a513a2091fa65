package com.caltatec.orderspeed.common

import android.net.Uri
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object BitmapUtils {
    /**
     * A new file for the camera to write to, as a file:// Uri (its path is used as a file path).
     */
    val outputMediaFileUri: Uri?
        get() {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OrderSpeed")
            if (!dir.exists() && !dir.mkdirs()) {
                return null
            }
            val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(Date()) + ".jpg"
            return Uri.fromFile(File(dir, name))
        }
}
