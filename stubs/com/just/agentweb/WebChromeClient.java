// Replacement for AgentWeb's WebChromeClient (com.just.agentweb); AgentWeb is a WebView library that
// no registry here serves. Written from its callers in WindowFloatManger: the platform's client, with
// a page's permission request going first to the PermissionInterceptor given to AgentWeb.
package com.just.agentweb;

import android.webkit.PermissionRequest;

public class WebChromeClient extends android.webkit.WebChromeClient {

    PermissionInterceptor permissionInterceptor;

    /** The request goes to the interceptor first; if it does not handle it, the platform does. */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (permissionInterceptor != null && permissionInterceptor.intercept(
                String.valueOf(request.getOrigin()), request.getResources(), "onPermissionRequest")) {
            return;
        }
        super.onPermissionRequest(request);
    }
}
