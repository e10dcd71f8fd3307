/*
 * Hosts a web page in a floating window: the constructor creates an EasyFloat builder and, on the
 * UI thread, an AgentWeb-backed WebView that becomes the builder's layout. Setter methods such as
 * setGravity, setSidePattern and setFixedWidthHeight adjust that one shared builder, and
 * createAndShow then shows it; show, hide, dismiss and updateWindow act through EasyFloat's static
 * calls. Data flows both ways: execJsMethod calls the page's dataFromUniapp function, and page
 * script calls back through the "uniapp" bridge into OnDataFormWebListener. Console lines and
 * permission results reach the caller through their own listener interfaces. Methods that touch
 * views post their work with runOnUiThread.
 */
package com.lzf.easyfloat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.PermissionInterceptor;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnPermissionResult;
import com.lzf.easyfloat.permission.PermissionUtils;

public class WindowFloatManger {

    /**
     * Activity used for runOnUiThread, for inflating, for display density and as the context given
     * to EasyFloat.with and AgentWeb.with.
     */
    Activity context;


    protected AgentWeb mAgentWeb;   // agentweb
    /**
     * Set by init on the UI thread. It is null until the constructor's posted init has run, so
     * getWebView can return null right after a constructor call made off the UI thread.
     */
    WebView webView;


    /**
     * Single builder shared by every setter; createAndShow shows it, and both createAndShow and
     * show read its config to decide whether the WebView takes focus.
     */
    EasyFloat.Builder builder;
    /**
     * Read each time the page calls sendDataToUni, so a listener set after construction still
     * receives later messages; while null, messages are dropped.
     */
    OnDataFormWebListener onDataFormWebListener;
    OnPermisionResult onPermisionResult;
    /**
     * Read on every console message, so it can be set or replaced at any time after construction.
     */
    OnWebviewConsoleListener onWebviewConsoleListener;
    private boolean haveCreate = false;

    public void setOnWebviewConsoleListener(OnWebviewConsoleListener onWebviewConsoleListener) {
        this.onWebviewConsoleListener = onWebviewConsoleListener;
    }

