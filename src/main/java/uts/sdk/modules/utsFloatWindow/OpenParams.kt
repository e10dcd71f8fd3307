/*
 * Typed options for opening the float window. The constructor requires url and gravity. pattern,
 * width and height default to 0, and screenMode defaults to null. Only screenMode lacks
 * @JsonNotNull.
 */
package uts.sdk.modules.utsFloatWindow

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class OpenParams: UTSObject {
	@JsonNotNull
	var pattern: Int = 0;
	@JsonNotNull
	var url: String;
	@JsonNotNull
	var width: Int = 0;
	@JsonNotNull
	var height: Int = 0
   @JsonNotNull
   var gravity:Gravity ;
	var screenMode: String? = null
	constructor(pattern: Int = 0, url: String, width: Int = 0, height: Int = 0, gravity:Gravity, screenMode: String? = null) : super() {
		this.pattern = pattern;
		this.url = url;
		this.width = width;
		this.height = height;
        this.gravity=gravity;
		this.screenMode = screenMode;
	}
}
