/*
 * Turns an incoming JSON object into a validated MediaRequest, throwing an INVALID_ARGUMENT
 * MediaFailure on the first bad field. parse reads taskId and operation first, then only the
 * fields that operation uses, so fields an operation ignores keep their defaults.
 */
package uts.dlbvideotolivephoto.android

import org.json.JSONObject

data class MediaRequest(
  val taskId: String,
  val operation: String,
  val filePath: String = "",
  val startMs: Long = 0,
  val durationMs: Long = 0,
  val coverMs: Long = 0,
  val timeMs: Long = 0,
  val assetId: String = "",
  val offset: Int = 0,
  val limit: Int = 48
) {
  companion object {
    /**
     * Accepts only non-blank strings; a number or a missing key fails instead of being converted.
     */
    private fun parseText(json: JSONObject, key: String): String {
      val value = json.opt(key)
      if (value !is String || value.isBlank()) throw MediaFailure("INVALID_ARGUMENT", "缺少有效的 $key")
      return value
    }

    private fun parseInteger(json: JSONObject, key: String, default: Long? = null): Long {
      // The default applies only to a missing key, so required fields such as startMs fail when
      // absent, and an explicit null fails the Number cast.
      if (!json.has(key) && default != null) return default
      val value = json.opt(key)
      val number = value as? Number ?: throw MediaFailure("INVALID_ARGUMENT", "$key 必须为整数毫秒")
      val decimal = number.toDouble()
      // The upper bound is 2^53 - 1, the largest integer a double holds exactly; 12.5 fails the
      // whole-number check while 12.0 passes.
      if (decimal.isInfinite() || decimal.isNaN() || decimal < 0 || decimal > 9_007_199_254_740_991.0 ||
        decimal % 1.0 != 0.0) throw MediaFailure("INVALID_ARGUMENT", "$key 必须为非负整数毫秒")
      return number.toLong()
    }

    fun parse(json: JSONObject): MediaRequest {
      val taskId = parseText(json, "taskId")
      if (taskId.length > 160) throw MediaFailure("INVALID_ARGUMENT", "任务标识过长")
      val operation = parseText(json, "operation")
      if (operation !in listOf("inspect", "thumbnail", "export", "albumList", "albumThumbnail", "albumImport")) {
        throw MediaFailure("INVALID_ARGUMENT", "不支持的媒体操作")
      }
      val album = operation.startsWith("album")
      val path = if (album) "" else parseText(json, "filePath")
      if (!album) MediaFiles.localUri(path)
      val assetId = if (operation == "albumThumbnail" || operation == "albumImport") parseText(json, "assetId") else ""
      if (assetId.isNotEmpty()) AlbumAssetId.parse(assetId)
      val list = operation == "albumList"
      val offset = if (list) parseInteger(json, "offset", 0L) else 0L
      val limit = if (list) parseInteger(json, "limit", 48L) else 48L
      // The offset cap keeps offset plus a page of up to 48 inside Int range before the toInt
      // calls below; limit 0 or 49 fails.
      if (offset > Int.MAX_VALUE - 49L || limit !in 1..48) {
        throw MediaFailure("INVALID_ARGUMENT", "相册分页参数无效，每页最多48个视频")
      }
      val start = if (operation == "export") parseInteger(json, "startMs") else 0L
      val duration = if (operation == "export") parseInteger(json, "durationMs") else 0L
      val cover = if (operation == "export") parseInteger(json, "coverMs") else 0L
      val thumb = if (operation == "thumbnail") parseInteger(json, "timeMs") else 0L
      // Example: startMs 2000 and durationMs 3000 accept coverMs 2000 through 4999; coverMs 5000
      // fails because until excludes the end.
      if (operation == "export" && (duration !in 1_000..3_900 || cover !in start until start + duration)) {
        throw MediaFailure("INVALID_ARGUMENT", "请选择 1～3.9 秒片段，并在片段内设置封面")
      }
      return MediaRequest(taskId, operation, path, start, duration, cover, thumb, assetId, offset.toInt(), limit.toInt())
    }
  }
}
