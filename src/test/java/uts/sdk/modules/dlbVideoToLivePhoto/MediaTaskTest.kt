/*
 * Drives the media tasks inspect, thumbnail and export through runMediaTaskByJs under Robolectric.
 * Requests are JSON strings built by request. Each event is a JSON string carrying taskId and a
 * type (progress, success or error), plus a stage, data or code. MediaHost collects the events and
 * waits for a task's final one. decodesAs registers what the metadata retriever and media
 * extractor report for a given byte content. The tests cover outputs, size and time rules, the
 * single export slot, cancel, release and argument errors.
 */
package uts.sdk.modules.dlbVideoToLivePhoto

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import com.android.providers.media.MediaProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CyclicBarrier
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import uts.dlbvideotolivephoto.android.DlbVideoToLivePhotoAndroid

/**
 * Plays the host: hands the app to the uni-app stand-in, registers the media provider, makes the
 * decoders answer by a file's bytes (so a copy answers as its original) and collects the events.
 */
internal class MediaHost {
  /**
   * The Robolectric application. It serves as the host context and as the owner of the files and
   * cache dirs the tests inspect.
   */
  val app = RuntimeEnvironment.getApplication()!!
  val events = ArrayList<JSONObject>()

  init {
    // Set before any task runs, because the module reaches the app through this context.
    UTSAndroid.hostContext = app
    Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    // Each opened file's data source key becomes its whole content as a string. A file containing
    // inspect.mp4 gets the key inspect.mp4, which is the key that decodesAs registers.
    DataSource.setFileDescriptorTransform { fd, _ -> String(FileInputStream(fd).readBytes()) }
  }

  /**
   * The callback's first argument is the event JSON. Each event is parsed and appended in arrival
   * order.
   */
  fun run(request: String) = runMediaTaskByJs(request, UTSCallback { events += JSONObject(it[0] as String) })

  /**
   * This task's events, in arrival order.
   */
  fun of(task: String) = events.filter { it.getString("taskId") == task }

  /** Waits for done, running what is posted to the main looper meanwhile unless idle is false. */
  fun until(idle: Boolean = true, done: () -> Boolean) {
    // Up to 2000 rounds of 5 ms sleep, so the wait lasts at least 10 s before timing out.
    repeat(2000) {
      // Idling runs what is posted to the main looper, such as the transformer's copy. Passing
      // idle as false lets a test see that work pending without running it.
      if (idle) shadowOf(Looper.getMainLooper()).idle()
      if (done()) return
      Thread.sleep(5)
    }
    throw AssertionError("timed out")
  }

  /**
   * The task's events, once its success or error has come and both io threads have finished what
   * was queued before, so a job that failed there has also given back its export slot.
   */
  fun await(task: String): List<JSONObject> {
    // Waits for the first event of this task that is not progress, that is, its success or error.
    until { of(task).any { it.getString("type") != "progress" } }
    // Three parties: the two jobs below and the test thread. Each job holds one io thread until
    // the test thread arrives, so jobs queued ahead of them must have finished. If io could not
    // run both jobs at once, this would block.
    val drained = CyclicBarrier(3)
    repeat(2) { DlbVideoToLivePhotoAndroid.io.execute { drained.await() } }
    drained.await()
    return of(task)
  }

  /** A video file whose bytes are its name, decoded as [decodesAs] registers. */
  fun video(name: String, durationMs: Long, rotation: Int = 0) =
    File(app.filesDir, name).apply { writeText(name); decodesAs(name, durationMs, rotation) }
}

/**
 * Registers what a device's decoder reports for a 1280x720 video with these bytes: its metadata, a
 * frame every half second and a 30 fps video track.
 */
internal fun decodesAs(bytes: String, durationMs: Long, rotation: Int = 0) {
  // Keyed by the content string, matching the file descriptor transform in MediaHost.
  val source = DataSource.toDataSource(bytes)
  mapOf(
    MediaMetadataRetriever.METADATA_KEY_DURATION to durationMs,
    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to 1280,
    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to 720,
    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to rotation,
  ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, "$value") }
  val frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
  // Times are in microseconds and every frame is the same blank bitmap. A 2000 ms video gets
  // frames at 0, 0.5, 1, 1.5 and 2 s, five in all.
  for (time in 0..durationMs * 1000 step 500_000) ShadowMediaMetadataRetriever.addFrame(source, time, frame)
  val track = MediaFormat.createVideoFormat("video/avc", 1280, 720)
  // KEY_DURATION is in microseconds, hence the factor of 1000.
  track.setLong(MediaFormat.KEY_DURATION, durationMs * 1000)
  track.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
  // One track with a single byte of sample data.
  ShadowMediaExtractor.addTrack(source, track, ByteArray(1))
}

/**
 * taskId and operation come first. A later pair with the same key replaces them, as mapOf keeps
 * the last value.
 */
