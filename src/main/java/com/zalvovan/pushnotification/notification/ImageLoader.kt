/*
 * Fills a push payload's big-picture and large-icon bitmaps, then signals completion through a
 * listener. Local paths are decoded on the calling thread with power-of-two downsampling. URLs
 * with an http or https scheme instead become Callables, which run together on a shared cached
 * thread pool. The listener fires directly when nothing is remote. Otherwise it fires on a pool
 * thread after the downloads finish or the 20-second limit expires, so callers cannot assume which
 * thread runs it.
 */
package com.zalvovan.pushnotification.notification

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.zalvovan.pushnotification.PushNotificationPayload
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ImageLoader {
    companion object {
        // 이미지 사이즈는 최대 1000 x 400 (px) 입니다.
        private const val IMAGE_SIZE_HEIGHT = 400
        private const val IMAGE_SIZE_WIDTH = 1000
    }

    private val TAG = "ImageController"
    private val imageDownloadThreadPool = Executors.newCachedThreadPool()

    fun setImageBitmapFromPayload(payload: PushNotificationPayload, listener: () -> Unit) {
        val imageDownloadList = mutableListOf<Callable<Any?>>()

        // 원격 URL 이면 해당 URL 에 접근하여 Bitmap 을 다운로드
        if (payload.fileUrl.isNotEmpty()) {
            if (payload.fileUrl.contains("http://", ignoreCase = true)
                || payload.fileUrl.contains("https://", ignoreCase = true)
            ) {
                imageDownloadList.add(Callable {
                    downloadBitmap(payload.fileUrl)?.let { bitmap ->
                        payload.setImageBitmap(bitmap)
                    } ?: kotlin.run {
                        Log.w(TAG, "BigPictureBitmap download is fail : " + payload.fileUrl)
                    }
                })
            }
            // 로컬 파일 경로면 해당 파일을 직접 읽음
            else {
                loadBitmap(payload.fileUrl)?.let {
                    payload.setImageBitmap(it)
                } ?: kotlin.run {
                    Log.w(TAG, "BigPictureBitmap load is fail : " + payload.fileUrl)
                }
            }
        }

        if (payload.largeIconUrl.isNotEmpty()) {
            if (payload.largeIconUrl.contains("http://", ignoreCase = true)
                || payload.largeIconUrl.contains("https://", ignoreCase = true)
            ) {
                imageDownloadList.add(Callable {
                    downloadBitmap(payload.largeIconUrl)?.let { bitmap ->
                        payload.setLargeIconBitmap(bitmap)
                    } ?: kotlin.run {
                        Log.w(TAG, "LargeIconUrl download is fail : " + payload.largeIconUrl)
                    }
                })
            } else {
                loadBitmap(payload.largeIconUrl)?.let {
                    payload.setLargeIconBitmap(it)
                } ?: kotlin.run {
                    Log.w(TAG, "LargeIconUrl load is fail : " + payload.largeIconUrl)
                }
            }
        }

        if (imageDownloadList.isEmpty()) {
            listener()
        } else {
            imageDownloadThreadPool.execute {
                // invokeAll blocks, which is why it runs on a pool thread rather than the
                // caller's. Tasks still running after 20 seconds are cancelled and no results are
                // inspected, so the listener runs whether or not the bitmaps were set.
                imageDownloadThreadPool.invokeAll(imageDownloadList, 20000, TimeUnit.MILLISECONDS)
                listener()
            }
        }
    }

    private fun downloadBitmap(imageUrl: String): Bitmap? {
        Log.d(TAG, "downloadBitmap: $imageUrl")

        try {
            val conn: URLConnection = URL(imageUrl).openConnection()
            conn.doInput = true
            // Connecting and reading may each take up to 15 seconds, so a single download can
            // exceed the 20-second batch limit, after which it is no longer waited for.
            conn.readTimeout = 15000
            conn.connectTimeout = 15000
            conn.connect()

            // decodeStream returns null on undecodable data, which the caller logs as a failed
            // download. The stream is closed either way.
            return conn.getInputStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            // An IOException, including a malformed URL, is printed and becomes a null result,
            // which the Callable logs as a failed download.
            e.printStackTrace()
        }
        return null
    }

    private fun loadBitmap(imagePath: String): Bitmap? {
        Log.d(TAG, "loadBitmap: $imagePath")

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // This pass only fills outWidth and outHeight. For an unreadable path they are -1, which
        // gives a sample size of 1 and a null bitmap from the second decode.
        BitmapFactory.decodeFile(imagePath, options)

        options.inSampleSize = calculateInSampleSize(options)

        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(imagePath, options)
    }

    /**
     * Example: a 4000 x 1600 image halves to 2000 x 800. The loop doubles 1 to 2 and 2 to 4, then
     * stops because 800 / 4 is below 400, so the image decodes at 1000 x 400. A 1200 x 300 image
     * exceeds the width, but its half width of 600 is already below 1000, so it stays at 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options) : Int {
        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        if (height > IMAGE_SIZE_HEIGHT || width > IMAGE_SIZE_WIDTH) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // half height and half width at least the requested height and width.
            while (halfHeight / inSampleSize >= IMAGE_SIZE_HEIGHT && halfWidth / inSampleSize >= IMAGE_SIZE_WIDTH) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }
}
