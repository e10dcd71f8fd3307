/*
 * Wraps a WindowFloatManger bound to the current uni activity and forwards float-window setup,
 * display, WebView loading and JS messaging calls to it, converting UTS Number arguments to Int.
 * Listeners for console output, web data and permission results wrap plain Kotlin lambdas. Runtime
 * and overlay permission requests go through UTSAndroid. WebView teardown is posted to the main
 * dispatcher, and startApp launches another installed app's launcher activity. Construction needs
 * getUniActivity() to be non-null, because init dereferences it with !!.
 */
package uts.sdk.modules.androidFloatwindow

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView

import com.lzf.easyfloat.WindowFloatManger

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.console
import io.dcloud.uts.utsArrayOf

open class FloatWindow {

    open lateinit var manger: WindowFloatManger
    /**
     * 检查权限
     */
    public fun isHavePermision(pername:String):Boolean{
        // Checks a single permission wrapped in a one-element array; the !! throws if either the
        // activity or the returned result is null.
        return  UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, utsArrayOf(pername))!!
    }
    /**
     * 检查并请求权限
     */
    public fun requestPermisons(pername:String,callback:((Boolean)->Unit)){
        // When already granted, no request is shown and the callback gets true synchronously.
        if(isHavePermision(pername)){
            callback(true)
           return
        }
        // The first lambda is the grant path and passes true without consulting allRight; the
        // second is the denial path and passes false.
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, utsArrayOf(pername), fun(allRight: Boolean, p: UTSArray<String>){
            console.log(p)
            callback(true)
        },  fun(doNotAskAgain: Boolean, p: UTSArray<String>){
            callback(false)
            console.log(p)
        })
    }
    /**
     * 跳转设置
     */
    public fun goNotifationSetting(){
        // The package: URI scopes the overlay-permission settings screen to this app's own entry.
        val uri = Uri.parse("package:" + UTSAndroid.getUniActivity()!!.getPackageName());
        var intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
        UTSAndroid.getUniActivity()!!.startActivityForResult(intent, 0);
    }
    init {

        // Runs at construction, so manger is set before any forwarding method can touch the
        // lateinit field.
        manger=WindowFloatManger(UTSAndroid.getUniActivity()!!)
    }

    /**
     *监听WebView控制台输出
     */
    fun onSetWebViewConsole(callback: ((String) -> Unit)){
         // Each console message string from the manager reaches the callback unchanged.
         this.manger.setOnWebviewConsoleListener(object: WindowFloatManger.OnWebviewConsoleListener {
            override fun onConsoleMessage(data:String) {
                callback(data)
            }
        })
    }

    fun setFixedWidthHeight(fixed: Boolean, width: Number, height: Number) {
       // toInt truncates fractions, e.g. a width of 120.7 becomes 120.
       return this.manger.setFixedWidthHeight(fixed,width.toInt(),height.toInt())
    }
    fun checkPermission():Boolean{
        return this.manger.checkPermission()
    }

    fun loadUrl(url: String) {
       return this.manger.loadUrl(url)
    }

    fun getWebView():WebView {
       return this.manger.getWebView()
    }

    /**
     * run in main thread
     */
    fun runInMainThread(callback:(() -> Unit)){
        // Queues the callback on the "main" dispatcher and returns before it runs; the null param
        // is ignored.
        UTSAndroid.getDispatcher("main").async(fun(param: Any?){
            callback()
        }, null);
    }

    /**
     * path relative to the app's www directory in assets
     */
    fun loadStaticHtmlFile(url: String) {

        console.log("file:///android_asset/apps/" + UTSAndroid.appId + "/www/" + url)
        return this.manger.loadUrl(
            "file:///android_asset/apps/" + UTSAndroid.appId + "/www" + url
        )
    }

    fun setGravity(type: Number) {
       return this.manger.setGravity(type.toInt())
    }

    fun setFullscreen(full: Boolean) {
        return this.manger.setFullscreen(full)
    }
    fun setGravityMore(type: Number,ofx:Number,ofy:Number) {
        // Uses the manager's setGravity overload that also takes x and y offsets.
        return this.manger.setGravity(type.toInt(),ofx.toInt(),ofy.toInt())
    }

    fun setDragEnable(d: Boolean) {
        return this.manger.setDragEnable(d)
    }

    fun setBorder(l: Number, t: Number, r: Number, b: Number) {
        return this.manger.setBorder(l.toInt(), t.toInt(), r.toInt(), b.toInt())
    }

    fun createAndShow() {
       return this.manger.createAndShow()
    }

    fun show() {
        return this.manger.show()
    }

    fun hasEditText(have: Boolean) {
        return this.manger.hasEditText(have)
    }

    fun setSidePattern(type: Number) {
        return this.manger.setSidePattern(type.toInt())
    }

    fun setShowPattern(type: Number) {
        return this.manger.setShowPattern(type.toInt())
    }

    fun dismiss() {
        return this.manger.dismiss()
    }

    fun hide() {
        return this.manger.hide()
    }

    fun isShow(): Boolean {
       return this.manger.isShow()
    }
    fun updateWindow() {
        return this.manger.updateWindow()
    }

    fun showOnePxWindow(show: Boolean)  {
        if (show) {
            // Showing passes a fixed 0 argument; hiding goes through a separate manager method.
            return  this.manger.showOnePxWindow(0)
        } else {
            return  this.manger.hideOnePxWindow()
        }
    }

    fun sendDataToJs(type: Number, msg: String) {
        // The numeric type is truncated to Int and sent with msg through execJsMethod.
        return this.manger.execJsMethod(type.toInt(),msg)
    }

    fun convertHtmlPxToAndroidPx(htmlPx: Number): Number {
        // The input is truncated to Int first, and the Int result is returned as a Number.
        return this.manger.convertHtmlPxToAndroidPx(htmlPx.toInt())
    }

    fun convertAndroidPxToHtmlPx(androidPx: Number): Number {
        return this.manger.convertAndroidPxToHtmlPx(androidPx.toInt())
    }

    fun setLocation(x: Number, y: Number) {
        return this.manger.setLocation(x.toInt(), y.toInt())
    }

    fun setImmersionStatusBar(over: Boolean) {
        return this.manger.setImmersionStatusBar(over)
    }

    fun onListenerWebData(callback: (Number, String) -> Unit) {

       return this.manger.setOnDataFormWebListener(object : WindowFloatManger.OnDataFormWebListener {
                override fun onDataFromWeb(type: Int, data: String) {
                    // The Int type is boxed with UTSNumber.from so UTS callers receive a Number.
                    callback(UTSNumber.from(type),data)
                }
            })
    }


    /**
     * 获取权限
     */
    fun requestPermision(callback: (Boolean) -> Unit) {
        // The listener is registered before the request starts, so the result callback is already
        // in place when it arrives.
        this.manger.setOnPermisionResult(object : WindowFloatManger.OnPermisionResult {
                override fun onPermisionResult(on: Boolean) {
                   callback(on)
                }

            })
        return  this.manger.requestPermission(UTSAndroid.getUniActivity()!!)
    }
    fun destoyWebView() {
        // The WebView calls run on the main dispatcher; loading stops before destroy, and each
        // call fetches the WebView from the manager again.
        runInMainThread {
            getWebView().stopLoading()
            getWebView().destroy()
         }
    }
    fun getPkgName(): String {
      return  UTSAndroid.getAppContext()!!.packageName
     }

    fun startApp(packagename:String) {
        try {
            var packageInfo: PackageInfo? = null
            try {
                // With flags 0, any lookup failure, such as a package that is not installed, is
                // printed and leaves packageInfo null, so the next line returns silently.
                packageInfo= UTSAndroid.getAppContext()!!.packageManager.getPackageInfo(packagename, 0);
            } catch (e: Exception) {
                e.printStackTrace();
            }
            if (packageInfo == null) return


            val intent: Intent = Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageInfo.packageName);
            val resolveinfoList = UTSAndroid.getAppContext()!!.packageManager.queryIntentActivities(intent, 0);
            val iterator = resolveinfoList.iterator();
            // Takes the first resolved launcher activity; on an empty list next() throws
            // NoSuchElementException, which the outer catch prints.
            val resolveinfo=iterator.next();
            if (resolveinfo != null) {

                val pkgName = resolveinfo.activityInfo.packageName;
                val className = resolveinfo.activityInfo.name;

                val intent: Intent = Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                val cn: ComponentName = ComponentName(pkgName, className);

                intent.setComponent(cn);
                UTSAndroid.getAppContext()!!.startActivity(intent);
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }
}
