// Replacement for EasyFloat (com.lzf.easyfloat), a floating-window library that no registry here
// serves; written from its callers in WindowFloatManger and WindowFloatManger_bk. A float is an
// overlay window (TYPE_APPLICATION_OVERLAY) of the app's WindowManager whose root holds the layout view.
package com.lzf.easyfloat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;

import java.util.HashMap;
import java.util.Map;

public class EasyFloat {

    private static final String DEFAULT_TAG = "default";
    /** The floats shown, by tag. */
    private static final Map<String, FloatView> floats = new HashMap<>();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** Shows again the float tagged "default" that hide() hid. */
    public static void show() {
        FloatView f = floats.get(DEFAULT_TAG);
        if (f != null) {
            f.hidden = false;
            f.applyVisibility();
        }
    }

    public static void hide() {
        FloatView f = floats.get(DEFAULT_TAG);
        if (f != null) {
            f.hidden = true;
            f.applyVisibility();
        }
    }

    public static boolean isShow() {
        FloatView f = floats.get(DEFAULT_TAG);
        return f != null && f.getVisibility() == View.VISIBLE;
    }

    public static void dismiss() {
        dismiss(DEFAULT_TAG);
    }

    /** Removes the float's window; its root keeps the layout view. */
    public static void dismiss(String tag) {
        FloatView f = floats.remove(tag);
        if (f != null) {
            f.app.unregisterActivityLifecycleCallbacks(f);
            f.wm.removeViewImmediate(f);
        }
    }

    /** Gives the float tagged "default" what its builder holds now. */
    public static void updateFloat() {
        FloatView f = floats.get(DEFAULT_TAG);
        if (f != null) {
            f.lp = f.config.params(f.getContext());
            f.applyVisibility();
        }
    }

    /** Moves the float to x, y from the screen's top left and gives it w by h pixels. */
    public static void updateFloat(String tag, int x, int y, int w, int h) {
        FloatView f = floats.get(tag);
        if (f != null) {
            f.lp.width = w;
            f.lp.height = h;
            f.moveTo(x, y, 0);
        }
    }

    /** What a builder holds; a shown float keeps reading it. */
    public static class Config {
        String tag = DEFAULT_TAG;
        View layout;
        boolean fixed, matchWidth, matchHeight, fullscreen, hasEditText, immersionStatusBar;
        boolean dragEnable = true;
        int width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT;
        int gravity = Gravity.TOP | Gravity.LEFT, x, y;
        Rect border;
        SidePattern sidePattern = SidePattern.DEFAULT;
        ShowPattern showPattern = ShowPattern.ALL_TIME;

        public boolean getHasEditText() {
            return hasEditText;
        }

        WindowManager.LayoutParams params(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | (hasEditText ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                    | (immersionStatusBar ? WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS : 0)
                    | (fullscreen ? WindowManager.LayoutParams.FLAG_FULLSCREEN : 0);
            // This stub makes every float a system overlay window, CURRENT_ACTIVITY floats too.
            // EasyFloat itself puts those in the activity's own window, which needs no overlay
            // permission.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    fullscreen || matchWidth ? ViewGroup.LayoutParams.MATCH_PARENT : size(width, density),
                    fullscreen || matchHeight ? ViewGroup.LayoutParams.MATCH_PARENT : size(height, density),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT);
            lp.gravity = gravity;
            lp.x = x;
            lp.y = y;
            return lp;
        }

        /** HTML px become pixels when the size is fixed; WRAP_CONTENT and MATCH_PARENT stay. */
        private int size(int value, float density) {
            return fixed && value > 0 ? Math.round(value * density) : value;
        }
    }

    public static class Builder {
        private final Context context;
        private final Config config = new Config();

        Builder(Context context) {
            this.context = context;
        }

        public Config getConfig() {
            return config;
        }

        public Builder setLayout(View layout) {
            config.layout = layout;
            return this;
        }

        /** fixed: w and h are HTML px, turned into pixels with the display density; else pixels. */
        public Builder setWidthHeight(boolean fixed, int w, int h) {
            config.fixed = fixed;
            config.width = w;
            config.height = h;
            return this;
        }

        public Builder setGravity(int gravity) {
            return setGravity(gravity, 0, 0);
        }

        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            config.gravity = gravity;
            config.x = offsetX;
            config.y = offsetY;
            return this;
        }

        /** Puts the float at x, y from the screen's top left. */
        public Builder setLocation(int x, int y) {
            return setGravity(Gravity.TOP | Gravity.LEFT, x, y);
        }

        public Builder setFullscreen(boolean fullscreen) {
            config.fullscreen = fullscreen;
            return this;
        }

        public Builder setMatchParent(boolean width, boolean height) {
            config.matchWidth = width;
            config.matchHeight = height;
            return this;
        }

        public Builder setDragEnable(boolean dragEnable) {
            config.dragEnable = dragEnable;
            return this;
        }

        /** The screen area, in pixels, that a drag keeps the float in. */
        public Builder setBorder(int left, int top, int right, int bottom) {
            config.border = new Rect(left, top, right, bottom);
            return this;
        }

        /** The float's window can take focus, so that its text fields get the keyboard. */
        public Builder hasEditText(boolean hasEditText) {
            config.hasEditText = hasEditText;
            return this;
        }

