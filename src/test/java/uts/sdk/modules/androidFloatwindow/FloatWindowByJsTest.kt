package uts.sdk.modules.androidFloatwindow

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.provider.Settings
import android.view.Gravity.BOTTOM
import android.view.Gravity.CENTER
import android.view.Gravity.CENTER_HORIZONTAL
import android.view.Gravity.CENTER_VERTICAL
import android.view.Gravity.LEFT
import android.view.Gravity.RIGHT
import android.view.Gravity.TOP
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.MATCH_PARENT
import android.webkit.ConsoleMessage
import android.widget.LinearLayout
import com.lzf.easyfloat.WindowFloatManger
import com.lzf.easyfloat.WindowFloatManger_bk
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
@Config(qualifiers = "xxhdpi")
class FloatWindowByJsTest {
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val got = mutableListOf<Any?>()
    private lateinit var fw: FloatWindowByJs

    private fun cb() = UTSCallback { got.addAll(it) }

    private fun floats(): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(activity.getSystemService(WindowManager::class.java))
        return wm.views.filter { lp(it).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
    }

    private fun lp(v: View) = v.layoutParams as WindowManager.LayoutParams
    private fun shown() = lp(floats().single())
    private fun place() = shown().let { listOf(it.gravity, it.x, it.y) }
    private fun touch(action: Int, x: Float, y: Float) =
        floats().single().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun assertSettingsOpened() = shadowOf(activity).nextStartedActivity.let {
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.action)
        assertEquals("package:com.lzf.easyfloat", it.dataString)
    }

    @Before
    fun setUp() {
        UTSAndroid.hostActivity = activity
        UTSAndroid.hostContext = activity.applicationContext
        UTSAndroid.appId = "__UNI__T"
        fw = FloatWindowByJs()
    }

    @After
    fun tearDown() {
        fw.dismissByJs()
        fw.showOnePxWindowByJs(false)
    }

    @Test
    fun runtimePermissionAsksTheHostUnlessHeld() {
        assertFalse(fw.isHavePermisionByJs(CAMERA))
        fw.requestPermisonsByJs(CAMERA, cb())
        assertEquals(CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        UTSAndroid.onRequestPermissionsResult(arrayOf(CAMERA), intArrayOf(PERMISSION_DENIED))
        fw.requestPermisonsByJs(CAMERA, cb())
        UTSAndroid.onRequestPermissionsResult(arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED))
        shadowOf(activity.application).grantPermissions(CAMERA)
        assertTrue(fw.isHavePermisionByJs(CAMERA))
        fw.requestPermisonsByJs(CAMERA, cb())
        assertEquals(listOf(false, true, true), got)
    }

    @Test
    fun overlayPermissionIsToldWhenTheUserComesBack() {
        fw.requestPermisionByJs(cb())
        assertSettingsOpened()
        controller.pause().resume()
        fw.requestPermisionByJs(cb())
        assertSettingsOpened()
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(listOf(false), got)
        controller.pause().resume()
        assertTrue(fw.checkPermissionByJs())
        fw.requestPermisionByJs(cb())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf(false, true, true), got)
        fw.goNotifationSettingByJs()
        assertSettingsOpened()
    }

    @Test
    fun gravityMapsTheGridAndOtherValuesToCentre() {
        val grid = listOf(TOP or LEFT, TOP or CENTER_HORIZONTAL, TOP or RIGHT, CENTER_VERTICAL or LEFT, CENTER,
            CENTER_VERTICAL or RIGHT, BOTTOM or LEFT, BOTTOM or CENTER_HORIZONTAL, BOTTOM or RIGHT, CENTER, CENTER)
        for ((type, gravity) in (0..9).plus(-1).zip(grid)) {
            fw.setGravityMoreByJs(type, 5, 7)
            fw.createAndShowByJs()
            assertEquals("type $type", listOf(gravity, 5, 7), place())
            fw.dismissByJs()
        }
        fw.setGravityByJs(7)
        fw.createAndShowByJs()
        assertEquals(listOf(BOTTOM or CENTER_HORIZONTAL, 0, 0), place())
    }

    @Test
    fun settingsMadeRightAfterAConstructionOffTheUiThreadReachTheWindow() {
        thread { fw = FloatWindowByJs().apply { setGravityMoreByJs(8, 5, 7); createAndShowByJs() } }.join()
        assertEquals(listOf(BOTTOM or RIGHT, 5, 7), place())
        fw.dismissByJs()
        var backup: WindowFloatManger_bk? = null
        thread { backup = WindowFloatManger_bk(activity).apply { setGravity(2, 3, 4); createAndShow() } }.join()
        assertEquals(listOf(TOP or RIGHT, 3, 4), place())
        backup!!.dismiss()
    }

    @Test
    fun sizeLocationFocusAndFullscreenReachTheWindow() {
        fw.setFixedWidthHeightByJs(true, 100, 50)
        fw.setLocationByJs(30, 40)
        fw.hasEditTextByJs(true)
        fw.setImmersionStatusBarByJs(true)
        fw.createAndShowByJs()
        var lp = shown()
        assertEquals(listOf(300, 150, TOP or LEFT, 30, 40), listOf(lp.width, lp.height, lp.gravity, lp.x, lp.y))
        assertEquals(FLAG_LAYOUT_NO_LIMITS, lp.flags and (FLAG_LAYOUT_NO_LIMITS or FLAG_NOT_FOCUSABLE))
        fw.setFixedWidthHeightByJs(false, 100, 50)
        fw.hasEditTextByJs(false)
        fw.updateWindowByJs()
        lp = shown()
        assertEquals(listOf(100, 50, FLAG_NOT_FOCUSABLE), listOf(lp.width, lp.height, lp.flags and FLAG_NOT_FOCUSABLE))
        fw.setFullscreenByJs(true)
        fw.updateWindowByJs()
        lp = shown()
        assertEquals(listOf(MATCH_PARENT, MATCH_PARENT, FLAG_FULLSCREEN), listOf(lp.width, lp.height, lp.flags and FLAG_FULLSCREEN))
    }

    @Test
    fun dragStaysWithinTheBorderAndSettlesBySidePattern() {
        fw.setFixedWidthHeightByJs(false, 100, 100)
        fw.setBorderByJs(0, 0, 500, 800)
        fw.setLocationByJs(200, 200)
        fw.setSidePatternByJs(12) // RESULT_HORIZONTAL: free while dragged, then the nearer side
        fw.createAndShowByJs()
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 160f, 900f)
        assertEquals(listOf(TOP or LEFT, 350, 700), place())
        touch(MotionEvent.ACTION_UP, 160f, 900f)
        assertEquals(listOf(TOP or LEFT, 400, 700), place())
        fw.setSidePatternByJs(3) // TOP: kept at the top while dragged
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, -300f, -100f)
        assertEquals(listOf(TOP or LEFT, 90, 0), place())
        touch(MotionEvent.ACTION_UP, -300f, -100f)
        fw.setDragEnableByJs(false)
        touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(MotionEvent.ACTION_MOVE, 300f, 300f)
        assertEquals(listOf(TOP or LEFT, 90, 0), place())
    }

    @Test
    fun showPatternFollowsTheActivity() {
        // pattern -> shown while the activity is resumed, paused, stopped
        val expected = listOf(listOf(true, false, false), listOf(true, true, false),
            listOf(false, false, true), listOf(true, true, true))
        for ((pattern, states) in expected.withIndex()) {
            fw.setShowPatternByJs(pattern)
            fw.createAndShowByJs()
            val seen = listOf(fw.isShowByJs(), controller.pause().let { fw.isShowByJs() },
                controller.stop().let { fw.isShowByJs() })
            controller.restart().resume()
            assertEquals("pattern $pattern", states, seen)
            fw.dismissByJs()
        }
    }

    @Test
    fun showHideDismissShowAgainUpdateDestroy() {
        fw.createAndShowByJs()
        fw.hideByJs()
        assertFalse(fw.isShowByJs())
        fw.showByJs()
        assertTrue(fw.isShowByJs())
        fw.dismissByJs()
        assertFalse(fw.isShowByJs())
        assertEquals(0, floats().size)
        fw.createAndShowByJs()
        assertSame(fw.getWebViewByJs(), (floats().single() as ViewGroup).getChildAt(0))
        fw.setGravityByJs(8)
        fw.updateWindowByJs()
        assertEquals(listOf(BOTTOM or RIGHT, 0, 0), place())
        fw.destoyWebViewByJs()
        floats()
        assertTrue(shadowOf(fw.getWebViewByJs()).wasDestroyCalled())
    }

    @Test
    fun loadsUrlsAndStaticFiles() {
        val web = shadowOf(fw.getWebViewByJs())
        fw.loadUrlByJs("https://example.com/")
        assertEquals("https://example.com/", web.lastLoadedUrl)
        fw.loadStaticHtmlFileByJs("/index.html")
        assertEquals("file:///android_asset/apps/__UNI__T/www/index.html", web.lastLoadedUrl)
    }

    @Test
    fun onePxWindowShowsAndGoes() {
        fw.showOnePxWindowByJs(true)
        val window = floats().single() as ViewGroup
        assertTrue(window.getChildAt(0) is LinearLayout)
        assertEquals(30, lp(window).width)
        fw.showOnePxWindowByJs(false)
        assertEquals(0, floats().size)
    }

    @Test
    fun messagesGoBothWays() {
        val web = shadowOf(fw.getWebViewByJs())
        fw.sendDataToJsByJs(2, "it's\n")
        assertEquals("dataFromUniapp(2,'it\\'s\\n')", web.lastEvaluatedJavascript)
        fw.onListenerWebDataByJs(cb())
        (web.getJavascriptInterface("uniapp") as WindowFloatManger.WebAppInterface).sendDataToUni(3, "hi")
        fw.onSetWebViewConsoleByJs(cb())
        web.webChromeClient.onConsoleMessage(ConsoleMessage("ready", "", 12, ConsoleMessage.MessageLevel.LOG))
        assertEquals(listOf(3, "hi", "12->ready"), got)
    }

    @Test
    fun pxMainThreadPackageAndStartApp() {
        assertEquals(listOf(300, 100, 36), listOf(fw.convertHtmlPxToAndroidPxByJs(100),
            fw.convertAndroidPxToHtmlPxByJs(301), fw.convertHtmlPxToAndroidPxByJs(12.7)))
        var ran = false
        fw.runInMainThreadByJs(UTSCallback { ran = true })
        assertFalse(ran)
        floats()
        assertTrue(ran)
        assertEquals("com.lzf.easyfloat", fw.getPkgNameByJs())
        val pm = shadowOf(activity.packageManager)
        val main = ComponentName("com.other", "com.other.Main")
        pm.installPackage(PackageInfo().apply { packageName = "com.bare" })
        pm.installPackage(PackageInfo().apply { packageName = "com.other" })
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        fw.startAppByJs("com.unknown")
        fw.startAppByJs("com.bare")
        assertNull(shadowOf(activity.application).nextStartedActivity)
        fw.startAppByJs("com.other")
        assertEquals(main, shadowOf(activity.application).nextStartedActivity.component)
    }
}
