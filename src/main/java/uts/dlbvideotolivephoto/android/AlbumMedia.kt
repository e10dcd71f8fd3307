/*
 * Lists, checks and reads videos in the device's MediaStore for a MediaJob, reporting results as
 * JSON or files. Each public entry point runs inside withCancellation, which puts a
 * CancellationSignal on the job for the call's duration and clears it afterwards. Every call first
 * checks read permission, whose result also marks whether access is limited to user-selected
 * items. Thumbnail and import resolve the job's assetId through authorizedUri, which confirms the
 * row is still visible. Listing pages through rows with AlbumPageWindow and filters them with
 * AlbumMetadata.
 */
package uts.dlbvideotolivephoto.android

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size

import java.io.File
import java.io.IOException

import kotlin.math.max
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

object AlbumMedia {
  private val collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
  private val projection = arrayOf(
    MediaStore.Video.VideoColumns._ID,
    MediaStore.Video.VideoColumns.DURATION,
    MediaStore.Video.VideoColumns.WIDTH,
    MediaStore.Video.VideoColumns.HEIGHT,
  )
  private val order = "${MediaStore.Video.VideoColumns.DATE_ADDED} DESC, ${MediaStore.Video.VideoColumns._ID} DESC"

  /**
   * Returns true when only partial access is granted (user-selected media on API 34+), false for
   * full access, and throws PERMISSION_DENIED otherwise.
   */
  fun checkReadPermission(context: Context): Boolean {
    if (Build.VERSION.SDK_INT >= 33) {
      if (context.checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
        return false
      }
      if (Build.VERSION.SDK_INT >= 34 && context.checkSelfPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED") == PackageManager.PERMISSION_GRANTED) {
        return true
      }
      throw MediaFailure("PERMISSION_DENIED", "读取相册视频需要权限，请允许访问后重试")
    }
    if (context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      return false
    }
    throw MediaFailure("PERMISSION_DENIED", "读取相册视频需要权限，请允许访问后重试")
  }

  /**
   * The signal is placed on the job only while the action runs; the finally block clears it even
   * when the action throws.
   */
  private fun <T> withCancellation(job: MediaJob, action: (CancellationSignal) -> T): T {
    val cancellation = CancellationSignal()
    job.albumCancellation = cancellation
    try {
      job.checkCancelled()
      return action(cancellation)
    } finally {
      job.albumCancellation = null
    }
  }

