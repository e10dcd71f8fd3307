/*
 * Tests the float window's JS-facing calls: the overlay permission check and request, screen width
 * and px conversion, and opening a WebView overlay with size, gravity, offsets and landscape mode.
 * It also covers replacement on a second open, closing through the page bridge, and dragging. The
 * shown views are read from the shadow window manager of the application context, after the main
 * looper is idled. setUp installs a fresh activity as the host and closes any window first, so
 * every test starts with none shown.
 */
package uts.sdk.modules.utsFloatWindow

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.WebView
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-440dpi")
class DlbFloatWindowByJsTest {
    private lateinit var activity: Activity
    private val window = DlbFloatWindowByJs()

    @Before
    fun setUp() {
        // A fully set-up activity is used as the host, because the permission request starts an
        // activity from it.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.hostActivity = activity
        UTSAndroid.hostContext = activity.applicationContext
        window.closeByJs()
    }

    private fun views(): List<WebView> {
        // Idled first so that views added or removed through the main looper are settled.
        shadowOf(Looper.getMainLooper()).idle()
        val wm = activity.applicationContext.getSystemService(Context.WINDOW_SERVICE)
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<WebView>()
    }

    private fun open(type: Int = 0, x: Int = 0, y: Int = 0, mode: String? = null): String {
        // Each open grants the overlay permission first.
        ShadowSettings.setCanDrawOverlays(true)
        return window.openByJs(OpenParamsJSONObject().apply {
            // The url carries the type, so a test can tell which open is being shown.
            url = "https://example.com/$type"
            width = 300
            height = 200
            gravity = Gravity(type, x, y)
            screenMode = mode
        })
    }

    private fun params(view: WebView) = view.layoutParams as WindowManager.LayoutParams

    @Test
    fun overlayPermissionIsCheckedAndRequestedForThisPackage() {
        ShadowSettings.setCanDrawOverlays(false)
        // The check follows the current overlay permission without caching it.
        assertFalse(window.checkOverlayPermissionByJs())
        window.requestOverlayPermissionByJs()
        // The request is started for a result, with this package's uri as data.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:${activity.packageName}", intent.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(window.checkOverlayPermissionByJs())
    }

    @Test
    fun screenWidthAndPxConversionFollowTheDensity() {
        assertEquals(990, window.getScreenWidthByJs().toInt())
        // Conversion is by density: 100 × 2.75 = 275, and 2 × 2.75 = 5.5 becomes 6.
        assertEquals(275, window.convertHtmlPxToAndroidPxByJs(100))
        assertEquals(6, window.convertHtmlPxToAndroidPxByJs(2))
    }

    @Test
    fun openWithoutPermissionAsksAndShowsNothing() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without permission, a refusal message is returned, the settings screen is requested and
        // no view is added.
        assertEquals("暂未权限", window.openByJs(OpenParamsJSONObject().apply { url = "x"; gravity = Gravity() }))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivityForResult.intent.action)
        assertTrue(views().isEmpty())
        assertFalse(window.isShowByJs())
    }

    @Test
    fun openShowsTheUrlWithSizeGravityAndOffsets() {
        // Type 8 is bottom-end. The offsets 15 and 25 become the x and y of the layout params.
        assertEquals("打开成功", open(8, 15, 25))
        val view = views().single()
        assertEquals("https://example.com/8", shadowOf(view).lastLoadedUrl)
        val p = params(view)
        // Width and height are passed through unchanged, with no density conversion.
        assertEquals(listOf(300, 200, 15, 25), listOf(p.width, p.height, p.x, p.y))
        assertEquals(android.view.Gravity.BOTTOM or android.view.Gravity.END, p.gravity)
        assertTrue(window.isShowByJs())
    }

    @Test
    fun gravityTypesFollowTheGridAndLandscapeSwapsTheSize() {
        val g = android.view.Gravity::class.java
        // Types 0 to 8 cover a 3x3 grid row by row. Type 9, outside it, falls back to top-start.
        val expected = listOf("TOP START", "TOP CENTER_HORIZONTAL", "TOP END", "START CENTER_VERTICAL", "CENTER",
            "END CENTER_VERTICAL", "BOTTOM START", "BOTTOM CENTER_HORIZONTAL", "BOTTOM END", "TOP START")
        expected.forEachIndexed { type, names ->
            open(type)
            // Builds the expected flags by OR-ing Gravity constants looked up by name through
            // reflection.
            val value = names.split(" ").fold(0) { acc, n -> acc or g.getField(n).getInt(null) }
            assertEquals("type $type", value, params(views().single()).gravity)
        }
        // Landscape swaps the size, giving 200 wide and 300 high.
        open(mode = "landscape")
        val p = params(views().single())
        assertEquals(listOf(200, 300), listOf(p.width, p.height))
    }

    @Test
    fun secondOpenReplacesTheFirstAndCloseRemovesIt() {
        open(1)
        open(2)
        // The second open replaces the first, leaving a single view with the second url.
        assertEquals("https://example.com/2", shadowOf(views().single()).lastLoadedUrl)
        assertEquals("关闭成功", window.closeByJs())
        assertTrue(views().isEmpty())
        assertFalse(window.isShowByJs())
        // Closing with nothing shown still reports success.
        assertEquals("关闭成功", window.closeByJs())
    }

    @Test
    fun thePageClosesTheWindowThroughTheBridge() {
        val closers = listOf<(FloatWindowJsBridge) -> Unit>(
            { it.close() }, { it.postMessage(" Close ") }, { it.postMessage("{\"cmd\":\"close\"}") },
            { it.postMessage("{\"type\":\"CLOSE\"}") })
        for (close in closers) {
            open()
            // The page bridge is registered under the name utsFloatWindow.
            val bridge = shadowOf(views().single()).getJavascriptInterface("utsFloatWindow") as FloatWindowJsBridge
            // Plain text, another JSON type and broken JSON all leave the window open.
            bridge.postMessage("hello")
            bridge.postMessage("{\"type\":\"resize\"}")
            bridge.postMessage("{broken")
            assertTrue(window.isShowByJs())
            close(bridge)
            assertTrue(views().isEmpty())
            assertFalse(window.isShowByJs())
        }
    }

    @Test
    fun aDragMovesTheWindowByTheFingersTravelAndATapDoesNot() {
        // Offsets of a window at the bottom right count inward from those edges.
        for ((type, moved) in listOf(0 to listOf(80, 100), 8 to listOf(20, 20))) {
            open(type, 50, 60)
            val view = views().single()
            // The arguments are down time, event time, action, x, y and meta state.
            fun touch(action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
            touch(MotionEvent.ACTION_DOWN, 100f, 100f)
            // A move of (5, 8) counts as a tap and leaves the offsets unchanged.
            touch(MotionEvent.ACTION_MOVE, 105f, 108f)
            touch(MotionEvent.ACTION_UP, 105f, 108f)
            assertEquals(listOf(50, 60), listOf(params(view).x, params(view).y))
            touch(MotionEvent.ACTION_DOWN, 100f, 100f)
            touch(MotionEvent.ACTION_MOVE, 130f, 140f)
            touch(MotionEvent.ACTION_UP, 130f, 140f)
            assertEquals("type $type", moved, listOf(params(view).x, params(view).y))
        }
    }
}
