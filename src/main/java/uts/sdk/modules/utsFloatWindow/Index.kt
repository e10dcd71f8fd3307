package uts.sdk.modules.utsFloatWindow

import io.dcloud.uts.UTSObject

/** Where the float window sits: type 0–8 picks a cell of a 3x3 grid, x and y offset it. */
open class Gravity(var type: Int = 0, var x: Int = 0, var y: Int = 0) : UTSObject()
