/*
 * Resolves resources by name through AlContext's application context and adds pixel helpers. Each
 * call runs a name lookup, and an unknown name yields 0, which the getters then reject with
 * Resources.NotFoundException.
 */
package com.mivaria.operate.support;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Looks resources up by name in the app's package, so the SDK holds no generated ids.
 */
public class Res {

    public static int identifier(String name, String type) {
        return resource().getIdentifier(name, type, AlContext.appContext().getPackageName());
    }

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int color(String name) {
        return identifier(name, "color");
    }

    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    public static String getString(int id, Object... args) {
        // With no args the plain getString is used, so a literal '%' in the text is not read as a
        // format.
        return args.length == 0 ? resource().getString(id) : resource().getString(id, args);
    }

    public static int getColor(int id) {
        // The null theme means theme attributes inside a color state list are not resolved.
        return resource().getColor(id, null);
    }

    public static int getDimen(int id) {
        return resource().getDimensionPixelSize(id);
    }

    public static Resources resource() {
        return AlContext.appContext().getResources();
    }

    public static int dip2px(float dp) {
        // Adding 0.5 before truncating rounds the result; at density 2.75, 1dp becomes 2.75 + 0.5
        // = 3.25, which truncates to 3px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resource().getDisplayMetrics()) + 0.5f);
    }

    public static int screenWidth() {
        return resource().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        return resource().getDisplayMetrics().heightPixels;
    }
}
