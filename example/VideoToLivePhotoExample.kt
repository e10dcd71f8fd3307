package example

import android.app.Application
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.provider.MediaStore
import com.android.providers.media.MediaProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import java.io.File
import java.io.FileInputStream
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import uts.sdk.modules.dlbVideoToLivePhoto.releaseMediaTaskByJs
import uts.sdk.modules.dlbVideoToLivePhoto.runMediaTaskByJs

/** Runs a request as a page does, printing each event, and gives its success or error. */
internal fun mediaTask(request: JSONObject): JSONObject {
    println("dlbVideoToLivePhoto.runMediaTaskByJs($request)")
    var last: JSONObject? = null
    runMediaTaskByJs(request.toString(), UTSCallback {
        println("  -> ${it[0]}")
        val event = JSONObject(it[0] as String)
        if (event.getString("type") != "progress") last = event
    })
    for (i in 0 until 1000) {
        if (last != null) break
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return last!!
}

fun videoToLivePhotoExample() {
    val app = UTSAndroid.hostContext as Application
    // The stand-in takes the place of Robolectric's own fake, which gives no thumbnails.
    if (ShadowContentResolver.getProvider(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) !is MediaProvider) {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }
    // A device's decoder reads a file's bytes: here the decoders answer by the bytes, so the copies
    // that the module makes of a video answer as the video does.
    DataSource.setFileDescriptorTransform { fd, _ -> String(FileInputStream(fd).readBytes()) }
    val bytes = "a 2.8 s 1920x1080 video"
    val video = File(app.filesDir, "DCIM/clip.mp4").apply { parentFile!!.mkdirs(); writeText(bytes) }
    // What a device's decoder reports for it: metadata, a frame every 400 ms (the times that
    // inspect's thumbnails and the cover ask for) and a 30 fps video track.
    val source = DataSource.toDataSource(bytes)
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2801")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
    val frame = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)
    for (timeUs in 0..2_800_000L step 400_000) ShadowMediaMetadataRetriever.addFrame(source, timeUs, frame)
    val track = MediaFormat.createVideoFormat("video/avc", 1920, 1080)
    track.setLong(MediaFormat.KEY_DURATION, 2_801_000)
    track.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
    ShadowMediaExtractor.addTrack(source, track, ByteArray(1))

    val inspect = mediaTask(JSONObject().put("taskId", "video-inspect").put("operation", "inspect").put("filePath", video.path))
    // The page goes on with the copy that inspect made.
    val sourcePath = inspect.getJSONObject("data").getString("sourcePath")
    mediaTask(JSONObject().put("taskId", "video-thumbnail").put("operation", "thumbnail").put("filePath", sourcePath).put("timeMs", 1200))
    val export = mediaTask(
        JSONObject().put("taskId", "video-export").put("operation", "export").put("filePath", sourcePath)
            .put("startMs", 0).put("durationMs", 2800).put("coverMs", 1200),
    )
    val saved = export.optJSONObject("data")?.getString("assetId")
    if (saved != null) {
        val size = app.contentResolver.openInputStream(android.net.Uri.parse(saved))!!.use { it.readBytes().size }
        println("saved motion photo $saved: $size bytes, the last ${video.length()} of them the clip")
    }
    for (task in listOf("video-inspect", "video-thumbnail", "video-export")) {
        println("dlbVideoToLivePhoto.releaseMediaTaskByJs($task)")
        releaseMediaTaskByJs(task)
    }
}
