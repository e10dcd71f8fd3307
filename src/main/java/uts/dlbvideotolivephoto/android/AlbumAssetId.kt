/*
 * Parses a MediaStore external video content URI into its positive row id, rejecting leading
 * zeros, overflow and other strings with MediaFailure.
 */
package uts.dlbvideotolivephoto.android

object AlbumAssetId {
  private val pattern = Regex("^content://media/external/video/media/([1-9][0-9]*)$")

  fun parse(value: String): Long {
    val id = pattern.matchEntire(value)?.groupValues?.get(1)?.toLongOrNull()
    if (id == null || id <= 0) {
      throw MediaFailure("INVALID_ARGUMENT", "请选择本机相册中的视频")
    }
    return id
  }
}