internal fun request(task: String, operation: String, vararg fields: Pair<String, Any>) =
  JSONObject(mapOf("taskId" to task, "operation" to operation, *fields)).toString()

/**
 * An event without a code yields its type, so a list of codes also shows whether any success or
 * progress event arrived.
 */
private fun JSONObject.code() = optString("code", type())
private fun JSONObject.type() = getString("type")

@RunWith(RobolectricTestRunner::class)
class MediaTaskTest {
  private val host = MediaHost()
  // Recomputed on each read from the app's cache dir.
  private val root get() = File(host.app.cacheDir, "dlb-video-to-live-photo")

  @Test
  fun inspectCopiesTheVideoAndGivesEightThumbnails() {
    // At 7001 ms, the eight thumbnails fall at 0, 1000 … 7000 ms.
    val video = host.video("inspect.mp4", 7001)
    host.run(request("inspect-1", "inspect", "filePath" to video.path))
    val events = host.await("inspect-1")
    // The first event is a progress event at stage analyzing.
    assertEquals("analyzing", events[0].getString("stage"))
    val data = events.last().getJSONObject("data")
    val source = File(data.getString("sourcePath"))
    // Compared by canonical path so that different spellings of the same directory still match.
    assertEquals(root.canonicalPath, source.parentFile!!.parentFile!!.canonicalPath)
    assertEquals("inspect.mp4", source.readText())
    assertEquals(listOf(7001, 1280, 720), listOf("durationMs", "width", "height").map(data::getInt))
    val thumbnails = data.getJSONArray("thumbnails")
    assertEquals(8, thumbnails.length())
    for (i in 0 until 8) {
      assertEquals(i * 1000, thumbnails.getJSONObject(i).getInt("timeMs"))
      assertTrue(File(thumbnails.getJSONObject(i).getString("path")).length() > 0)
    }
  }

  @Test
  fun inspectSwapsRotatedSizesSkipsThumbnailsUnderOneSecondAndRefusesNonVideos() {
    // With rotation 90 the reported size swaps from 1280x720 to 720x1280. At 900 ms, under one
    // second, no thumbnails are made.
    host.run(request("inspect-2", "inspect", "filePath" to host.video("short.mp4", 900, rotation = 90).path))
    val data = host.await("inspect-2").last().getJSONObject("data")
    assertEquals(listOf(900, 720, 1280, 0), listOf(data.getInt("durationMs"), data.getInt("width"),
      data.getInt("height"), data.getJSONArray("thumbnails").length()))
    val text = File(host.app.filesDir, "notes.txt").apply { writeText("not a video") }
    host.run(request("inspect-3", "inspect", "filePath" to text.path))
    host.run(request("inspect-4", "thumbnail", "filePath" to "${text.path}.missing", "timeMs" to 0))
    // Only error events are kept, since a progress event may come first. Exactly one error is
    // expected.
    assertEquals(listOf("READ_FAILED"), host.await("inspect-3").filter { it.type() == "error" }.map { it.code() })
    assertEquals("READ_FAILED", host.await("inspect-4").last().code())
  }

  @Test
  fun thumbnailWritesAFrameAtMost960Wide() {
    val video = host.video("thumb.mp4", 3000)
    host.run(request("thumb-1", "thumbnail", "filePath" to Uri.fromFile(video).toString(), "timeMs" to 1500))
    host.run(request("thumb-2", "thumbnail", "filePath" to video.path, "timeMs" to 3000))
    val data = host.await("thumb-1").last().getJSONObject("data")
    val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(data.getString("framePath"), size)
    // 1280x720 scaled to 960 wide keeps 16:9, giving 540 high. The requested time is echoed back.
    assertEquals(listOf(960, 540, 1500), listOf(size.outWidth, size.outHeight, data.getInt("timeMs")))
    // A time equal to the 3000 ms duration is out of range.
    assertEquals("INVALID_ARGUMENT", host.await("thumb-2").last().code())
  }

