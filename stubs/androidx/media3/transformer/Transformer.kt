// Plain stand-in for media3's Transformer (androidx.media3.transformer), a transcoding engine that
// no registry here serves: start copies the input file to the output path on the given looper, then
// calls the listeners (onError with an ExportException if it can't); a cancel before that stops it.
// Effects, HDR mode and encoder settings are taken and not applied; only the called members are here.
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.effect.Presentation
import java.io.File

class Effects(val audioProcessors: List<Any>, val videoEffects: List<Presentation>)

class EditedMediaItem private constructor(val mediaItem: MediaItem, val effects: Effects?) {
  class Builder(private val mediaItem: MediaItem) {
    private var effects: Effects? = null

    fun setEffects(effects: Effects) = apply { this.effects = effects }
    fun build() = EditedMediaItem(mediaItem, effects)
  }
}

class EditedMediaItemSequence private constructor(val items: List<EditedMediaItem>) {
  class Builder(private vararg val items: EditedMediaItem) {
    fun build() = EditedMediaItemSequence(items.toList())
  }
}

class Composition private constructor(val sequence: EditedMediaItemSequence) {
  class Builder(private val sequence: EditedMediaItemSequence) {
    fun setHdrMode(mode: Int) = this
    fun build() = Composition(sequence)
  }

  companion object {
    const val HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL = 3
  }
}

class VideoEncoderSettings private constructor(val bitrate: Int) {
  class Builder {
    private var bitrate = -1

    fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
    fun build() = VideoEncoderSettings(bitrate)
  }
}

class DefaultEncoderFactory private constructor() {
  class Builder(context: Context) {
    fun setRequestedVideoEncoderSettings(settings: VideoEncoderSettings) = this
    fun setEnableFallback(enable: Boolean) = this
    fun build() = DefaultEncoderFactory()
  }
}

class ExportResult

class ExportException(message: String, cause: Throwable?) : Exception(message, cause)

class ProgressHolder {
  @JvmField var progress = 0
}

class Transformer private constructor(private val looper: Looper, private val listeners: List<Listener>) {
  interface Listener {
    fun onCompleted(composition: Composition, result: ExportResult)
    fun onError(composition: Composition, result: ExportResult, exception: ExportException)
  }

  class Builder(context: Context) {
    private var looper = Looper.myLooper() ?: Looper.getMainLooper()
    private val listeners = ArrayList<Listener>()

    fun setLooper(looper: Looper) = apply { this.looper = looper }
    /**
     * The mime types, trim optimization and muxer delay are ignored here, while media3's
     * Transformer applies them to the output.
     */
    fun setVideoMimeType(mimeType: String) = this
    fun setAudioMimeType(mimeType: String) = this
    fun setEncoderFactory(factory: DefaultEncoderFactory) = this
    fun experimentalSetTrimOptimizationEnabled(enabled: Boolean) = this
    fun setMaxDelayBetweenMuxerSamplesMs(value: Long) = this
    fun addListener(listener: Listener) = apply { listeners += listener }
    fun build() = Transformer(looper, listeners.toList())
  }

  private val handler = Handler(looper)
  private var running: Runnable? = null

  /**
   * Media3 throws when an export is already in progress or when start is called off the
   * transformer's looper. This stub accepts any call, and a second start replaces running, so
   * cancel removes only the later copy.
   */
  fun start(composition: Composition, path: String) {
    val work = Runnable {
      running = null
      try {
        val input = composition.sequence.items.first().mediaItem.uri?.path ?: throw IllegalArgumentException("no input file")
        // The output is a byte copy of the whole input, so the clipping range is ignored too.
        // Media3 trims and transcodes.
        File(input).copyTo(File(path), overwrite = true)
      } catch (error: Exception) {
        val exception = ExportException("export failed: ${error.message}", error)
        listeners.forEach { it.onError(composition, ExportResult(), exception) }
        return@Runnable
      }
      listeners.forEach { it.onCompleted(composition, ExportResult()) }
    }
    running = work
    handler.post(work)
  }

  /** Progress is known only while the copy waits to run, and is 0 then. */
  fun getProgress(holder: ProgressHolder): Int {
    if (running == null) return PROGRESS_STATE_NOT_STARTED
    holder.progress = 0
    return PROGRESS_STATE_AVAILABLE
  }

  fun cancel() {
    running?.let(handler::removeCallbacks)
    running = null
  }

  companion object {
    const val PROGRESS_STATE_NOT_STARTED = 0
    const val PROGRESS_STATE_AVAILABLE = 2
    const val DEFAULT_MAX_DELAY_BETWEEN_MUXER_SAMPLES_MS = 10_000L
  }
}
