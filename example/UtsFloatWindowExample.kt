package example

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import uts.sdk.modules.utsFloatWindow.DlbFloatWindowByJs
import uts.sdk.modules.utsFloatWindow.Gravity
import uts.sdk.modules.utsFloatWindow.OpenParamsJSONObject

fun utsFloatWindowExample() {
    val window = DlbFloatWindowByJs()
    println("utsFloatWindow.checkOverlayPermissionByJs() -> ${window.checkOverlayPermissionByJs()}")
    println("utsFloatWindow.getScreenWidthByJs() -> ${window.getScreenWidthByJs()}")
    println("utsFloatWindow.convertHtmlPxToAndroidPxByJs(100) -> ${window.convertHtmlPxToAndroidPxByJs(100)}")
    val params = OpenParamsJSONObject().apply {
        url = "https://example.com/"
        width = 300
        height = 200
        gravity = Gravity(4, 0, 0)
    }
    println("utsFloatWindow.openByJs(...) without permission -> ${window.openByJs(params)}")
    ShadowSettings.setCanDrawOverlays(true)
    println("utsFloatWindow.openByJs(...) -> ${window.openByJs(params)}")
    shadowOf(Looper.getMainLooper()).idle()
    println("utsFloatWindow.isShowByJs() -> ${window.isShowByJs()}")
    println("utsFloatWindow.closeByJs() -> ${window.closeByJs()}")
    println("utsFloatWindow.isShowByJs() -> ${window.isShowByJs()}")
}
