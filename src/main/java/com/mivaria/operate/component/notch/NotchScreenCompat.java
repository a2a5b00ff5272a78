package com.mivaria.operate.component.notch;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.OperateProvider;

/**
 * The screen cutout (notch) of the current activity's window.
 */
public class NotchScreenCompat {

    /**
     * The cutout's depth on the edge it sits on: the top in portrait, the wider side in landscape;
     * 0 without a cutout, before Android P or before the window is attached.
     */
    public static int getNotchSize() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        Activity activity = OperateProvider.getInstance().getCurrentActivity();
        WindowInsets insets = activity == null ? null : activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
        if (cutout == null) {
            return 0;
        }
        return TheeOperate.getOptions().isPortrait() ? cutout.getSafeInsetTop()
                : Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
    }
}
