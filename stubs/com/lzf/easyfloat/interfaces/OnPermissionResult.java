// Replacement for EasyFloat's OnPermissionResult (com.lzf.easyfloat.interfaces); EasyFloat is a
// floating-window library that no registry here serves. Written from its callers in WindowFloatManger.
package com.lzf.easyfloat.interfaces;

public interface OnPermissionResult {
    /** Whether the overlay permission is held once the request is over. */
    void permissionResult(boolean isOpen);
}
