// The start: plays the uni-app host under Robolectric. It sets up an activity, hands it to the
// io.dcloud.uts stand-in, and calls each module's *ByJs entry points as a page would, printing what
// each returns or calls back. Run it with the command in README.md.
package example

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// ContentResolver.loadThumbnail decodes through ImageDecoder, which needs native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        UTSAndroid.hostContext = activity.applicationContext
        UTSAndroid.appId = "__UNI__EXAMPLE"
        utsFloatWindowExample()
        androidFloatwindowExample()
        videoToLivePhotoExample()
        albumExample()
    }
}