  @Test
  fun exportSavesAMotionPhotoAndAllowsOneExportAtATime() {
    val video = host.video("export.mp4", 2000)
    host.run(request("export-1", "export", "filePath" to video.path, "startMs" to 0, "durationMs" to 2000, "coverMs" to 510))
    // Sent while the first export holds the only export slot.
    host.run(request("export-2", "export", "filePath" to video.path, "startMs" to 0, "durationMs" to 2000, "coverMs" to 0))
    val events = host.await("export-1")
    // A single BUSY error and nothing else for the second export.
    assertEquals(listOf("BUSY"), host.await("export-2").map { it.code() })
    // "saving" may be dropped when the success is recorded before the main looper runs it.
    assertEquals("generating", events[0].getString("stage"))
    assertTrue(events.toString(), events.all { it.type() == "success" || it.optString("stage") in listOf("generating", "saving") })
    val data = events.last().getJSONObject("data")
    assertEquals("motion-photo", data.getString("format"))
    val cover = File(data.getString("coverPath")).readBytes()
    val saved = host.app.contentResolver.openInputStream(Uri.parse(data.getString("assetId")))!!.use { it.readBytes() }
    val clip = video.readBytes()
    // ISO-8859-1 maps each byte to exactly one char, so the XMP text can be searched inside binary
    // JPEG data.
    val text = String(saved, Charsets.ISO_8859_1)
    // The cover at 510 ms is the nearest 30 fps frame, 500 ms into the clip.
    assertTrue(text.contains("MotionPhoto=\"1\"") && text.contains("PresentationTimestampUs=\"500000\""))
    // The declared item length equals the clip's byte count, because the clip is appended after
    // the image.
    assertTrue(text.contains("Item:Semantic=\"MotionPhoto\" Item:Length=\"${clip.size}\""))
    // Cutting off the trailing clip bytes leaves the JPEG part.
    val image = saved.copyOf(saved.size - clip.size)
    assertTrue(saved.copyOfRange(image.size, saved.size).contentEquals(clip))
    // The image is the cover with the XMP segment added after its JFIF header.
    assertTrue(image.size > cover.size && image.copyOfRange(image.size - cover.size + 20, image.size)
      .contentEquals(cover.copyOfRange(20, cover.size)))
    // The image still decodes at the video's 1280 width.
    assertEquals(1280, BitmapFactory.decodeByteArray(image, 0, image.size).width)
  }

  @Test
  fun exportRefusesAClipPastTheEndAndAClipOfAnotherLength() {
    val video = host.video("long.mp4", 3000)
    // A start of 1500 plus a duration of 2000 ends at 3500, past the 3000 ms video.
    host.run(request("export-3", "export", "filePath" to video.path, "startMs" to 1500, "durationMs" to 2000, "coverMs" to 1500))
    assertEquals("INVALID_ARGUMENT", host.await("export-3").last().code())
    // The stand-in transformer copies all 3 s, which is not the 2 s asked.
    host.run(request("export-4", "export", "filePath" to video.path, "startMs" to 0, "durationMs" to 2000, "coverMs" to 0))
    assertEquals("ENCODE_FAILED", host.await("export-4").last().code())
  }

  @Test
  fun cancelEndsATaskAndReleaseDropsItsEventsAndFolder() {
    val video = host.video("cancel.mp4", 2000)
    val export = request("cancel-1", "export", "filePath" to video.path, "startMs" to 0, "durationMs" to 2000, "coverMs" to 0)
    host.run(export)
    // Cancelled before the main looper ran anything, the task ends with one CANCELLED error and no
    // progress.
    cancelMediaTaskByJs("cancel-1")
    assertEquals(listOf("CANCELLED"), host.await("cancel-1").map { it.code() })

    host.run(export.replace("cancel-1", "cancel-2"))
    // Once the export is handed to the main looper, its task folder exists.
    host.until(idle = false) { !shadowOf(Looper.getMainLooper()).isIdle }
    // Every folder under the root at this point must be deleted by the release.
    val folders = root.listFiles()!!.toList()
    releaseMediaTaskByJs("cancel-2")
    // This wait idles the main looper each round, so the posted copy may run while deletion is
    // awaited.
    host.until { folders.none(File::exists) }
    shadowOf(Looper.getMainLooper()).idle()
    // Even after running what was left on the main looper, no cancel-2 event is delivered, so
    // release drops the task's events.
    assertEquals(emptyList<JSONObject>(), host.of("cancel-2"))
  }

  @Test
  fun badRequestsAnswerOneInvalidArgumentError() {
    val path = host.video("bad.mp4", 3000).path
    val requests = listOf(
      "{oops",
      request("bad-1", "zip", "filePath" to path),
      request("bad-2", "inspect"),
      request("bad-3", "thumbnail", "filePath" to "https://example.com/a.mp4", "timeMs" to 0),
      request("bad-4", "export", "filePath" to path, "startMs" to 0, "durationMs" to 999, "coverMs" to 0),
      request("bad-5", "export", "filePath" to path, "startMs" to 0, "durationMs" to 3901, "coverMs" to 0),
      request("bad-6", "export", "filePath" to path, "startMs" to 500, "durationMs" to 1000, "coverMs" to 1500),
    )
    requests.forEach(host::run)
    // Each bad request yields exactly one event, so waiting for the count is enough.
    host.until { host.events.size == requests.size }
    // The events arrive in request order.
    assertEquals(listOf("", "bad-1", "bad-2", "bad-3", "bad-4", "bad-5", "bad-6"), host.events.map { it.getString("taskId") })
    assertEquals(setOf("INVALID_ARGUMENT"), host.events.map { it.code() }.toSet())
  }
}
