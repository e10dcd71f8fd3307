package example

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.webkit.ConsoleMessage
import com.lzf.easyfloat.WindowFloatManger
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import uts.sdk.modules.androidFloatwindow.FloatWindowByJs

fun androidFloatwindowExample() {
    val fw = FloatWindowByJs()
    fun say(call: String, result: Any? = Unit) = println("androidFloatwindow.$call" + if (result == Unit) "" else " -> $result")
    fun cb(name: String) = UTSCallback { println("androidFloatwindow.$name called back with ${it.toList()}") }
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    say("isHavePermisionByJs(CAMERA)", fw.isHavePermisionByJs(CAMERA))
    say("requestPermisonsByJs(CAMERA, callback)")
    fw.requestPermisonsByJs(CAMERA, cb("requestPermisonsByJs"))
    UTSAndroid.onRequestPermissionsResult(arrayOf(CAMERA), intArrayOf(PERMISSION_GRANTED)) // the user allows
    say("checkPermissionByJs()", fw.checkPermissionByJs())
    ShadowSettings.setCanDrawOverlays(true) // the user has allowed overlays in the settings
    say("requestPermisionByJs(callback)")
    fw.requestPermisionByJs(cb("requestPermisionByJs"))

    fw.onSetWebViewConsoleByJs(cb("onSetWebViewConsoleByJs"))
    fw.onListenerWebDataByJs(cb("onListenerWebDataByJs"))
    say("setFixedWidthHeightByJs(true, 200, 120); setGravityMoreByJs(8, 10, 10); setSidePatternByJs(5); createAndShowByJs()")
    fw.setFixedWidthHeightByJs(true, 200, 120)
    fw.setGravityMoreByJs(8, 10, 10)
    fw.setSidePatternByJs(5)
    fw.createAndShowByJs()
    idle()
    say("isShowByJs()", fw.isShowByJs())
    fw.loadStaticHtmlFileByJs("/index.html")
    say("loadStaticHtmlFileByJs(\"/index.html\"); getWebViewByJs().url", fw.getWebViewByJs().url)
    val web = shadowOf(fw.getWebViewByJs())
    fw.sendDataToJsByJs(1, "it's me")
    say("sendDataToJsByJs(1, \"it's me\"); the page runs", web.lastEvaluatedJavascript)
    println("(the page calls uniapp.sendDataToUni(2, \"hi\") and console.log(\"ready\") on its line 12)")
    (web.getJavascriptInterface("uniapp") as WindowFloatManger.WebAppInterface).sendDataToUni(2, "hi")
    web.webChromeClient.onConsoleMessage(ConsoleMessage("ready", "index.html", 12, ConsoleMessage.MessageLevel.LOG))

    fw.hideByJs()
    say("hideByJs(); isShowByJs()", fw.isShowByJs())
    fw.showByJs()
    say("showByJs(); isShowByJs()", fw.isShowByJs())
    fw.setGravityByJs(4)
    fw.updateWindowByJs()
    say("setGravityByJs(4); updateWindowByJs()")
    fw.showOnePxWindowByJs(true)
    fw.showOnePxWindowByJs(false)
    say("showOnePxWindowByJs(true); showOnePxWindowByJs(false)")
    say("convertHtmlPxToAndroidPxByJs(100)", fw.convertHtmlPxToAndroidPxByJs(100))
    say("convertAndroidPxToHtmlPxByJs(100)", fw.convertAndroidPxToHtmlPxByJs(100))
    say("getPkgNameByJs()", fw.getPkgNameByJs())
    say("runInMainThreadByJs(callback)")
    fw.runInMainThreadByJs(cb("runInMainThreadByJs"))
    idle()
    fw.dismissByJs()
    say("dismissByJs(); isShowByJs()", fw.isShowByJs())
    fw.destoyWebViewByJs()
    idle()
    say("destoyWebViewByJs()")
}
