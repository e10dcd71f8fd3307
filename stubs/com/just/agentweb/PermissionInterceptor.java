// Replacement for AgentWeb's PermissionInterceptor (com.just.agentweb); AgentWeb is a WebView library
// that no registry here serves. Written from its callers in WindowFloatManger.
package com.just.agentweb;

public interface PermissionInterceptor {
    /** Sees a page's permission request first; true means it has handled it. */
    boolean intercept(String url, String[] permissions, String action);
}
