/*
 * Lets WebView JavaScript call close and postMessage, which forward to closeWindow and
 * handleH5Message.
 */
package uts.sdk.modules.utsFloatWindow

import android.webkit.JavascriptInterface

internal class FloatWindowJsBridge() {

    @JavascriptInterface
    fun close() {
        closeWindow();
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        handleH5Message(message);
    }
}
