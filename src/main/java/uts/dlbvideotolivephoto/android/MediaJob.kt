/*
 * Holds the mutable state of one running media request: atomic and volatile flags for
 * cancellation, completion, release and failure, the active transformer and album cancellation
 * signal, and reference bookkeeping.
 */
package uts.dlbvideotolivephoto.android

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class MediaJob(
  val context: Context,
  val request: MediaRequest,
  val root: File,
  val callback: (String) -> Unit
) {
  val cancelled = AtomicBoolean(false)
  val terminal = AtomicBoolean(false)
  @Volatile var transformer: Transformer? = null
  @Volatile var released = false
  @Volatile var working = true
  @Volatile var albumCancellation: CancellationSignal? = null
  var encodingStartedAtMs: Long = 0L
  @Volatile var failed = false
  var ownsExportSlot = false
  var sourceOwner: MediaJob? = null
  var references = 0
  var sourcePath: String? = null
  @Volatile var savedUri: Uri? = null
  /**
   * Lets long steps stop at a checkpoint: once cancelled is set, the next call throws a CANCELLED
   * MediaFailure.
   */
  fun checkCancelled() { if (cancelled.get()) throw MediaFailure("CANCELLED", "已取消处理") }
}