    /**
     * The builder is made here, so its setters work at once on any thread. init runs through
     * runOnUiThread, so it is synchronous only when the constructor is already on the UI thread;
     * called from another thread, webView stays null until the posted task runs.
     */
    public WindowFloatManger(Activity context) {
        this.context = context;
        builder = EasyFloat.with(context);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init(context);
            }
        });
    }

    public void setOnPermisionResult(OnPermisionResult onPermisionResult) {
        this.onPermisionResult = onPermisionResult;
    }

    /**
     * Delegates to PermissionUtils with the stored Activity and does not post to the UI thread.
     */
    public boolean checkPermission() {
        return PermissionUtils.checkPermission(context);
    }

    public void requestPermission(Activity activity) {
        // The listener field is read when the result arrives, not when the request starts; with no
        // listener set at that moment the result is dropped.
        PermissionUtils.requestPermission(activity, new OnPermissionResult() {
            @Override
            public void permissionResult(boolean isOpen) {
                if (onPermisionResult != null) {
                    onPermisionResult.onPermisionResult(isOpen);
                }
            }
        });
    }

    public void setOnDataFormWebListener(OnDataFormWebListener onDataFormWebListener) {
        this.onDataFormWebListener = onDataFormWebListener;
    }

    public void showOnePxWindow(int color) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses its own EasyFloat.with builder, so this 10 by 10 window takes none of the
                // settings made on the shared builder; hideOnePxWindow passes the same "onepx" tag
                // to dismiss.
                View ll = View.inflate(context, R.layout.one_px_window, null);
                ll.setBackgroundColor(color);
                EasyFloat.with(context)
                        .setLayout(ll)
                        .setWidthHeight(true, 10, 10)
                        .setShowPattern(ShowPattern.ALL_TIME)
                        .setTag("onepx")
                        .show();
            }
        });

    }

    public void hideOnePxWindow() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EasyFloat.dismiss("onepx");
            }
        });
    }


    /**
     * Runs on the UI thread from the constructor. It builds an AgentWeb inside a transparent
     * full-size LinearLayout, takes its WebView out of AgentWeb's parent layout, exposes the
     * "uniapp" bridge and hands the WebView to the builder as its layout.
     */
    void init(Activity context) {

        //父视图
        LinearLayout linearLayout = new LinearLayout(context);
        // -1 is MATCH_PARENT, so the parent fills its container in both directions.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(-1, -1);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        mAgentWeb = AgentWeb.with(context)
                .setAgentWebParent(linearLayout, new LinearLayout.LayoutParams(-1, -1))
                .closeIndicator()
                .setPermissionInterceptor(new PermissionInterceptor() {
                    @Override
                    public boolean intercept(String url, String[] permissions, String action) {
                        return false; //否则按照原生 进行处理 。
                    }
                })//权限拦截
                .setWebChromeClient(
                        new WebChromeClient() {
                            @Override
                            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                                if (onWebviewConsoleListener != null) {
                                    String s = consoleMessage.lineNumber() + "->" + consoleMessage.message();
                                    onWebviewConsoleListener.onConsoleMessage(s);
                                }
                                return super.onConsoleMessage(consoleMessage);
                            }

                            @Override
                            public void onPermissionRequest(PermissionRequest request) {
                                super.onPermissionRequest(request);
                            }

                            @Override
                            public void onPermissionRequestCanceled(PermissionRequest request) {
                                super.onPermissionRequestCanceled(request);
                            }

                            @Override
                            public void onRequestFocus(WebView view) {
                                super.onRequestFocus(view);
                                Log.i("xtf", "onRequestFocus: ");
                            }
                        })
                .setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.i("xtf", "shouldOverrideUrlLoading: " + url);
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Log.i("xtf", "shouldOverrideUrlLoading: " + request.getUrl().getScheme());
                        Log.i("xtf", "shouldOverrideUrlLoading: " + request.getUrl().getHost());
                        Log.i("xtf", "shouldOverrideUrlLoading: " + request.getUrl().getPath());
                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    private void bindInputFocusListeners() {
                        String script =
                                "var inputs = document.getElementsByTagName('input');" +
                                        "for (var i = 0; i < inputs.length; i++) {" +
                                        "  inputs[i].addEventListener('focus', function() {" +
                                        "    AndroidInterface.onInputFocus(true);" +
                                        "  });" +
                                        "  inputs[i].addEventListener('blur', function() {" +
                                        "    y.onInputFocus(false);" +
                                        "  });" +
                                        "}";
                        webView.evaluateJavascript(script, null);
                    }

                    @Override
                    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                        super.onFormResubmission(view, dontResend, resend);
                    }
                }).createAgentWeb()
                .get();

        // Parent layout AgentWeb creates around its WebView; made transparent so no backdrop shows
        // behind the page.
        FrameLayout webParentLayout = mAgentWeb.getWebCreator().getWebParentLayout();
        webParentLayout.setBackgroundColor(Color.TRANSPARENT);


        WebView webView = mAgentWeb.getWebCreator().getWebView();
        webView.setBackgroundColor(Color.BLACK);
        this.webView = webView;
        // Detaches the WebView from AgentWeb's layout; an Android view may have only one parent,
        // so this must happen before the builder receives the WebView as its own layout.
        webParentLayout.removeAllViews();
        webParentLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        webView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));


        // This transparent background replaces the black one set above, so the WebView ends up
        // transparent.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Methods of WebAppInterface marked @JavascriptInterface become callable from page script
        // as uniapp.<method>.
        webView.addJavascriptInterface(new WebAppInterface(context), "uniapp");
        builder.setLayout(webView);

    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(final String url) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted after the constructor's task, so on the same thread it runs after init
                // has set webView.
                webView.loadUrl(url);
            }
        });
    }

    public void setFixedWidthHeight(boolean b, int w, int h) {
        builder.setWidthHeight(b, w, h);
    }

    /**
     * Calls the page's global dataFromUniapp(type, msg) on the UI thread; the null callback means
     * any return value of the script is ignored.
     */
    public void execJsMethod(final int type, final String msg) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // escape msg so it stays inside the single-quoted JS string literal
                String escaped = String.valueOf(msg).replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r")
                        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                webView.evaluateJavascript("dataFromUniapp(" + type + ",'" + escaped + "')", null);
            }
        });

    }

    /**
     * The code 0 to 8 is mapped through gravityOf before reaching the builder.
     */
    public void setGravity(int a) {
        builder.setGravity(gravityOf(a));

    }

    public void setFullscreen(boolean is) {
        builder.setFullscreen(is);

    }

    /**
     * Same mapping as setGravity(int), with x and y passed on unchanged as offsets.
     */
    public void setGravity(int a, int x, int y) {
        builder.setGravity(gravityOf(a), x, y);
    }

    public void setDragEnable(boolean b) {
        builder.setDragEnable(b);
    }

    public void setBorder(int left, int top, int right, int bottom) {
        builder.setBorder(left, top, right, bottom);
    }

    /**
     * Shows the float built from the shared builder's settings; when hasEditText(true) was set
     * beforehand, the WebView then requests focus.
     */
    public void createAndShow() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
                if (builder.getConfig().getHasEditText()) {
                    webView.requestFocus();
                }
            }
        });

    }

    public void hasEditText(boolean b) {
        builder.hasEditText(b);
    }

    /**
     * Uses the static EasyFloat.show rather than the builder, followed by the same focus step as
     * createAndShow.
     */
    public void show() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EasyFloat.show();
                if (builder.getConfig().getHasEditText()) {
                    webView.requestFocus();
                }
            }
        });

    }

    /**
     * Codes 0 to 14 map in order from DEFAULT to RESULT_SIDE; any other code keeps DEFAULT.
     * Example: 7 gives AUTO_SIDE, 15 gives DEFAULT.
     */
    public void setSidePattern(int a) {
        SidePattern s = SidePattern.DEFAULT;
        switch (a) {
            case 0:
                s = SidePattern.DEFAULT;
                break;
            case 1:
                s = SidePattern.LEFT;
                break;
            case 2:
                s = SidePattern.RIGHT;
                break;
            case 3:
                s = SidePattern.TOP;
                break;
            case 4:
                s = SidePattern.BOTTOM;
                break;
            case 5:
                s = SidePattern.AUTO_HORIZONTAL;
                break;
            case 6:
                s = SidePattern.AUTO_VERTICAL;
                break;
            case 7:
                s = SidePattern.AUTO_SIDE;
                break;
            case 8:
                s = SidePattern.RESULT_LEFT;
                break;
            case 9:
                s = SidePattern.RESULT_RIGHT;
                break;
            case 10:
                s = SidePattern.RESULT_TOP;
                break;
            case 11:
                s = SidePattern.RESULT_BOTTOM;
                break;
            case 12:
                s = SidePattern.RESULT_HORIZONTAL;
                break;
            case 13:
                s = SidePattern.RESULT_VERTICAL;
                break;
            case 14:
                s = SidePattern.RESULT_SIDE;
                break;
        }
        builder.setSidePattern(s);
    }

    /**
     * 0 to 3 pick CURRENT_ACTIVITY, FOREGROUND, BACKGROUND and ALL_TIME; any other code keeps
     * ALL_TIME, so 3 and unknown codes behave alike.
     */
    public void setShowPattern(int a) {
        ShowPattern s = ShowPattern.ALL_TIME;
        switch (a) {
            case 0:
                s = ShowPattern.CURRENT_ACTIVITY;
                break;
            case 1:
                s = ShowPattern.FOREGROUND;
                break;
            case 2:
                s = ShowPattern.BACKGROUND;
                break;
            case 3:
                s = ShowPattern.ALL_TIME;
                break;
        }
        builder.setShowPattern(s);
    }

    /**
     * After EasyFloat.dismiss, removes every child of the WebView's current parent, which leaves
     * the WebView without a parent; when it already has none, nothing more is done.
     */
    public void dismiss() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EasyFloat.dismiss();
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            }
        });

    }


    public void setLocation(int x, int y) {
        builder.setLocation(x, y);
    }


    public void setImmersionStatusBar(boolean b) {
        builder.setImmersionStatusBar(b);
    }

    public void hide() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EasyFloat.hide();
            }
        });
    }


    /**
     * Not posted to the UI thread; returns EasyFloat's answer directly.
     */
    public boolean isShow() {
        return EasyFloat.isShow();
    }

    public void updateWindow() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EasyFloat.updateFloat();
            }
        });

    }

    public void updateWindow(int x, int y, int w, int h) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Targets the float tagged "default" with the given position and size.
                EasyFloat.updateFloat("default", x, y, w, h);
            }
        });


    }

    public void setMatchParent(boolean a, boolean b) {
        builder.setMatchParent(a, b);
    }

    /**
     * Multiplies by display density and rounds. Example: with density 2.75, 100 becomes 275 and
     * 101 becomes 277.75, rounded to 278.
     */
    public int convertHtmlPxToAndroidPx(int htmlPx) {
        float density = context.getResources().getDisplayMetrics().density;
        float androidPx = htmlPx * density;
        return Math.round(androidPx);
    }

    /**
     * Divides by density and rounds, so a round trip can shift by rounding: with density 2.75, 278
     * gives 101.09, rounded to 101.
     */
    public int convertAndroidPxToHtmlPx(int androidPx) {
        float density = context.getResources().getDisplayMetrics().density;
        float htmlPx = androidPx / density;
        return Math.round(htmlPx);
    }

    /**
     * Codes 0 to 8 read a 3 by 3 grid row by row from top-left to bottom-right; any other code
     * gives CENTER, the same as 4. Example: 5 gives CENTER_VERTICAL | RIGHT.
     */
    private int gravityOf(int a) {
        int g = Gravity.CENTER;
        switch (a) {
            case 0:
                g = Gravity.TOP | Gravity.LEFT;
                break;
            case 1:
                g = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case 2:
                g = Gravity.TOP | Gravity.RIGHT;
                break;
            case 3:
                g = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case 4:
                g = Gravity.CENTER;
                break;
            case 5:
                g = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case 6:
                g = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case 7:
                g = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case 8:
                g = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
        return g;
    }

    /**
     * Receives the boolean result passed on by requestPermission.
     */
    public interface OnPermisionResult {
        void onPermisionResult(boolean is);
    }

    /**
     * Receives console lines formatted as line number, "->", then the message text.
     */
    public interface OnWebviewConsoleListener {
        void onConsoleMessage(String msg);
    }

    /**
     * Receives the type and text page script passes to uniapp.sendDataToUni.
     */
    public interface OnDataFormWebListener {
        void onDataFromWeb(int type, String msg);
    }

    public class WebAppInterface {
        Context mContext;


        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void sendDataToUni(int type, String msg) {
            // With no listener set, the data from the page is dropped.
            if (onDataFormWebListener != null) {
                onDataFormWebListener.onDataFromWeb(type, msg);
            }
        }

        @JavascriptInterface
        public void onError(String error) {
            Log.e("WebViewError", "JavaScript错误: " + error);
        }


        @JavascriptInterface
        public void onInputEvent(String msg) {
            // Only logs the text it receives.
            Log.d("WebView", "Input event fired for element: " + msg);
        }

    }
}
