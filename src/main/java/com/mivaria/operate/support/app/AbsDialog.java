package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK's dialogs. The Builder gives the layout, window size, theme, animation and the
 * optional title, message and buttons. Without a layout the plain title/message/buttons layout
 * is used. onCreate sets the content, then runs initWindow and initViews, which subclasses
 * override.
 */
public abstract class AbsDialog extends Dialog {

    private static final List<AbsDialog> SHOWING = new ArrayList<>();

    public final Builder builder;

    public AbsDialog(Activity activity, Builder builder) {
        super(activity, builder.theme != 0 ? builder.theme : Res.style("Thee.Operate.Theme.Dialog"));
        this.builder = builder;
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(builder.layout != 0 ? builder.layout : Res.layout("thee_ope_support_dialog"));
        initWindow();
        initViews();
    }

    @Override
    public void show() {
        super.show();
        if (!SHOWING.contains(this)) {
            SHOWING.add(this);
        }
    }

    @Override
    public void dismiss() {
        SHOWING.remove(this);
        super.dismiss();
    }

    /**
     * Closes the shown dialogs of the type whose owner is the activity.
     */
    public static void dismissAll(Activity activity, Class<? extends AbsDialog> type) {
        for (AbsDialog dialog : new ArrayList<>(SHOWING)) {
            if (type.isInstance(dialog) && dialog.getOwnerActivity() == activity) {
                dialog.dismiss();
            }
        }
    }

    public void initWindow() {
        applyDefaultWindow();
    }

    /**
     * Fills the title, message and button views the layout has. A button without a label is
     * hidden; a click hands this dialog to the button's listener, which decides about dismissing.
     */
    public void initViews() {
        bindText(Res.id("thee_ope_support_id_title"), builder.title);
        bindText(Res.id("thee_ope_support_id_message"), builder.message);
        bindButton(Res.id("thee_ope_support_id_positive"), builder.positiveText, builder.positiveListener, DialogInterface.BUTTON_POSITIVE);
        bindButton(Res.id("thee_ope_support_id_negative"), builder.negativeText, builder.negativeListener, DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Sizes the window from the Builder (a dimen id, or a LayoutParams constant; width defaults to
     * the SDK's dialog width, height to WRAP_CONTENT) and sets the window animation if one is given.
     */
    public void applyDefaultWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        int width = builder.width != 0 ? builder.width : Res.dimen("thee_ope_support_dialog_width");
        int height = builder.height != 0 ? builder.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setLayout(size(width), size(height));
        if (builder.transition != 0) {
            window.setWindowAnimations(builder.transition);
        }
    }

    private static int size(int value) {
        return value < 0 ? value : Res.getDimen(value);
    }

    private void bindText(int id, CharSequence text) {
        TextView view = findViewById(id);
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    private void bindButton(int id, CharSequence text, DialogInterface.OnClickListener listener, int which) {
        TextView view = findViewById(id);
        if (view != null) {
            bindText(id, text);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(this, which);
                }
            });
        }
    }

    public static class Builder {

        public int layout;
        public int width;
        public int height;
        public int theme;
        public int transition;
        public boolean cancelable = true;
        public CharSequence title;
        public CharSequence message;
        public CharSequence positiveText;
        public CharSequence negativeText;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnClickListener negativeListener;

        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        /**
         * A dimen id, or a ViewGroup.LayoutParams constant such as MATCH_PARENT.
         */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * A style holding the window enter/exit animations.
         */
        public Builder transition(int transition) {
            this.transition = transition;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder title(int title) {
            return title(Res.getString(title));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder message(int message) {
            return message(Res.getString(message));
        }

        public Builder message(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder positiveButton(int text, DialogInterface.OnClickListener listener) {
            return positiveButton(Res.getString(text), listener);
        }

        public Builder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder negativeButton(int text, DialogInterface.OnClickListener listener) {
            return negativeButton(Res.getString(text), listener);
        }

        public Builder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }
    }
}
