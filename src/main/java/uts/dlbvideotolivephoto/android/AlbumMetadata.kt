package uts.dlbvideotolivephoto.android

import android.provider.MediaStore

/**
 * Keeps a SQL filter and a row check with the same rules: id, duration, width and height must all
 * be positive.
 */
object AlbumMetadata {
  val selection =
    "${MediaStore.Video.VideoColumns._ID} > 0 AND " +
    "${MediaStore.Video.VideoColumns.DURATION} > 0 AND " +
    "${MediaStore.Video.VideoColumns.WIDTH} > 0 AND " +
    "${MediaStore.Video.VideoColumns.HEIGHT} > 0"

  fun valid(id: Long, durationMs: Long, width: Long, height: Long): Boolean =
    id > 0 && durationMs > 0 && width > 0 && height > 0
}
