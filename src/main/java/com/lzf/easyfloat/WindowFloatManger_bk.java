/*
 * Shows a plain WebView in a floating window managed by an EasyFloat builder; the constructor
 * creates the builder and posts the WebView's creation to the UI thread. Setter methods configure
 * the one shared builder before createAndShow shows it, while show, hide, dismiss and updateWindow
 * use EasyFloat's static calls. execJsMethod passes data into the page's dataFromUniapp function,
 * and page script sends data back through the "uniapp" bridge to OnDataFormWebListener. Link
 * navigation is loaded inside the same WebView.
 */
package com.lzf.easyfloat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnPermissionResult;
import com.lzf.easyfloat.permission.PermissionUtils;

public class WindowFloatManger_bk {

    /**
     * Activity used for runOnUiThread, inflating, display density and EasyFloat.with.
     */
    Activity context;
    /**
     * Null until the posted init runs; methods that post to the UI thread after construction run
     * after init on the same thread.
     */
    WebView webView;

    /**
     * Single builder that all setters configure and createAndShow shows.
     */
    EasyFloat.Builder builder;
    /**
     * Read when the page calls sendDataToUni; while null, messages are dropped.
     */
    OnDataFormWebListener onDataFormWebListener;
    OnPermisionResult onPermisionResult;
    private boolean haveCreate = false;

    /**
     * The builder is made here, so its setters work at once on any thread. init is posted to the
     * UI thread. If the constructor is not already on that thread, webView is null until the task
     * runs.
     */
    public WindowFloatManger_bk(Activity context) {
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
     * Delegates to PermissionUtils with the stored Activity, without posting to the UI thread.
     */
    public boolean checkPermission() {
        return PermissionUtils.checkPermission(context);
    }

    public void requestPermission(Activity activity) {
        // The listener field is read when the result arrives; if none is set then, the result is
        // dropped.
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
                // A separate EasyFloat.with builder, so this 2 by 2 window ignores the shared
                // builder's settings; hideOnePxWindow dismisses it by the same "onepx" tag.
                View ll = View.inflate(context, R.layout.one_px_window, null);
                ll.setBackgroundColor(color);
                EasyFloat.with(context)
                        .setLayout(ll)
                        .setWidthHeight(true, 2, 2)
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
     * Creates the WebView, registers the "uniapp" bridge and sets the WebView as the layout of the
     * EasyFloat builder.
     */
    void init(Context context) {
        this.webView = new WebView(context);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        // Script must be on for the page's dataFromUniapp and for calls into the uniapp bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Methods of WebAppInterface marked @JavascriptInterface become callable from page script
        // as uniapp.<method>.
        webView.addJavascriptInterface(new WebAppInterface(context), "uniapp");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView's own handling of the URL; this loadUrl call
                // opens it in the same WebView instead.
                WindowFloatManger_bk.this.context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl(url);
                    }
                });
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });


        // The builder shows whatever layout it holds when createAndShow runs, so this must be set
        // before showing.
        builder.setLayout(webView);

    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(final String url) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    public void setFixedWidthHeight(boolean b, int w, int h) {
        builder.setWidthHeight(b, w, h);
    }

    /**
     * Calls the page's global dataFromUniapp(type, msg) on the UI thread, ignoring any return
     * value.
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

    public void setGravity(int a) {
        // Maps the 0 to 8 code through gravityOf before passing it on.
        builder.setGravity(gravityOf(a));

    }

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
     * Shows the float built from the shared builder's settings on the UI thread.
     */
    public void createAndShow() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });

    }

    public void hasEditText(boolean b) {
        builder.hasEditText(b);
    }

    public void show() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the static EasyFloat.show, not the builder.
                EasyFloat.show();
            }
        });

    }

    /**
     * Codes 0 to 14 map in order from DEFAULT to RESULT_SIDE; other codes keep DEFAULT. Example: 9
     * gives RESULT_RIGHT.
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
     * 0 to 3 pick CURRENT_ACTIVITY, FOREGROUND, BACKGROUND and ALL_TIME; unknown codes also give
     * ALL_TIME.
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
     * After EasyFloat.dismiss, empties the WebView's current parent so the WebView has no parent
     * left; nothing happens if it has none.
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
                // Updates the float tagged "default" to the given position and size.
                EasyFloat.updateFloat("default", x, y, w, h);
            }
        });


    }

    public void setMatchParent(boolean a, boolean b) {
        builder.setMatchParent(a, b);
    }

    /**
     * Multiplies by display density and rounds. Example: density 3.0 turns 50 into 150.
     */
    public int convertHtmlPxToAndroidPx(int htmlPx) {
        float density = context.getResources().getDisplayMetrics().density;
        float androidPx = htmlPx * density;
        return Math.round(androidPx);
    }

    /**
     * Divides by density and rounds. Example: density 3.0 turns 151 into 50.33, rounded to 50.
     */
    public int convertAndroidPxToHtmlPx(int androidPx) {
        float density = context.getResources().getDisplayMetrics().density;
        float htmlPx = androidPx / density;
        return Math.round(htmlPx);
    }

    /**
     * Codes 0 to 8 read a 3 by 3 grid row by row from top-left to bottom-right; any other code
     * gives CENTER. Example: 6 gives BOTTOM | LEFT.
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
     * Receives the type and text page script passes to uniapp.sendDataToUni.
     */
    public interface OnDataFormWebListener {
        void onDataFromWeb(int type, String msg);
    }

    /**
     * Non-static inner class, so its methods reach the outer listener field. Android calls these
     * methods on a WebView background thread, so the listener runs off the UI thread.
     */
    public class WebAppInterface {
        Context mContext;


        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void sendDataToUni(int type, String msg) {
            if (onDataFormWebListener != null) {
                onDataFormWebListener.onDataFromWeb(type, msg);
            }
        }

        @JavascriptInterface
        public void onError(String error) {
            Log.e("WebViewError", "JavaScript错误: " + error);
        }

    }
}
