package example

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.MediaStore
import com.android.providers.media.MediaProvider
import io.dcloud.uts.UTSAndroid
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import uts.sdk.modules.dlbVideoToLivePhoto.releaseMediaTaskByJs

fun albumExample() {
    val app = UTSAndroid.hostContext as Application
    val videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    // Unless videoToLivePhotoExample did, the stand-in takes the place of Robolectric's own fake.
    if (ShadowContentResolver.getProvider(videos) !is MediaProvider) {
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    }
    // The gallery's videos as the system records them (date added, duration, width, height), the
    // newest one not yet scanned; each gets its bytes.
    val rows = listOf(listOf(1_700_000_000, 2500, 1920, 1080), listOf(1_700_000_100, 6000, 1080, 1920), listOf(1_700_000_200, 0, 0, 0))
    for ((added, duration, width, height) in rows) {
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DATE_ADDED, added)
            put(MediaStore.Video.Media.DURATION, duration)
            put(MediaStore.Video.Media.WIDTH, width)
            put(MediaStore.Video.Media.HEIGHT, height)
        }
        val uri = app.contentResolver.insert(videos, values)!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(ByteArray(4096) { i -> i.toByte() }) }
        println("gallery video $uri: $values")
    }
    // The user allows reading the gallery's videos.
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
    val list = mediaTask(JSONObject().put("taskId", "album-list").put("operation", "albumList").put("offset", 0).put("limit", 10))
    val assetId = list.getJSONObject("data").getJSONArray("items").getJSONObject(0).getString("assetId")
    mediaTask(JSONObject().put("taskId", "album-thumbnail").put("operation", "albumThumbnail").put("assetId", assetId))
    mediaTask(JSONObject().put("taskId", "album-import").put("operation", "albumImport").put("assetId", assetId))
    for (task in listOf("album-list", "album-thumbnail", "album-import")) {
        println("dlbVideoToLivePhoto.releaseMediaTaskByJs($task)")
        releaseMediaTaskByJs(task)
    }
}
