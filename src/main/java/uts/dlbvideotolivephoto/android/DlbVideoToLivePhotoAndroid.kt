/*
 * Runs media tasks from JSON requests and reports back through a string callback on the main
 * thread, sending progress, success or error envelopes. The tasks are inspecting a video, listing,
 * importing and thumbnailing album items, grabbing a single frame, and exporting a clip as a
 * motion photo. run parses and registers a job under its taskId, then hands it to a two-thread
 * pool where begin dispatches by operation. Export moves to the main looper to drive a media3
 * Transformer, then returns to the pool in finishExport. Registries guarded by one lock map task
 * ids and canonical source paths to jobs, and reference counts keep a source's directory alive
 * while later jobs read it.
 */
package uts.dlbvideotolivephoto.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object DlbVideoToLivePhotoAndroid {
    /**
     * Measured by pollProgress from encodingStartedAtMs with elapsedRealtime, so wall-clock
     * changes do not shorten or extend it.
     */
    private const val ENCODING_TIMEOUT_MS = 180_000L
    private val main = Handler(Looper.getMainLooper())
    /**
     * Two worker threads run begin, finishExport and directory deletion, so at most two of these
     * blocking tasks run at once.
     */
    internal val io: ExecutorService = Executors.newFixedThreadPool(2)
    private val registryLock = Any()
    /**
     * Keyed by taskId; an entry leaves this map only through cleanupIfReady.
     */
    private val jobs = HashMap<String, MediaJob>()
    /**
     * Keyed by the canonical path of a source produced by inspect or albumImport, pointing at the
     * job whose directory holds that file; later jobs naming that path take a reference on it.
     */
    private val sourceOwners = HashMap<String, MediaJob>()
    /**
     * One export at a time process-wide: claimed in run by compareAndSet and cleared in
     * workFinished by the job that holds ownsExportSlot.
     */
    private val exporting = AtomicBoolean(false)

    fun run(context: Context, requestJson: String, callback: (String) -> Unit) {
        // Declared outside the try so the error envelope can carry it; it stays empty if the JSON
        // does not parse.
        var taskId = ""
        try {
            val body = JSONObject(requestJson)
            taskId = body.optString("taskId", "")
            val request = MediaRequest.parse(body)
            // Each job gets its own random directory, so concurrent jobs never collide on fixed
            // names such as clip.mp4 or cover.jpg.
            val root = File(context.cacheDir, "dlb-video-to-live-photo/${UUID.randomUUID()}")
            val job = MediaJob(context.applicationContext, request, root, callback)
            // The duplicate check, the source checks, the export claim and the registration share
            // one lock, so two racing runs cannot both pass.
            synchronized(registryLock) {
                if (jobs.containsKey(taskId)) {
                    throw MediaFailure("BUSY", "该任务已在处理中")
                }
                // An empty filePath gives a null key, and the lookup below then finds no owner.
                val sourceKey = request.filePath.takeIf { it.isNotEmpty() }?.let(MediaFiles::fileKey)
                val owner = sourceOwners[sourceKey]
                // A source inside the managed cache is only usable while its owning job is still registered
                val managedSource = sourceKey?.startsWith(File(context.cacheDir, "dlb-video-to-live-photo").canonicalPath + File.separator) == true
                // Rejects a source whose owner is released, and a path inside the managed cache
                // tree that has no registered owner. For example, a path returned by an inspect
                // whose job was released and cleaned up is rejected with READ_FAILED.
                if ((owner != null && owner.released) ||
                    ((sourceKey != null) && managedSource && owner == null)
                ) {
                    throw MediaFailure("READ_FAILED", "该视频会话已结束，请重新选择视频")
                }
                if (request.operation == "export") {
                    // A second export gets BUSY; the throw happens before jobs[taskId] is set, so
                    // that job is never registered.
                    if (!exporting.compareAndSet(false, true)) throw MediaFailure("BUSY", "已有实况正在导出")
                    job.ownsExportSlot = true
                }
                // The borrowing job raises the owner's references, which blocks cleanupIfReady
                // from deleting the owner's directory until this job's workFinished lowers it
                // again.
                if (owner != null) {
                    owner.references += 1
                    job.sourceOwner = owner
                }
                jobs[taskId] = job
            }
            io.execute { begin(job) }
        } catch (error: Throwable) {
            val failure = classify(error, "INVALID_ARGUMENT")
            val data = JSONObject()
                .put("taskId", taskId)
                .put("type", "error")
                .put("code", failure.code)
                .put("message", failure.message)
                .toString()
            // Posted so the callback runs on the main thread, like every other envelope.
            main.post { callback(data) }
        }
    }

    /**
     * Does nothing once a result is saved or the job is terminal. With a running transformer,
     * cancellation finishes on the main thread with a CANCELLED failure and workFinished. Other
     * stages see the flag through checkCancelled or in success.
     */
    fun cancel(taskId: String) {
        val job = synchronized(registryLock) { jobs[taskId] } ?: return
        if (job.savedUri != null || job.terminal.get()) return
        job.cancelled.set(true)
        job.albumCancellation?.cancel()
        main.post {
            // A null transformer means encoding has not started or is already over; the worker
            // path then notices the cancelled flag itself.
            val active = job.transformer ?: return@post
            try { active.cancel() } catch (_: Exception) {}
            job.transformer = null
            fail(job, MediaFailure("CANCELLED", "已取消处理"))
            workFinished(job)
        }
    }

    /**
     * Setting released stops every later callback, since progress, success and fail check it
     * before delivery. The job stays in jobs until cleanupIfReady succeeds.
     */
    fun release(taskId: String) {
        val job = synchronized(registryLock) { jobs[taskId] } ?: return
        job.released = true
        cancel(taskId)
        // Returns early while the job is still working or borrowed; workFinished calls
        // cleanupIfReady again later.
        cleanupIfReady(job)
    }

    /**
     * Non-export operations finish here and call workFinished themselves. Export only validates
     * and posts to the main thread, and its completion paths call workFinished later. Failures
     * default to ENCODE_FAILED for export and READ_FAILED otherwise.
     */
    private fun begin(job: MediaJob) {
        try {
            job.checkCancelled()
            if (job.request.operation.startsWith("album")) {
                AlbumMedia.checkReadPermission(job.context)
            }
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // accepts that case.
            if (!job.root.mkdirs() && !job.root.isDirectory) throw IOException("无法创建临时目录")
            if (job.request.operation != "albumList") {
                // Requires 16 MiB of free space for every operation except albumList.
                MediaFiles.requireSpace(job.root, 16L * 1024 * 1024)
            }
            when (job.request.operation) {
                "inspect" -> { inspect(job); workFinished(job) }
                "albumList" -> { success(job, AlbumMedia.list(job)); workFinished(job) }
                "albumImport" -> {
                    progress(job, "analyzing")
                    val source = AlbumMedia.importSource(job)
                    registerSource(job, source)
                    val data = JSONObject().put("sourcePath", source.absolutePath)
                    success(job, data)
                    workFinished(job)
                }
                "albumThumbnail" -> { success(job, AlbumMedia.thumbnail(job)); workFinished(job) }
                "thumbnail" -> { thumbnail(job); workFinished(job) }
                "export" -> prepareExport(job)
            }
        } catch (error: Throwable) {
            fail(job, classify(error, if (job.request.operation == "export") "ENCODE_FAILED" else "READ_FAILED"))
            workFinished(job)
        }
    }

    private fun inspect(job: MediaJob) {
        progress(job, "analyzing")
        val source = MediaFiles.copySource(job)
        val meta = MediaFiles.inspect(job.context, source.absolutePath)
        val thumbnails = JSONArray()
        // Videos of at least one second get eight thumbnails; shorter ones get none.
        val count = if (meta.durationMs >= 1_000) 8 else 0
        for (index in 0 until count) {
            job.checkCancelled()
            // Spreads the times evenly from 0 to durationMs - 1. For durationMs 7001, index 1
            // gives 1000 and index 7 gives 7000. frame receives the time times 1000.
            val time = (meta.durationMs - 1) * index / 7
            val file = File(job.root, "thumb-$index.jpg")
            MediaFiles.frame(job.context, source.absolutePath, meta, time * 1000, 192, file)
            thumbnails.put(JSONObject().put("timeMs", time).put("path", file.absolutePath))
        }
        job.checkCancelled()
        // Registration waits until all frames exist, so a cancelled inspect never becomes an owner
        // that later jobs could borrow.
        registerSource(job, source)
        val data = JSONObject()
            .put("sourcePath", source.absolutePath)
            .put("durationMs", meta.durationMs)
            .put("width", meta.width)
            .put("height", meta.height)
            .put("thumbnails", thumbnails)
        success(job, data)
    }

    /**
     * A second registration of the same path replaces the map entry; cleanupIfReady removes an
     * entry only while it still points at its own job.
     */
    private fun registerSource(job: MediaJob, source: File) {
        job.checkCancelled()
        synchronized(registryLock) {
            job.sourcePath = source.canonicalPath
            sourceOwners[source.canonicalPath] = job
        }
    }

    private fun thumbnail(job: MediaJob) {
        progress(job, "analyzing")
        val meta = MediaFiles.inspect(job.context, job.request.filePath)
        // The frame time must be strictly below the duration; timeMs equal to durationMs is
        // rejected.
        if (job.request.timeMs >= meta.durationMs) throw MediaFailure("INVALID_ARGUMENT", "封面时间超出视频范围")
        val file = File(job.root, "frame.jpg")
        job.checkCancelled()
        MediaFiles.frame(job.context, job.request.filePath, meta, job.request.timeMs * 1000, 960, file)
        job.checkCancelled()
        success(job, JSONObject().put("framePath", file.absolutePath).put("timeMs", job.request.timeMs))
    }

    private fun prepareExport(job: MediaJob) {
        val meta = MediaFiles.inspect(job.context, job.request.filePath)
        // Requires startMs + durationMs to be within the video. With a 10000 ms video and
        // durationMs 3000, startMs 7000 passes and 7001 fails.
        if (job.request.startMs > meta.durationMs - job.request.durationMs)
            throw MediaFailure("INVALID_ARGUMENT", "所选片段超出视频范围")
        MediaFiles.checkAlbumPermission(job.context)
        // Caps the longer side at 1920 and never upscales; a 3840x2160 source gets scale 0.5.
        val scale = minOf(1.0, 1920.0 / maxOf(meta.width, meta.height))
        // Rounds the scaled height down to an even number, at least 2; 2160 at scale 0.5 gives
        // 1080.
        val height = maxOf(2, (meta.height * scale).toInt() / 2 * 2)
        // About 0.14 bits per pixel at 30 fps for the scaled frame, clamped to 2–12 Mbps. For
        // 1920x1080: 2,073,600 × 30 × 0.14 = 8,709,120.
        val bitrate = (meta.width.toDouble() * meta.height * scale * scale * 30 * 0.14).toInt()
            .coerceIn(2_000_000, 12_000_000)
        MediaFiles.requireSpace(job.root, 40L * 1024 * 1024)
        job.checkCancelled()
        // The Transformer is built, started and polled on the main thread, the same looper its
        // listener callbacks are set to use.
        main.post {
            try {
                job.checkCancelled()
                val clipping = MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(job.request.startMs)
                    .setEndPositionMs(job.request.startMs + job.request.durationMs)
                    .build()
                val media = MediaItem.Builder()
                    .setUri(MediaFiles.localUri(job.request.filePath))
                    .setClippingConfiguration(clipping)
                    .build()
                val edited = EditedMediaItem.Builder(media)
                    .setEffects(Effects(emptyList(), listOf(Presentation.createForHeight(height))))
                    .build()
                // HDR sources are tone-mapped to SDR through OpenGL.
                val composition = Composition.Builder(EditedMediaItemSequence.Builder(edited).build())
                    .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                    .build()
                // Fallback lets the factory change encoder settings when the requested ones are
                // not supported.
                val encoderFactory = DefaultEncoderFactory.Builder(job.context)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder()
                            .setBitrate(bitrate)
                            .build(),
                    )
                    .setEnableFallback(true)
                    .build()
                val outputFile = File(job.root, "clip.mp4")
                val transformer = Transformer.Builder(job.context)
                    .setLooper(Looper.getMainLooper())
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .setEncoderFactory(encoderFactory)
                    .experimentalSetTrimOptimizationEnabled(false)
                    .setMaxDelayBetweenMuxerSamplesMs(Transformer.DEFAULT_MAX_DELAY_BETWEEN_MUXER_SAMPLES_MS)
                    .addListener(
                        object : Transformer.Listener {
                            // Clearing transformer stops pollProgress. A job already terminal
                            // (timed out or cancelled) skips packaging; otherwise the clip goes to
                            // the pool for validation and saving.
                            override fun onCompleted(composition: Composition, result: ExportResult) {
                                job.transformer = null
                                if (job.terminal.get()) return
                                io.execute { finishExport(job, outputFile, meta) }
                            }

                            override fun onError(
                                composition: Composition,
                                result: ExportResult,
                                exception: ExportException,
                            ) {
                                job.transformer = null
                                fail(job, classify(exception, "ENCODE_FAILED"))
                                workFinished(job)
                            }
                        },
                    )
                    .build()
                job.transformer = transformer
                job.encodingStartedAtMs = SystemClock.elapsedRealtime()
                progress(job, "generating")
                transformer.start(composition, outputFile.absolutePath)
                pollProgress(job)
            } catch (error: Throwable) {
                // If start threw after the transformer was assigned, it is cancelled so it cannot
                // keep encoding.
                try { job.transformer?.cancel() } catch (_: Exception) {}
                job.transformer = null
                fail(job, classify(error, "ENCODE_FAILED"))
                workFinished(job)
            }
        }
    }

    /**
     * Runs every 250 ms on the main thread and stops once the transformer is cleared or the job is
     * terminal.
     */
    private fun pollProgress(job: MediaJob) {
        main.postDelayed({
            val transformer = job.transformer
            if (transformer == null || job.terminal.get()) return@postDelayed
            if (SystemClock.elapsedRealtime() - job.encodingStartedAtMs >= ENCODING_TIMEOUT_MS) {
                // fail runs before cancel, so the job is already terminal and any later fail call
                // is a no-op.
                fail(job, MediaFailure("ENCODE_FAILED", "处理超时，请重试或更换视频"))
                try { transformer.cancel() } catch (_: Exception) {}
                job.transformer = null
                workFinished(job)
                return@postDelayed
            }
            try {
                val holder = ProgressHolder()
                val state = transformer.getProgress(holder)
                // Progress is sent only when the transformer reports it as available; the value is
                // clamped to 0–100 in progress.
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                    progress(job, "generating", holder.progress)
                }
            } catch (_: Exception) {}
            pollProgress(job)
        }, 250)
    }

    /**
     * Validates the clip, picks and extracts a cover frame, assembles the motion photo and saves
     * it. The finally block removes the clip and the assembled file whatever happens, keeps
     * cover.jpg because its path is returned, and always calls workFinished.
     */
    internal fun finishExport(job: MediaJob, clip: File, source: VideoMeta) {
        try {
            job.checkCancelled()
            val clipMeta = MediaFiles.validateClip(job.context, clip, source, job.request.durationMs)
            // The cover offset is relative to the clip start, in microseconds. coverMs 5000 with
            // startMs 3000 asks for 2,000,000 µs, which closestVideoTimeUs resolves against the
            // clip's duration.
            val coverUs = MediaFiles.closestVideoTimeUs(
                job.context,
                clip.absolutePath,
                (job.request.coverMs - job.request.startMs) * 1000,
                clipMeta.durationUs,
            )
            val cover = File(job.root, "cover.jpg")
            MediaFiles.frame(job.context, clip.absolutePath, clipMeta, coverUs, 1920, cover)
            job.checkCancelled()
            val motionPhoto = File(job.root, "live_MP.jpg")
            MotionPhotoFiles.assemble(job, cover, clip, coverUs, motionPhoto)
            progress(job, "saving")
            val uri = MotionPhotoFiles.save(job, motionPhoto, clipMeta)
            // Set before success, so a cancel arriving now is ignored and success does not turn
            // into CANCELLED.
            job.savedUri = uri
            success(
                job,
                JSONObject()
                    .put("assetId", uri.toString())
                    .put("format", "motion-photo")
                    .put("coverPath", cover.absolutePath),
            )
        } catch (error: Throwable) {
            fail(job, classify(error, "ENCODE_FAILED"))
        } finally {
            File(job.root, "clip.mp4").delete()
            File(job.root, "live_MP.jpg").delete()
            workFinished(job)
        }
    }

    private fun progress(job: MediaJob, stage: String, value: Int? = null) {
        if (job.terminal.get() || job.released || job.cancelled.get()) return
        val data = JSONObject().put("taskId", job.request.taskId).put("type", "progress")
            .put("stage", stage)
        if (value != null) data.put("progress", value.coerceIn(0, 100))
        // Checked again on the main thread, because the job may become terminal, released or
        // cancelled between posting and running.
        main.post { if (!job.released && !job.terminal.get() && !job.cancelled.get()) job.callback(data.toString()) }
    }

    private fun success(job: MediaJob, data: JSONObject) {
        // A cancelled job reports CANCELLED unless its result was already saved; a saved result is
        // reported as success.
        if (job.savedUri == null && job.cancelled.get()) {
            fail(job, MediaFailure("CANCELLED", "已取消处理"))
            return
        }
        // Only the first of success or fail sets terminal and sends an envelope.
        if (!job.terminal.compareAndSet(false, true)) return
        val envelope = JSONObject().put("taskId", job.request.taskId).put("type", "success").put("data", data).toString()
        main.post { if (!job.released) job.callback(envelope) }
    }

    internal fun fail(job: MediaJob, error: MediaFailure) {
        if (!job.terminal.compareAndSet(false, true)) return
        // failed lets cleanupIfReady remove a failed job even if it is never released.
        job.failed = true
        // A cancelled job always reports CANCELLED, whatever error ended it.
        val terminalError = if (job.cancelled.get()) MediaFailure("CANCELLED", "已取消处理") else error
        val data = JSONObject().put("taskId", job.request.taskId).put("type", "error")
            .put("code", terminalError.code).put("message", terminalError.message).toString()
        main.post { if (!job.released) job.callback(data) }
    }

    /**
     * The working flag makes repeat calls no-ops. A call drops the borrowed source's reference and
     * frees the export slot, then tries cleanup of this job and its former owner outside the lock.
     */
    internal fun workFinished(job: MediaJob) {
        val parent: MediaJob?
        synchronized(registryLock) {
            if (!job.working) return
            job.working = false
            parent = job.sourceOwner
            job.sourceOwner = null
            parent?.let { it.references -= 1 }
            if (job.ownsExportSlot) {
                job.ownsExportSlot = false
                exporting.set(false)
            }
        }
        cleanupIfReady(job)
        parent?.let { cleanupIfReady(it) }
    }

    /**
     * Cleans up only when not working, not borrowed by others, and either released or failed. A
     * successful, unreleased job stays registered so its source stays usable. Files are deleted on
     * the pool.
     */
    private fun cleanupIfReady(job: MediaJob) {
        val cleanup = synchronized(registryLock) {
            if (job.working || job.references != 0 || (!job.released && !job.failed)) return
            if (jobs[job.request.taskId] === job) jobs.remove(job.request.taskId)
            job.sourcePath?.let { if (sourceOwners[it] === job) sourceOwners.remove(it) }
            true
        }
        if (cleanup) io.execute { job.root.deleteRecursively() }
    }

    /**
     * A MediaFailure passes through unchanged, and SecurityException becomes PERMISSION_DENIED. A
     * no-space message anywhere in the cause chain becomes NO_SPACE, and OutOfMemoryError becomes
     * UNSUPPORTED. Anything else takes the fallback code, and fallbacks without their own message,
     * such as ENCODE_FAILED, get the generic one.
     */
    internal fun classify(error: Throwable, fallback: String): MediaFailure {
        if (error is MediaFailure) return error
        if (error is SecurityException) return MediaFailure("PERMISSION_DENIED", "保存或读取视频需要相册权限，请允许访问后重试")
        // Only the first eight causes are read, which bounds deep or cyclic cause chains.
        val message = generateSequence(error) { it.cause }
            .take(8)
            .joinToString(" ") { it.message.orEmpty() }
        if (message.contains("ENOSPC", true) || message.contains("No space", true)) {
            return MediaFailure("NO_SPACE", "存储空间不足，请清理后重试")
        }
        if (error is OutOfMemoryError) return MediaFailure("UNSUPPORTED", "当前视频超出设备处理能力，请更换视频")
        return when (fallback) {
            "INVALID_ARGUMENT" -> MediaFailure(fallback, "媒体任务参数无效，请重试")
            "READ_FAILED" -> MediaFailure(fallback, "无法读取视频，请重新选择")
            "SAVE_FAILED" -> MediaFailure(fallback, "保存失败，请重试")
            else -> MediaFailure(fallback, "生成失败，请重试")
        }
    }
}
