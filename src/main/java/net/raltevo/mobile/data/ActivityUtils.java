/*
 * Helpers for Android activities: reading extras, building view intents for files, copying extras
 * between intents and tinting image buttons. Extras are read, copied and written as Serializable
 * values.
 */
package net.raltevo.mobile.data;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageButton;

import java.io.File;
import java.io.Serializable;
import java.util.Map;

public class ActivityUtils {

    /**
     * The cast is unchecked, so a wrong type parameter fails as ClassCastException at the caller's
     * assignment.
     */
    public static <T> T getExtra(Activity activity, String key) {
        return (T) activity.getIntent().getSerializableExtra(key);
    }

    public static Intent createActionView(Activity activity, File file) {
        return ActivityUtils.createActionView(activity, file, false);
    }

    public static Intent createActionView(Activity activity, File file,  Boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read-URI grant is added only on Android N and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // newTask is a Boolean, so passing null unboxes and throws NullPointerException.
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(FileUtils.getFileUri(activity, file), FileUtils.getMimeType(file));
        return intent;
    }

    public static void fillExtrasFromParent(Activity activity, Intent intent) {
        ActivityUtils.fillExtrasFromParent(activity.getIntent(), intent);
    }

    public static void fillExtrasFromParent(Intent fromIntent, Intent intent) {
        Bundle extras = fromIntent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                intent.putExtra(key, extras.getSerializable(key));
            }
        }
    }

    public static void fillExtras(Activity activity, Map<String, Object> data) {
        ActivityUtils.fillExtras(activity.getIntent(), data);
    }

    public static void fillExtras(Intent intent, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // A value that is not Serializable throws ClassCastException here.
            intent.putExtra(key, (Serializable) value);
        }
    }

    public static void setImageButtonColor(ImageButton imageButton, int color) {
        Drawable drawable = imageButton.getDrawable();
        if (drawable != null) {
            // SRC_ATOP tints only the drawable's opaque pixels; a button with no drawable is left
            // as it is.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            imageButton.setImageDrawable(drawable);
        }
    }

}
