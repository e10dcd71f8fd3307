// Replacement for EasyFloat's SidePattern (com.lzf.easyfloat.enums); EasyFloat is a floating-window
// library that no registry here serves. Written from its callers in WindowFloatManger.
package com.lzf.easyfloat.enums;

/**
 * Where a dragged float settles within its border: DEFAULT where it is dropped; LEFT .. AUTO_SIDE
 * keep it at that side (AUTO_*: the nearer one) while it is dragged too; each RESULT_* lets it move
 * freely and settles it like the value seven places before it when the drag ends. EasyFloat relies
 * on this order.
 */
public enum SidePattern {
    DEFAULT, LEFT, RIGHT, TOP, BOTTOM, AUTO_HORIZONTAL, AUTO_VERTICAL, AUTO_SIDE,
    RESULT_LEFT, RESULT_RIGHT, RESULT_TOP, RESULT_BOTTOM, RESULT_HORIZONTAL, RESULT_VERTICAL, RESULT_SIDE
}
