package com.mivaria.operate.component.web;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

/**
 * Watches a window's visible frame for the soft keyboard and tells the page through its
 * BasicJsInterface. With adjustContent (full-screen pages, whose window does not resize for the
 * keyboard) the content is also fitted to the part the keyboard leaves visible.
 */
public class KeyboardMonitor implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View decorView;
    private final boolean adjustContent;
    private BasicJsInterface jsInterface;
    private boolean visible;
    private int keyboardHeight;

    /**
     * Starts from a height known from an earlier monitor.
     */
    public KeyboardMonitor(Window window, int keyboardHeight) {
        this(window, false);
        this.keyboardHeight = keyboardHeight;
    }

    public KeyboardMonitor(Window window, boolean adjustContent) {
        this.decorView = window.getDecorView();
        this.adjustContent = adjustContent;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setJsInterface(BasicJsInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    /**
     * The height the keyboard had the last time it was shown, 0 if never.
     */
    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public void release() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        jsInterface = null;
    }

    /**
     * A cover of more than a fifth of the window's height is the keyboard; less is a system bar.
     */
    @Override
    public void onGlobalLayout() {
        Rect frame = new Rect();
        decorView.getWindowVisibleDisplayFrame(frame);
        int rootHeight = decorView.getRootView().getHeight();
        int covered = rootHeight - frame.bottom;
        boolean shown = covered > rootHeight / 5;
        if (shown == visible) {
            return;
        }
        visible = shown;
        if (shown) {
            keyboardHeight = covered;
        }
        if (adjustContent) {
            View content = ((ViewGroup) decorView.findViewById(android.R.id.content)).getChildAt(0);
            if (content != null) {
                ViewGroup.LayoutParams params = content.getLayoutParams();
                params.height = shown ? frame.height() : ViewGroup.LayoutParams.MATCH_PARENT;
                content.setLayoutParams(params);
            }
        }
        if (jsInterface != null) {
            jsInterface.onKeyboardChanged(shown, keyboardHeight);
        }
    }
}
