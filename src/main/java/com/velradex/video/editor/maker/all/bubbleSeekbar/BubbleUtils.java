/*
 * Static helpers for the bubble seek bar that convert dp and sp to pixels with the system display
 * metrics and detect MIUI by looking for the "ro.miui.ui.version.name" property; the detection
 * result is cached after the first call.
 */
package com.velradex.video.editor.maker.all.bubbleSeekbar;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

class BubbleUtils {

    /**
     * Null means not yet checked; afterwards it holds the cached answer.
     */
    private static Boolean miuiFlag;
    private static Properties buildProperties = new Properties();

    static int dpToPx(int dpValue) {
        // The cast truncates, e.g. 3 dp at density 1.5 gives 4.5 and returns 4.
        return (int)  TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpValue, Resources.getSystem().getDisplayMetrics());
    }

    static boolean isMiui(){
        if (miuiFlag != null) return miuiFlag;
        // Below Android O the property is read from build.prop in the system root directory; from
        // O on, SystemProperties.get is called by reflection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            FileInputStream fileInputStream = null;
            try {
                File file = new File(Environment.getRootDirectory(), "build.prop");
                fileInputStream = new FileInputStream(file);
                buildProperties.load(fileInputStream);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // If build.prop could not be read, the properties lack the key and the flag is false.
            miuiFlag = buildProperties.containsKey("ro.miui.ui.version.name");
        } else {
            try {
                Class<?> clz = Class.forName("android.os.SystemProperties");
                Method getMethod = clz.getDeclaredMethod("get", String.class);
                String name = (String) getMethod.invoke(null, "ro.miui.ui.version.name");
                miuiFlag = !TextUtils.isEmpty(name);
            } catch (Exception e) {
                miuiFlag = false;
            }
        }
        return miuiFlag;
    }

    static int spToPx(int spValue) {
        return (int)  TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, spValue, Resources.getSystem().getDisplayMetrics());
    }
}
