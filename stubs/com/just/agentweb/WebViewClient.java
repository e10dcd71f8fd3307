// Replacement for AgentWeb's WebViewClient (com.just.agentweb); AgentWeb is a WebView library that no
// registry here serves. Written from its callers in WindowFloatManger, which extend it: the platform's
// client as it is.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