        public Builder setSidePattern(SidePattern sidePattern) {
            config.sidePattern = sidePattern;
            return this;
        }

        public Builder setShowPattern(ShowPattern showPattern) {
            config.showPattern = showPattern;
            return this;
        }

        /** The float may lie over the status bar. */
        public Builder setImmersionStatusBar(boolean immersionStatusBar) {
            config.immersionStatusBar = immersionStatusBar;
            return this;
        }

        public Builder setTag(String tag) {
            config.tag = tag;
            return this;
        }

        /** Adds the float's window, unless a float with this tag is shown already. */
        public void show() {
            // This stub adds the window without checking the overlay permission. EasyFloat itself
            // asks for that permission first when it is missing.
            if (floats.containsKey(config.tag)) return;
            FloatView f = new FloatView(context, config);
            floats.put(config.tag, f);
            f.addView(config.layout);
            f.lp = config.params(context);
            f.applyVisibility();
            f.wm.addView(f, f.lp);
            f.app.registerActivityLifecycleCallbacks(f);
        }
    }

    /** A float's root: it drags the window and follows the app's activities for the show pattern. */
    static class FloatView extends FrameLayout implements Application.ActivityLifecycleCallbacks {
        final Config config;
        final Application app;
        final WindowManager wm;
        /** The activity the float was made from (null if it was made from another context). */
        private final Activity owner;
        /** A float is made while the page's activity is on screen; these follow from there. */
        private Activity resumed;
        private int started = 1;
        boolean hidden;
        WindowManager.LayoutParams lp;
        private float downX, downY;
        private int startX, startY;
        private boolean dragging;

        FloatView(Context context, Config config) {
            super(context.getApplicationContext());
            this.config = config;
            app = (Application) getContext();
            wm = getContext().getSystemService(WindowManager.class);
            owner = context instanceof Activity ? (Activity) context : null;
            resumed = owner;
        }

        /** Visible when not hidden and the show pattern allows; a hidden float lets touches through. */
        void applyVisibility() {
            boolean allowed;
            switch (config.showPattern) {
                case CURRENT_ACTIVITY:
                    allowed = owner != null && resumed == owner;
                    break;
                case FOREGROUND:
                    allowed = started > 0;
                    break;
                case BACKGROUND:
                    allowed = started == 0;
                    break;
                default:
                    allowed = true;
            }
            boolean visible = allowed && !hidden;
            setVisibility(visible ? VISIBLE : GONE);
            int touch = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            lp.flags = visible ? lp.flags & ~touch : lp.flags | touch;
            if (getParent() != null) wm.updateViewLayout(this, lp);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent e) {
            return drag(e);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            drag(e);
            return config.dragEnable;
        }

        /** Follows a touch; true once it has become a drag of the float. */
        private boolean drag(MotionEvent e) {
            if (!config.dragEnable) return false;
            int side = config.sidePattern.ordinal();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Rect at = new Rect();
                    Gravity.apply(lp.gravity, getWidth(), getHeight(), screen(), lp.x, lp.y, at);
                    startX = at.left;
                    startY = at.top;
                    downX = e.getRawX();
                    downY = e.getRawY();
                    dragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    dragging |= Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (dragging) moveTo(Math.round(startX + dx), Math.round(startY + dy), side < 8 ? side : 0);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) moveTo(lp.x, lp.y, side < 8 ? side : side - 7);
                    break;
            }
            return dragging;
        }

        /**
         * Puts the float at x, y from the screen's top left, kept within the border, then at the side
         * that side picks (SidePattern's order: 1 left, 2 right, 3 top, 4 bottom, 5 the nearer of
         * left and right, 6 of top and bottom, 7 the nearest). The builder keeps the place.
         */
        void moveTo(int x, int y, int side) {
            Rect b = config.border != null ? config.border : screen();
            int w = getWidth(), h = getHeight();
            x = Math.max(b.left, Math.min(x, b.right - w));
            y = Math.max(b.top, Math.min(y, b.bottom - h));
            int toLeft = x - b.left, toRight = b.right - w - x, toTop = y - b.top, toBottom = b.bottom - h - y;
            boolean horizontal = side == 5 || side == 7 && Math.min(toLeft, toRight) <= Math.min(toTop, toBottom);
            boolean vertical = side == 6 || side == 7 && !horizontal;
            if (side == 1 || horizontal && toLeft <= toRight) x = b.left;
            else if (side == 2 || horizontal) x = b.right - w;
            if (side == 3 || vertical && toTop <= toBottom) y = b.top;
            else if (side == 4 || vertical) y = b.bottom - h;
            config.gravity = lp.gravity = Gravity.TOP | Gravity.LEFT;
            config.x = lp.x = x;
            config.y = lp.y = y;
            wm.updateViewLayout(this, lp);
        }

        private Rect screen() {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        }

        @Override
        public void onActivityStarted(Activity a) {
            started++;
            applyVisibility();
        }

        @Override
        public void onActivityStopped(Activity a) {
            started = Math.max(0, started - 1);
            applyVisibility();
        }

        @Override
        public void onActivityResumed(Activity a) {
            resumed = a;
            applyVisibility();
        }

        @Override
        public void onActivityPaused(Activity a) {
            if (resumed == a) resumed = null;
            applyVisibility();
        }

        @Override
        public void onActivityCreated(Activity a, Bundle state) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    }
}
