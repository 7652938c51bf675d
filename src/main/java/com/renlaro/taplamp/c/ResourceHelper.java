/*
 * Singleton that looks up colours, strings and drawables by resource id through the given
 * Context's Resources; each call reads the resources again and nothing is cached.
 */
package com.renlaro.taplamp.c;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceHelper {
    private static final ResourceHelper instance = new ResourceHelper();

    private ResourceHelper() {

    }

    public static ResourceHelper getInstance() {
        return instance;
    }

    public int getColor(int colorId, Context context) { //Deprecated method
        return context.getResources().getColor(colorId);
    }

    public String getString(int stringId, Context context) {
        return context.getResources().getString(stringId);
    }

    public Drawable getDrawable(int drawableId, Context context) {
        return context.getResources().getDrawable(drawableId);
    }
}
