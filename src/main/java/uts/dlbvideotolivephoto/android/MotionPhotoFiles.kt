package uts.dlbvideotolivephoto.android

import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File
import java.io.IOException

object MotionPhotoFiles {
  private const val XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\u0000"

  /**
   * Camera XMP that marks the image as a motion photo shown at coverUs, and Container XMP that
   * lists the primary JPEG and the MP4 appended after it, with its byte length.
   */
  private fun xmp(coverUs: Long, videoLength: Long) = """<?xpacket begin="${'\uFEFF'}" id="W5M0MpCehiHzreSzNTczkc9d"?>
<x:xmpmeta xmlns:x="adobe:ns:meta/">
  <rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#">
    <rdf:Description rdf:about=""
        xmlns:Camera="http://ns.google.com/photos/1.0/camera/"
        xmlns:Container="http://ns.google.com/photos/1.0/container/"
        xmlns:Item="http://ns.google.com/photos/1.0/container/item/"
        Camera:MotionPhoto="1"
        Camera:MotionPhotoVersion="1"
        Camera:MotionPhotoPresentationTimestampUs="$coverUs">
      <Container:Directory>
        <rdf:Seq>
          <rdf:li rdf:parseType="Resource">
            <Container:Item Item:Mime="image/jpeg" Item:Semantic="Primary" Item:Length="0" Item:Padding="0"/>
          </rdf:li>
          <rdf:li rdf:parseType="Resource">
            <Container:Item Item:Mime="video/mp4" Item:Semantic="MotionPhoto" Item:Length="$videoLength"/>
          </rdf:li>
        </rdf:Seq>
      </Container:Directory>
    </rdf:Description>
  </rdf:RDF>
</x:xmpmeta>
<?xpacket end="w"?>"""

  /**
   * Writes the cover JPEG with the motion photo XMP in an APP1 segment, followed by the clip's MP4
   * bytes.
   */
  fun assemble(job: MediaJob, cover: File, clip: File, coverUs: Long, output: File) {
    val jpeg = cover.readBytes()
    if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) throw IOException("封面不是 JPEG")
    // The XMP segment goes after the start marker and any APP0 (JFIF) segment, which must come
    // first.
    var at = 2
    while (at + 4 <= jpeg.size && jpeg[at] == 0xFF.toByte() && jpeg[at + 1] == 0xE0.toByte()) {
      at += 2 + ((jpeg[at + 2].toInt() and 0xFF) shl 8 or (jpeg[at + 3].toInt() and 0xFF))
    }
    if (at > jpeg.size) throw IOException("封面 JPEG 无效")
    val segment = (XMP_NAMESPACE + xmp(coverUs, clip.length())).toByteArray(Charsets.UTF_8)
    // The segment length counts its own two bytes and must fit in them.
    val length = segment.size + 2
    if (length > 0xFFFF) throw IOException("XMP 过长")
    output.outputStream().buffered().use { out ->
      out.write(jpeg, 0, at)
      out.write(byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (length shr 8).toByte(), length.toByte()))
      out.write(segment)
      out.write(jpeg, at, jpeg.size - at)
      clip.inputStream().use { MediaFiles.copy(job, it, out) }
    }
  }

  /**
   * Adds the motion photo to the gallery's images: inserted as pending, written, then published.
   * A row whose writing fails is removed.
   */
  fun save(job: MediaJob, file: File, clipMeta: VideoMeta): Uri {
    val resolver = job.context.contentResolver
    val now = System.currentTimeMillis()
    val values = ContentValues().apply {
      // Names ending in "MP.jpg" mark motion photos for gallery apps.
      put(MediaStore.Images.Media.DISPLAY_NAME, "LIVE_${now}_MP.jpg")
      put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
      put(MediaStore.Images.Media.DATE_TAKEN, now)
      put(MediaStore.Images.Media.WIDTH, clipMeta.width)
      put(MediaStore.Images.Media.HEIGHT, clipMeta.height)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
      ?: throw MediaFailure("SAVE_FAILED", "保存失败，请重试")
    try {
      val output = resolver.openOutputStream(uri, "w") ?: throw IOException("无法写入相册")
      output.use { out -> file.inputStream().use { MediaFiles.copy(job, it, out) } }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
      }
      return uri
    } catch (error: Throwable) {
      try { resolver.delete(uri, null, null) } catch (_: Exception) {}
      throw DlbVideoToLivePhotoAndroid.classify(error, "SAVE_FAILED")
    }
  }
}
