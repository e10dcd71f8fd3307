// Plain stand-in for media3's Presentation effect (androidx.media3.effect), part of the Transformer
// transcoding engine that no registry here serves: it only keeps the asked output height.
package androidx.media3.effect

class Presentation private constructor(val height: Int) {
  companion object {
    @JvmStatic
    fun createForHeight(height: Int) = Presentation(height)
  }
}
