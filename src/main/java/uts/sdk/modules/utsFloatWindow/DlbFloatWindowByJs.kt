/*
 * Exposes DlbFloatWindow's methods under ByJs names. Each one calls its base method unchanged,
 * except openByJs. That method copies the fields of an OpenParamsJSONObject into a new OpenParams,
 * or passes null when no object is given.
 */
package uts.sdk.modules.utsFloatWindow

open class DlbFloatWindowByJs: DlbFloatWindow() {
	open fun checkOverlayPermissionByJs(): Boolean{
         return checkOverlayPermission();
	}
	open fun requestOverlayPermissionByJs(): Unit{
         return requestOverlayPermission();
	}
	open fun getScreenWidthByJs(): Number{
         return getScreenWidth();
	}
	open fun convertHtmlPxToAndroidPxByJs(px: Number):Number{
         return convertHtmlPxToAndroidPx(px);
	}
	open fun openByJs(openParams: OpenParamsJSONObject?):String{
         return open(if (openParams != null) OpenParams(
           openParams.pattern,
           openParams.url,
           openParams.width,
           openParams.height,
           openParams.gravity,
           openParams.screenMode
         ) else null);
	}
	open fun closeByJs():String{
        return close();
	}
	open fun isShowByJs():Boolean{
        return isShow();
	}
}
