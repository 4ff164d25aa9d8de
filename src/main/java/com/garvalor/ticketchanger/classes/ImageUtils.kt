package com.garvalor.ticketchanger.classes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

class ImageUtils {

    companion object {

        private const val MAX_SIDE = 1024

        /**
         * Decodes the picture at imagePath, scales it down to at most MAX_SIDE pixels on its longer
         * side, writes it as a JPEG into the app's files and returns that file's path. size names
         * the file, e.g. "full".
         */
        fun compressImage(context: Context, imagePath: String, size: String): String {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imagePath, bounds)
            val options = BitmapFactory.Options()
            options.inSampleSize = 1
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2
            }
            var bitmap = BitmapFactory.decodeFile(imagePath, options)
            val longerSide = Math.max(bitmap.width, bitmap.height)
            if (longerSide > MAX_SIDE) {
                val scale = MAX_SIDE.toFloat() / longerSide
                bitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
            }
            val file = File(context.filesDir, "IMG_${System.currentTimeMillis()}_$size.jpg")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            return file.path
        }
    }
}
