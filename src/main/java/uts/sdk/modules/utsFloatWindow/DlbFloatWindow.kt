/*
 * Handles the overlay permission and screen metrics for a float window. Showing, closing and
 * querying the window are handed to the package functions createdWindow, closeWindow and
 * isWindowShown. open creates the window only when the overlay permission is already granted.
 * Otherwise it opens the system settings screen and returns a status string, so callers must call
 * open again after the user grants permission.
 */
package uts.sdk.modules.utsFloatWindow

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.times

open class DlbFloatWindow() {

	open fun checkOverlayPermission(): Boolean{
		return Settings.canDrawOverlays(UTSAndroid.getAppContext());
	}
	open fun requestOverlayPermission(): Unit {
		val appContext: Context? = UTSAndroid.getAppContext();
		val packageName: String? = appContext?.getPackageName();
		// The "package:" URI points the settings screen at this app's own entry.
		val intent: Intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:".plus(packageName)));
		UTSAndroid.getUniActivity()!!.startActivityForResult(intent, 100);
	}
	open fun getScreenWidth(): Number{
    val appContext: Context? = UTSAndroid.getAppContext();
    return appContext!!.getResources()
      .getDisplayMetrics()
      .widthPixels;
	}
	open fun convertHtmlPxToAndroidPx(px: Number): Number{
        val appContext: Context? = UTSAndroid.getAppContext();
        val density: Number = appContext!!.getResources()
          .getDisplayMetrics()
          .density;
        // The result is rounded to whole pixels, so density 3 and px 20 give 60.
        return Math.round(density * px);
	}
	open fun open(openParams: OpenParams?):String{
        console.log(openParams);
        val appContext: Context? = UTSAndroid.getAppContext();

        if (!checkOverlayPermission()) {
          requestOverlayPermission();
          return "暂未权限";
        } else {
          createdWindow(appContext, openParams);
          return "打开成功";
        }
  }
  open fun close():String{
    closeWindow();
  	return "关闭成功";
  }
  open fun isShow():Boolean{
  return isWindowShown();
  }
}
