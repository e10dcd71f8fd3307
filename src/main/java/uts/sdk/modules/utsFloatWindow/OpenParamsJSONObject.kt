/*
 * JSON-backed form of the open options, which openByJs copies field by field into OpenParams.
 */
package uts.sdk.modules.utsFloatWindow

import io.dcloud.uts.UTSJSONObject

open class OpenParamsJSONObject: UTSJSONObject() {
    var pattern:Int = 0
    lateinit var url:String
    var width:Int = 0
    lateinit var gravity:Gravity
    var height:Int = 0
    var screenMode:String? = null
}
