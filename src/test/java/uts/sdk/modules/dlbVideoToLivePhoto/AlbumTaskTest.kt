/*
 * Tests the album operations (albumList, albumThumbnail, albumImport) against Robolectric's media
 * provider through a MediaHost. Each test grants or denies video read access on the shadow
 * application, inserts video rows with add, then sends one request and waits for that task's final
 * event. result returns the success data, or the error event itself, so code can read the error
 * code from either. Import copies an asset into the module's cache folder, and the copy's path
 * then works with the file operations thumbnail and export until the importing task is released.
 */
package uts.sdk.modules.dlbVideoToLivePhoto

import android.Manifest.permission.READ_MEDIA_VIDEO
import android.content.ContentValues
import android.graphics.BitmapFactory
import android.provider.MediaStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The partial-access permission string. Granted alone, without READ_MEDIA_VIDEO, listing still
 * succeeds but is flagged as limited, and asset thumbnails are refused.
 */
private const val SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"

@RunWith(RobolectricTestRunner::class)
class AlbumTaskTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own host and event list.
   */
  private val host = MediaHost()
  /**
   * The shadow application, used to grant and deny runtime permissions between requests.
   */
  private val access = shadowOf(host.app)

  /** Adds a video to the gallery as the system does: its row, then its bytes; gives its assetId. */
  private fun add(bytes: String, added: Int, durationMs: Int = 2000, width: Int = 1920, height: Int = 1080): String {
    val values = ContentValues()
    // A row carries only these four columns. Listing orders rows by date_added and leaves out any
    // row whose duration, width or height is 0, as the first test shows.
    mapOf("date_added" to added, "duration" to durationMs, "width" to width, "height" to height).forEach(values::put)
    // The returned content uri, as a string, is the assetId that the album operations take.
    val uri = host.app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)!!
    // The bytes are written after the row, so a decodesAs registration for the same string also
    // applies to this asset and to any copy of it.
    host.app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes.toByteArray()) }
    return uri.toString()
  }

  /** Runs a task; gives its success data, or its error event. */
  private fun result(task: String, operation: String, vararg fields: Pair<String, Any>): JSONObject {
    host.run(request(task, operation, *fields))
    // The last event is the success or the error, because await returns only after one of them has
    // arrived.
    val last = host.await(task).last()
    return last.optJSONObject("data") ?: last
  }

  private fun code(task: String, operation: String, vararg fields: Pair<String, Any>) =
    result(task, operation, *fields).getString("code")

  @Test
  fun albumListPagesTheValidVideosNewestFirst() {
    // Only READ_MEDIA_VIDEO is granted, so the listing below reports limited as false.
    access.grantPermissions(READ_MEDIA_VIDEO)
    val old = add("a", 1, width = 720, height = 1280)
    // Rows b (duration 0) and d (height 0) are skipped, leaving e, c and a, newest first.
    add("b", 2, durationMs = 0)
    val mid = add("c", 3)
    add("d", 4, height = 0)
    val new = add("e", 5, durationMs = 3500)
    // Worked example: offset 0 and limit 2 give e and c, nextOffset 2 and hasMore true, because a
    // is still left.
    val first = result("l1", "albumList", "offset" to 0, "limit" to 2)
    val items = first.getJSONArray("items")
    assertEquals(listOf(new, mid), (0 until items.length()).map { items.getJSONObject(it).getString("assetId") })
    assertEquals(listOf(3500, 1920, 1080), listOf("durationMs", "width", "height").map(items.getJSONObject(0)::getInt))
    assertEquals(listOf(2, true, false), listOf("nextOffset", "hasMore", "limited").map(first::get))
    // Offset counts over the valid videos only: offset 2 gives a alone, so nextOffset is 3 and
    // hasMore is false.
    val last = result("l2", "albumList", "offset" to 2, "limit" to 2)
    assertEquals(old, last.getJSONArray("items").getJSONObject(0).getString("assetId"))
    assertEquals(listOf(1, 3, false), listOf(last.getJSONArray("items").length(), last["nextOffset"], last["hasMore"]))
  }

  @Test
  fun albumListNeedsReadAccessTellsPartialAccessAndTakesOneToFortyEight() {
    add("a", 1)
    // No permission is granted yet, so even a listing that uses the default limit is refused.
    assertEquals("PERMISSION_DENIED", code("r1", "albumList"))
    access.grantPermissions(SELECTED)
    assertEquals(true, result("r2", "albumList").getBoolean("limited"))
    // Limits 0 and 49 sit just outside the accepted range of 1 to 48. The task ids become r0 and
    // r49.
    assertEquals(listOf("INVALID_ARGUMENT", "INVALID_ARGUMENT"), listOf(0, 49).map { code("r$it", "albumList", "limit" to it) })
  }

  // loadThumbnail decodes through ImageDecoder from a file descriptor, which at SDK 35 only
  // Robolectric's native graphics does.
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun albumThumbnailWritesAJpeg240OnItsLongerSide() {
    access.grantPermissions(READ_MEDIA_VIDEO)
    // The portrait 1080x1920 video is scaled so that its longer side becomes 240: 1080 × 240 /
    // 1920 = 135.
    val frame = result("t1", "albumThumbnail", "assetId" to add("v", 1, width = 1080, height = 1920)).getString("framePath")
    val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds only the header is read, giving the mime type and size without
    // decoding pixels.
    BitmapFactory.decodeFile(frame, size)
    assertEquals(listOf<Any>("image/jpeg", 135, 240), listOf(size.outMimeType, size.outWidth, size.outHeight))
  }

  @Test
  fun assetsMustBeGalleryVideosThatAreThereAndVisible() {
    access.grantPermissions(READ_MEDIA_VIDEO)
    // A well-formed video uri with no row behind it fails as READ_FAILED, not INVALID_ARGUMENT.
    val gone = "content://media/external/video/media/99"
    assertEquals("READ_FAILED", code("a1", "albumThumbnail", "assetId" to gone))
    // An image-collection uri, an id with a trailing letter and an id with a leading zero are each
    // rejected as INVALID_ARGUMENT. The uri strings themselves serve as task ids.
    val bad = listOf("content://media/external/images/media/1", "${gone}x", "content://media/external/video/media/099")
    assertEquals(listOf("INVALID_ARGUMENT"), bad.map { code("a$it", "albumImport", "assetId" to it) }.distinct())
    access.denyPermissions(READ_MEDIA_VIDEO)
    access.grantPermissions(SELECTED)
    // With full access the same uri gave READ_FAILED, so PERMISSION_DENIED here shows that access
    // is checked before the row is looked up.
    assertEquals("PERMISSION_DENIED", code("a2", "albumThumbnail", "assetId" to gone))
  }

  @Test
  fun albumImportCopiesTheVideoForTheFileJobsUntilReleased() {
    access.grantPermissions(READ_MEDIA_VIDEO)
    // Registers the bytes album.mp4 as a 2 s 1280x720 video, so the imported copy decodes as one.
    decodesAs("album.mp4", 2000)
    val source = result("i1", "albumImport", "assetId" to add("album.mp4", 1)).getString("sourcePath")
    assertEquals("album.mp4", File(source).readText())
    // The copy sits in a per-task folder, two levels below the module's cache root.
    assertEquals(File(host.app.cacheDir, "dlb-video-to-live-photo"), File(source).parentFile!!.parentFile)
    assertEquals(true, result("i2", "thumbnail", "filePath" to source, "timeMs" to 0).has("framePath"))
    val export = result("i3", "export", "filePath" to source, "startMs" to 0, "durationMs" to 2000, "coverMs" to 0)
    assertEquals("motion-photo", export.getString("format"))
    // Releasing the importing task removes its folder, so the same path afterwards fails to read.
    releaseMediaTaskByJs("i1")
    assertEquals("READ_FAILED", code("i4", "thumbnail", "filePath" to source, "timeMs" to 0))
  }
}