  fun list(job: MediaJob): JSONObject {
    return withCancellation(job) { cancellation ->
      val limited = checkReadPermission(job.context)
      val resolver = job.context.contentResolver
      val request = job.request
      val cursor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val args = Bundle()
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, AlbumMetadata.selection)
        args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, order)
        args.putInt(ContentResolver.QUERY_ARG_OFFSET, request.offset)
        // One extra row beyond the limit tells whether another page exists.
        args.putInt(ContentResolver.QUERY_ARG_LIMIT, request.limit + 1)
        resolver.query(collection, projection, args, cancellation)
      } else {
        // Legacy storage has no offset primitive; the offset is applied on the cursor below.
        resolver.query(collection, projection, AlbumMetadata.selection, null, order, cancellation)
      }
      val items = JSONArray()
      // The window counts scanned rows, not returned items, so nextOffset advances past rows later
      // skipped as invalid.
      val window = AlbumPageWindow(request.offset, request.limit)
      val source = cursor ?: throw MediaFailure("READ_FAILED", "无法读取相册视频，请重试")
      source.use {
        // Before Android 11 the query cannot skip rows, so position the cursor
        // at the offset here. If that fails, return an empty terminal page.
        val needsLegacyOffset = Build.VERSION.SDK_INT < Build.VERSION_CODES.R && request.offset > 0
        // moveToPosition(offset - 1) leaves the cursor so that the next moveToNext lands on row
        // offset; if the offset is past the end, positioning fails and the page is empty with
        // hasMore false and nextOffset equal to the request offset.
        val positioned = !needsLegacyOffset || it.moveToPosition(request.offset - 1)
        while (positioned && it.moveToNext()) {
          job.checkCancelled()
          // Example: offset 20, limit 10, with 11 rows returned; rows 1–10 are consumed, the 11th
          // sets hasMore and stops the loop, and nextOffset becomes 30.
          if (!window.consume()) {
            break
          }
          val id = it.getLong(it.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID))
          val durationMs = value(it, MediaStore.Video.VideoColumns.DURATION)
          val width = value(it, MediaStore.Video.VideoColumns.WIDTH)
          val height = value(it, MediaStore.Video.VideoColumns.HEIGHT)
          // Re-checks the same rules as the SQL selection, because value() maps NULL and negative
          // columns to 0.
          if (!AlbumMetadata.valid(id, durationMs, width, height)) {
            continue
          }
          items.put(
            JSONObject()
              .put("assetId", ContentUris.withAppendedId(collection, id).toString())
              .put("durationMs", durationMs)
              .put("width", width)
              .put("height", height)
          )
        }
      }
      job.checkCancelled()
      JSONObject()
        .put("items", items)
        .put("nextOffset", window.getNextOffset())
        .put("hasMore", window.hasMore)
        .put("limited", limited)
    }
  }

  /**
   * NULL reads as 0, and values are clamped to 0..2^53−1, the largest integer a JSON double holds
   * exactly.
   */
  private fun value(cursor: Cursor, column: String): Long {
    val index = cursor.getColumnIndexOrThrow(column)
    if (cursor.isNull(index)) {
      return 0
    }
    return cursor.getLong(index).coerceIn(0, 9_007_199_254_740_991L)
  }

  private fun authorizedUri(job: MediaJob, cancellation: CancellationSignal): Uri {
    val limited = checkReadPermission(job.context)
    val uri = ContentUris.withAppendedId(collection, AlbumAssetId.parse(job.request.assetId))
    job.checkCancelled()
    // A null cursor counts as a missing row.
    val exists = job.context.contentResolver.query(
      uri,
      arrayOf(MediaStore.Video.VideoColumns._ID),
      null,
      null,
      null,
      cancellation
    )?.use { it.moveToFirst() } ?: false
    if (!exists) {
      throw MediaFailure(
        if (limited) "PERMISSION_DENIED" else "READ_FAILED",
        "视频已删除或未获授权，请重新选择"
      )
    }
    job.checkCancelled()
    return uri
  }

  fun thumbnail(job: MediaJob): JSONObject {
    return withCancellation(job) { cancellation ->
      var bitmap: Bitmap? = null
      try {
        val uri = authorizedUri(job, cancellation)
        val output = File(job.root, "album-thumb.jpg")
        val loaded = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          job.context.contentResolver.loadThumbnail(uri, Size(240, 240), cancellation)
        } else {
          @Suppress("DEPRECATION")
          MediaStore.Video.Thumbnails.getThumbnail(
            job.context.contentResolver,
            ContentUris.parseId(uri),
            MediaStore.Video.Thumbnails.MINI_KIND,
            BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.RGB_565 }
          )
        }
        bitmap = loaded
        job.checkCancelled()
        if (loaded == null) {
          throw MediaFailure("READ_FAILED", "无法读取视频缩略图")
        }
        if (loaded.width <= 0 || loaded.height <= 0) {
          throw MediaFailure("READ_FAILED", "视频缩略图无效")
        }
        // Scales the longer side to 240 px, keeping the aspect ratio: 320×180 gives ratio 0.75 and
        // 240×135. Smaller sources are scaled up.
        val ratio = 240.0 / max(loaded.width, loaded.height)
        val scaled = Bitmap.createScaledBitmap(
          loaded,
          max(1, (loaded.width * ratio).roundToInt()),
          max(1, (loaded.height * ratio).roundToInt()),
          true
        )
        // createScaledBitmap can return the same instance, so the source is recycled only when a
        // new bitmap was made.
        if (scaled !== loaded) {
          loaded.recycle()
        }
        bitmap = scaled
        output.outputStream().use {
          if (!scaled.compress(Bitmap.CompressFormat.JPEG, 85, it)) {
            throw IOException("无法生成缩略图")
          }
          // Flushes the JPEG to storage before the length check below.
          it.fd.sync()
        }
        job.checkCancelled()
        // A file under 4 bytes cannot hold a JPEG, so it is treated as a failed write.
        if (output.length() < 4) {
          throw IOException("视频缩略图为空")
        }
        JSONObject().put("framePath", output.absolutePath)
      } finally {
        bitmap?.recycle()
      }
    }
  }

  fun importSource(job: MediaJob): File {
    return withCancellation(job) { cancellation ->
      val uri = authorizedUri(job, cancellation)
      // The copy gets the job but not the signal; cancellation is checked again once the copy
      // returns.
      val source = MediaFiles.copySource(job, uri.toString())
      job.checkCancelled()
      source
    }
  }
}
