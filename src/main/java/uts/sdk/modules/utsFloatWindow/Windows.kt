/*
 * Shows one draggable WebView overlay window above other content and closes it on request,
 * including close commands posted from the loaded page. createdWindow builds the layout params and
 * the WebView, registers a JS interface and, after each page load, a script that forwards page
 * messages to it, then adds the view; closeWindow removes and destroys the view. Top-level vars
 * hold the WindowManager, the WebView and the showing flag for that one window, plus the drag
 * start positions shared between touch events. Both entry points re-post themselves to the main
 * looper when called from another thread, so the work runs later and the caller returns first.
 */
package uts.sdk.modules.utsFloatWindow

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import io.dcloud.uts.console
import org.json.JSONObject

/**
 * Name under which the JS interface is registered and under which the injected script reaches it
 * as window.<name>; both uses must agree.
 */
private const val JS_BRIDGE_NAME = "utsFloatWindow"

// 拖动状态管理
var isDragging = false
/**
 * On ACTION_DOWN, initialX and initialY take the window's params.x and params.y, and initialTouchX
 * and initialTouchY take the raw screen coordinates; each MOVE is measured from these, not from
 * the previous move.
 */
var initialX = 0
var initialY = 0
var initialTouchX = 0f
var initialTouchY = 0f

// 窗口管理
var floatWindowManager: WindowManager? = null
/**
 * A non-null floatWebView marks an active window; createdWindow and closeWindow read it with
 * floatWindowManager to decide whether there is a view to remove.
 */
var floatWebView: WebView? = null
var isWindowShowing = false

/**
 * Null, empty or blank messages are dropped after trimming; only close commands have an effect,
 * and everything else is ignored.
 */
internal fun handleH5Message(message: String?) {
    val msg = message?.trim()
    if (msg.isNullOrEmpty()) return
    if (isCloseMessage(msg)) {
        closeWindow()
        return
    }
}

/**
 * Matches a bare command compared case-insensitively, so "Close" or "utsFloatWindow.close" both
 * match. It also matches a JSON object whose type, action, method, event or cmd field equals close
 * ignoring case, e.g. {"action":"CLOSE"}. Text that is neither, JSON arrays included, fails the
 * JSONObject parse and yields false.
 */
private fun isCloseMessage(message: String): Boolean {
    val normalized = message.lowercase()
    if (normalized == "close" || normalized == "closewindow" || normalized == "utsfloatwindow.close") {
        return true
    }
    try {
        val json = JSONObject(message)
        return listOf("type", "action", "method", "event", "cmd").any { key ->
            json.optString(key).lowercase() == "close"
        }
    } catch (_: Exception) {
        return false
    }
}

/**
 * Runs after every page load; the window flag turns a second run on the same page into a no-op,
 * while a new page gets a fresh window object and is patched again. Strings are forwarded as is
 * and other values JSON-stringified. Each window.postMessage call is forwarded before the original
 * runs, and the data of every message event is forwarded too; forwarding errors are swallowed.
 */
private fun injectH5MessageBridge(webview: WebView) {
    webview.evaluateJavascript(
        """
        (function () {
          if (window.__utsFloatWindowBridgeInstalled) return;
          window.__utsFloatWindowBridgeInstalled = true;
          function sendToNative(message) {
            try {
              var payload = typeof message === 'string' ? message : JSON.stringify(message);
              window.$JS_BRIDGE_NAME.postMessage(payload);
            } catch (error) {}
          }
          window.utsFloatWindowPostMessage = sendToNative;
          var originPostMessage = window.postMessage;
          window.postMessage = function (message, targetOrigin, transfer) {
            sendToNative(message);
            return originPostMessage.apply(window, arguments);
          };
          window.addEventListener('message', function (event) {
            sendToNative(event.data);
          });
        })();
        """.trimIndent(),
        null
    )
}

/**
 * Defaults are 200 wide and 600 high. In landscape the two are swapped, so the defaults give
 * 600x200, while any other screenMode gives 200x600; resolveWindowHeight mirrors this logic, and
 * the two must stay in step.
 */
private fun resolveWindowWidth(openParams: OpenParams?): Int {
    val width = openParams?.width ?: 200
    val height = openParams?.height ?: 600
    return if (openParams?.screenMode == "landscape") {
        height
    } else {
        width
    }
}

private fun resolveWindowHeight(openParams: OpenParams?): Int {
    val width = openParams?.width ?: 200
    val height = openParams?.height ?: 600
    return if (openParams?.screenMode == "landscape") {
        width
    } else {
        height
    }
}

/**
 * Replaces any existing window, then builds and shows a new one; when called off the main thread
 * it only schedules itself and returns at once.
 */
