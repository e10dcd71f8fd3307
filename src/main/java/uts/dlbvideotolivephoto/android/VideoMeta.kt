package uts.dlbvideotolivephoto.android

/**
 * What is read of a video: width and height as it is shown, after its rotation is applied.
 */
data class VideoMeta(
  val durationMs: Long,
  val width: Int,
  val height: Int,
  val durationUs: Long = durationMs * 1000
)
