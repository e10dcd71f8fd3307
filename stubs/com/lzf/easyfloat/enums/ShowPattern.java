// Replacement for EasyFloat's ShowPattern (com.lzf.easyfloat.enums); EasyFloat is a floating-window
// library that no registry here serves. Written from its callers in WindowFloatManger.
package com.lzf.easyfloat.enums;

/** When a float is visible: only on the activity it was made from, while the app is in the foreground, while it is in the background, or always. */
public enum ShowPattern {
    CURRENT_ACTIVITY, FOREGROUND, BACKGROUND, ALL_TIME
}
