/*
 * Small view helpers: running a callable after a delay, greying a clicked view's parent and
 * reading a themed colour.
 */
package com.gallavo.mostrans.utils;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

public class CommonUtils {
    public static void delay(Callable method, int delay){
        // new Handler() uses the calling thread's Looper, which is where the callable later runs.
        new Handler().postDelayed(() -> {
            try {
                method.call();
            } catch (Exception e) {
                // A checked failure from the callable surfaces unchecked on the handler's thread.
                throw new RuntimeException(e);
            }
        }, delay);

    }

    public static int getPrevColorAndChangeColorOnClick(View view){
        // The parent's background must be a ColorDrawable; its colour is returned so the caller
        // can restore it later.
        int defaultColor = ((ColorDrawable)((View)view.getParent()).getBackground()).getColor();
        ((View)view.getParent()).setBackgroundColor(Color.parseColor("#BBBBBB"));
        return defaultColor;
    }

    @ColorInt
    public static int getColor(@NonNull Resources.Theme theme, int attr) {
        TypedValue outValue = new TypedValue();
        theme.resolveAttribute(attr, outValue, true);
        return outValue.data;
    }

}
