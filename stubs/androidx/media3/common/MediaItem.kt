// Plain stand-in for media3's MediaItem and MimeTypes (androidx.media3.common), part of the
// Transformer transcoding engine that no registry here serves: an item keeps its uri and clipping
// range; only the members that the module calls are here.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val uri: Uri?, val clippingConfiguration: ClippingConfiguration) {
  class Builder {
    private var uri: Uri? = null
    private var clipping = ClippingConfiguration(0, Long.MIN_VALUE)

    fun setUri(uri: Uri) = apply { this.uri = uri }
    fun setClippingConfiguration(clipping: ClippingConfiguration) = apply { this.clipping = clipping }
    fun build() = MediaItem(uri, clipping)
  }

  class ClippingConfiguration internal constructor(val startPositionMs: Long, val endPositionMs: Long) {
    class Builder {
      private var start = 0L
      private var end = Long.MIN_VALUE

      /**
       * Negative starts are kept here; media3 throws IllegalArgumentException for them.
       */
      fun setStartPositionMs(value: Long) = apply { start = value }
      fun setEndPositionMs(value: Long) = apply { end = value }
      fun build() = ClippingConfiguration(start, end)
    }
  }
}

object MimeTypes {
  const val VIDEO_H264 = "video/avc"
  const val AUDIO_AAC = "audio/mp4a-latm"
}