fun createdWindow(context: Context?, openParams: OpenParams?) {
    console.log(openParams)
    // 必须在主线程执行窗口操作
    if (Looper.myLooper() != Looper.getMainLooper()) {
        Handler(Looper.getMainLooper()).post {
            createdWindow(context, openParams)
        }
        return
    }

    // 获取窗口管理器
    val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    floatWindowManager = windowManager
    // Only one window is kept: an existing WebView is removed and destroyed first, and the fields
    // are cleared even if removal throws, so a failed remove never leaves a stale reference.
    val existingWebView = floatWebView
    if (existingWebView != null) {
        try {
            windowManager.removeView(existingWebView)
        } catch (e: Exception) {
            console.log("remove old window failed: ${e.message}")
        } finally {
            existingWebView.destroy()
            floatWebView = null
            isWindowShowing = false
        }
    }

    // 配置窗口参数
    val params = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
    } else {
        // 根据 pattern 参数选择窗口类型：1 为 TYPE_SYSTEM_ALERT，其他为 TYPE_APPLICATION
        val windowType = if (openParams?.pattern == 1) {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        } else {
            WindowManager.LayoutParams.TYPE_APPLICATION
        }
        WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            windowType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
    }
    // These assignments override the format and flags given to the constructor, so in either
    // branch the window is RGBA_8888 and not focusable.
    params.format = PixelFormat.RGBA_8888
    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    // Types 0 to 8 map a 3x3 grid read row by row from top-left, so 5 is the right edge,
    // vertically centred; null or other values fall back to top-left. The x and y below are
    // offsets from that anchor.
    params.gravity = when (openParams?.gravity?.type) {
        0 -> Gravity.TOP or Gravity.START
        1 -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        2 -> Gravity.TOP or Gravity.END
        3 -> Gravity.START or Gravity.CENTER_VERTICAL
        4 -> Gravity.CENTER
        5 -> Gravity.END or Gravity.CENTER_VERTICAL
        6 -> Gravity.BOTTOM or Gravity.START
        7 -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        8 -> Gravity.BOTTOM or Gravity.END
        else -> Gravity.TOP or Gravity.START
    }
    params.x = openParams?.gravity?.x ?: 0
    params.y = openParams?.gravity?.y ?: 0
    params.width = resolveWindowWidth(openParams)
    params.height = resolveWindowHeight(openParams)

    // 初始化 WebView
    val webView = WebView(context)

    // 配置 WebView 设置
    val webSettings = webView.settings
    webSettings.javaScriptEnabled = true
    webSettings.domStorageEnabled = true
    webSettings.allowFileAccess = true
    webSettings.loadsImagesAutomatically = true
    webSettings.useWideViewPort = true
    webSettings.loadWithOverviewMode = true
    // 允许混合内容（HTTP/HTTPS）
    webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    // The bridge object is exposed to page script under JS_BRIDGE_NAME, and the onPageFinished
    // hook then installs the script that calls it.
    webView.addJavascriptInterface(FloatWindowJsBridge(), JS_BRIDGE_NAME)
    webView.webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            view?.let { injectH5MessageBridge(it) }
        }
    }
    floatWebView = webView
    // 加载页面
    val targetUrl = openParams?.url ?: "https://www.baidu.com"
    webView.loadUrl(targetUrl)

    // 设置触摸事件监听器 - 支持点击和拖动
    webView.setOnTouchListener { view, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 记录初始位置
                isDragging = false
                initialX = params.x
                initialY = params.y
                initialTouchX = event.rawX
                initialTouchY = event.rawY
                // 不消耗事件，让 WebView 也能接收到点击事件
                false
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = (event.rawX - initialTouchX).toInt()
                val deltaY = (event.rawY - initialTouchY).toInt()

                // 如果移动距离超过阈值，则判定为拖动
                if (!isDragging && (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10)) {
                    isDragging = true
                }

                if (isDragging) {
                    // 拖动悬浮窗; offsets from a right or bottom anchor count inward, so the
                    // finger's travel is subtracted there.
                    val fromEnd = (params.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.END
                    val fromBottom = (params.gravity and Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                    // Example: with END gravity, params.x 50 and the finger moved 30 px right, x
                    // becomes 20, which moves the window 30 px right because the offset counts
                    // from the right edge.
                    params.x = initialX + if (fromEnd) -deltaX else deltaX
                    params.y = initialY + if (fromBottom) -deltaY else deltaY
                    windowManager.updateViewLayout(webView, params)
                    // 消耗事件，防止 WebView 处理
                    true
                } else {
                    // 未达到拖动阈值，让 WebView 处理点击事件
                    false
                }
            }
            MotionEvent.ACTION_UP -> {
                // 重置拖动状态，事件仍交给 WebView 处理
                console.log(isDragging)
                isDragging = false
                false
            }
            // Resetting here too makes the next gesture start as a tap even if this one was
            // cancelled mid-drag.
            MotionEvent.ACTION_CANCEL -> {
                isDragging = false
                false
            }
            else -> {
                false
            }
        }
    }

    // 添加到窗口管理器并显示
    try {
        // If addView throws, the WebView is destroyed and the fields are reset so isWindowShown
        // reports false and a later close is ignored rather than removing a view never added.
        windowManager.addView(webView, params)
        windowManager.updateViewLayout(webView, params)
        isWindowShowing = true
    } catch (e: Exception) {
        webView.destroy()
        floatWebView = null
        isWindowShowing = false
        Toast.makeText(
            context,
            "失败: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}

/**
 * With no active window it only logs and returns, so repeated calls do nothing after the first.
 */
fun closeWindow() {
    // 必须在主线程执行窗口操作
    if (Looper.myLooper() != Looper.getMainLooper()) {
        Handler(Looper.getMainLooper()).post {
            closeWindow()
        }
        return
    }

    val windowManager = floatWindowManager
    val targetWebView = floatWebView
    if (windowManager == null || targetWebView == null) {
        console.log("closeWindow ignored: no active window")
        return
    }

    try {
        windowManager.removeView(targetWebView)
        console.log("closeWindow success")
    } catch (e: Exception) {
        console.log("closeWindow failed: ${e.message}")
    } finally {
        // The WebView is destroyed and state cleared in finally so a failed removeView still lets
        // the next createdWindow start fresh.
        targetWebView.destroy()
        floatWebView = null
        isWindowShowing = false
    }
}

/**
 * Reflects state only after the main-thread work has run; right after an off-thread createdWindow
 * or closeWindow call it may still return the old value.
 */
fun isWindowShown(): Boolean {
    return isWindowShowing
}
