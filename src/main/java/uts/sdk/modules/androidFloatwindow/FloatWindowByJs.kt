/*
 * Exposes the floating window's behaviour to script code by subclassing FloatWindow and wrapping
 * each of its operations in a ByJs method with the same parameters. Plain methods pass their
 * arguments to the base method and return its value unchanged. Methods that report results later
 * take a UTSCallback instead. Each builds a Kotlin lambda whose parameters match what the base
 * method expects, stores it in the callback's fnJS and hands that lambda to the base method, so
 * events flow from FloatWindow through the lambda into callback.invoke. No state is kept here
 * beyond what each callback carries in fnJS.
 */
package uts.sdk.modules.androidFloatwindow

import android.webkit.WebView
import io.dcloud.uts.UTSCallback

/**
 * Every member is open, so a further subclass can override a single script entry point without
 * touching FloatWindow.
 */
open class FloatWindowByJs : FloatWindow() {

    //是否有指定权限，如果没有可以走requestPermisonsByJs方法去请求权限
    open fun isHavePermisionByJs(pername: String): Boolean{
        return isHavePermision(pername)
    }

    //请求权限，结果通过回调返回
    open fun requestPermisonsByJs(pername: String, callback: UTSCallback): Unit {
        // 包装后的函数缓存在callback上，重复调用时复用
        if (callback.fnJS == null) {
            callback.fnJS = { sth: Boolean ->
                callback.invoke(sth);
            };
        }
        // The cast target is a function type, and generic parameter types are erased at runtime,
        // so the cast only checks that fnJS is a function taking one argument.
        this.requestPermisons(pername, callback.fnJS as (sth: Boolean) -> Unit);
    }

    //跳转到通知栏权限设置界面
    open fun goNotifationSettingByJs(): Unit {
        this.goNotifationSetting();
    }

    //设置监听页面打印日志
    open fun onSetWebViewConsoleByJs(callback: UTSCallback): Unit {
        if (callback.fnJS == null) {
            callback.fnJS = { data: String ->
                callback.invoke(data);
            };
        }
        this.onSetWebViewConsole(callback.fnJS as (data: String) -> Unit);
    }

    /**
     * 设置窗口宽高是否使用html中的px单位来计算
     * @param fixed 是否使用html中的px单位
     * @param width 窗口宽度
     * @param height 窗口高度
     */
    open fun setFixedWidthHeightByJs(fixed: Boolean, width: Number, height: Number): Unit {
        this.setFixedWidthHeight(fixed, width, height);
    }

    /**
     * 检查权限
     */
    open fun checkPermissionByJs(): Boolean{
        return this.checkPermission();
    }

    /**
     * 加载指定网页
     */
    open fun loadUrlByJs(url: String): Unit {
        this.loadUrl(url);
    }

    /**
     * 获取webview实例
     */
    open fun getWebViewByJs(): WebView {
        return this.getWebView();
    }

    //在主线程运行回调
    open fun runInMainThreadByJs(callback: UTSCallback): Unit {
        if (callback.fnJS == null) {
            // This lambda takes no arguments, so callback.invoke receives no values when
            // runInMainThread runs it.
            callback.fnJS = {
                callback.invoke();
            };
        }
        this.runInMainThread(callback.fnJS as () -> Unit);
    }

    /**
     * 作用，加载本地静态页面，非http
     */
    open fun loadStaticHtmlFileByJs(url: String): Unit{
        this.loadStaticHtmlFile(url);
    }
    /**
     * 设置悬浮窗位置
     */
    open fun setGravityByJs(type: Number): Unit {
        this.setGravity(type);
    }


    //设置窗口属于全屏窗口
    open fun setFullscreenByJs(full: Boolean): Unit {
        this.setFullscreen(full);
    }

    /**
     * All three values go to setGravityMore as Number without any conversion here, so any unit
     * handling is left to the base method.
     */
    open fun setGravityMoreByJs(type: Number, ofx: Number, ofy: Number): Unit {
        this.setGravityMore(type, ofx, ofy);
    }

    open fun setDragEnableByJs(d: Boolean): Unit {
        this.setDragEnable(d);
    }

    open fun setBorderByJs(l: Number, t: Number, r: Number, b: Number): Unit {
        this.setBorder(l, t, r, b);
    }
    
    open fun createAndShowByJs(): Unit {
        this.createAndShow();
    }

    open fun showByJs(): Unit {
        this.show();
    }

    open fun hasEditTextByJs(have: Boolean): Unit {
        this.hasEditText(have);
    }
    
    open fun setSidePatternByJs(type: Number): Unit {
        this.setSidePattern(type);
    }

    open fun setShowPatternByJs(type: Number): Unit {
        this.setShowPattern(type);
    }
    
    open fun dismissByJs(): Unit {
        this.dismiss();
    }

    open fun hideByJs(): Unit {
        this.hide();
    }

    open fun isShowByJs(): Boolean {
        return this.isShow();
    }

    open fun updateWindowByJs(): Unit {
        this.updateWindow();
    }

    open fun showOnePxWindowByJs(show: Boolean) {
        this.showOnePxWindow(show)
    }

    //发送数据到悬浮窗页面
    open fun sendDataToJsByJs(type: Number, msg: String): Unit {
        this.sendDataToJs(type, msg);
    }

    //px转换
    open fun convertHtmlPxToAndroidPxByJs(htmlPx: Number): Number {
        // Returns the base class's result directly, and convertAndroidPxToHtmlPxByJs below makes
        // the reverse call.
        return this.convertHtmlPxToAndroidPx(htmlPx);
    }

    open fun convertAndroidPxToHtmlPxByJs(androidPx: Number): Number {
        return this.convertAndroidPxToHtmlPx(androidPx);
    }

    open fun setLocationByJs(x: Number, y: Number): Unit {
        this.setLocation(x, y);
    }

    open fun setImmersionStatusBarByJs(over: Boolean): Unit {
        this.setImmersionStatusBar(over);
    }

    open fun onListenerWebDataByJs(callback: UTSCallback) {
        if (callback.fnJS == null) {
            // Arguments reach script in the order type then arg, the same order in which
            // onListenerWebData supplies them.
            callback.fnJS = { type: Number, arg: String ->
                callback.invoke(type, arg)
            };
        }
        this.onListenerWebData(callback.fnJS as (type: Number, arg: String) -> Unit);
    }

    open fun requestPermisionByJs(callback: UTSCallback){
        if (callback.fnJS == null) {
            // Unlike requestPermisonsByJs, this path passes no permission name to the base method.
            callback.fnJS = { arg: Boolean ->
                callback.invoke(arg);
            };
        }
        this.requestPermision(callback.fnJS as (arg: Boolean) -> Unit);
    }

    open fun destoyWebViewByJs() {
         this.destoyWebView()
    }

    open fun getPkgNameByJs() : String {
        // Calls the inherited getPkgName without an explicit this, which resolves to the same
        // member.
        return getPkgName();
    }

    /**
     * 启动app
     */
    open fun  startAppByJs(packagename : String) {
        this.startApp(packagename);
    }
}
