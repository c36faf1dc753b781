/*
 * Helpers for reading and writing Android views by reference or by id. The setText and
 * setTextColor overloads find the view from an activity or parent view and pass it to one worker
 * method. That method checks the view, formats the value and applies the change on the main
 * thread. The Directly variants do the actual update and leave views that are not TextViews
 * unchanged.
 */
package net.raltevo.mobile.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.data.ThreadUtils;
import net.raltevo.mobile.data.ValidatorUtils;

public class ViewUtils {

	public static void setText(AppCompatActivity activity, int id, Object value) {
		View view = activity.findViewById(id);
		setText(view, value);
	}

	public static void setText(AppCompatActivity activity, int id, Object value, String dateFormat) {
		View view = activity.findViewById(id);
		setText(view, value, dateFormat);
	}

	public static void setText(View parentView, int id, Object value) {
		View view = parentView.findViewById(id);
		setText(view, value);
	}

	public static void setText(View parentView, int id, Object value, String dateFormat) {
		View view = parentView.findViewById(id);
		setText(view, value, dateFormat);
	}

	public static void setText(View parentView, int id, Object value, String dateFormat, String nullReplacement) {
		View view = parentView.findViewById(id);
		setText(view, value, dateFormat, nullReplacement);
	}

	public static void setText(View view, Object value, String dateFormat) {
		setText(view, value, dateFormat, null);
	}

	public static void setText(View view, Object value) {
		setText(view, value, null, null);
	}

	public static void setText(View view, Object value, String dateFormat, String nullReplacement) {
		// The value is formatted on the caller's thread, and only the setText call is posted to
		// the main thread through ThreadUtils.
		if (ValidatorUtils.isTrue(view)) {
			String finalValue = FormatUtils.toFineString(value, dateFormat, nullReplacement);
			ThreadUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					setTextDirectly(view, finalValue);
				}
			});
		}
	}

	/**
	 * Touches the view, so it must run on the main thread; EditText and other TextView subclasses
	 * are updated, any other view is left as it is.
	 */
	public static void setTextDirectly(View view, String value) {
		if (view instanceof TextView) {
			TextView tv = ((TextView) view);
			tv.setText(value);
		}
	}

	public static String getText(AppCompatActivity activity, int id) {
		// The id must name an EditText, or the generic findViewById cast throws
		// ClassCastException.
		EditText et = activity.findViewById(id);
		return getText(et);
	}

	public static String getText(View view, int id) {
		EditText et = view.findViewById(id);
		return getText(et);
	}

	/**
	 * Returns null when the EditText or its Editable fails the ValidatorUtils check, otherwise the
	 * text, which may be empty.
	 */
	public static String getText(EditText et) {
		if (ValidatorUtils.isTrue(et)) {
			Editable e = et.getText();
			if (ValidatorUtils.isTrue(e)) {
				return e.toString();
			}
		}
		return null;
	}

	public static void recycleImageView(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			// The ImageView still holds this drawable, so it must not be drawn again once its
			// bitmap is recycled.
			b.recycle();
		}
	}

	public static void setEnabled(Boolean enabled, View... views) {
		// A null enabled flag or a null view throws NullPointerException, from unboxing or from
		// the call.
		for (View v : views) {
			v.setEnabled(enabled);
		}
	}

	public static void setTextColor(AppCompatActivity activity, int viewId, int colorCode) {
		View view = activity.findViewById(viewId);
		setTextColor(view, colorCode);
	}

	public static void setTextColor(View parentView, int viewId, int colorCode) {
		View view = parentView.findViewById(viewId);
		setTextColor(view, colorCode);
	}

	public static void setTextColor(View view, int colorCode) {
		if (ValidatorUtils.isTrue(view)) {
			Looper threadLooper = Looper.myLooper();
			Looper mainLooper = Looper.getMainLooper();
			// On the main thread the color is set at once; from any other thread the change is
			// posted through a new Handler on the main looper.
			if (threadLooper == mainLooper) {
				setTextColorDirectly(view, colorCode);
			} else {
				Handler handler = new Handler(mainLooper);
				handler.post(new Runnable() {
					@Override
					public void run() {
						setTextColorDirectly(view, colorCode);
					}
				});
			}
		}
	}

	public static void setTextColorDirectly(View view, int colorCode) {
		if (view instanceof TextView) {
			((TextView) view).setTextColor(colorCode);
		}
	}

	public static void enableScrolling(AppCompatActivity activity, int id) {
		TextView textView = (TextView) activity.findViewById(id);
		enableScrolling(textView);
	}

	public static void enableScrolling(View view, int id) {
		TextView textView = (TextView) view.findViewById(id);
		enableScrolling(textView);
	}

	/**
	 * A null textView throws here, and the id overloads also throw if the view at that id is not a
	 * TextView.
	 */
	public static void enableScrolling(TextView textView) {
		textView.setMovementMethod(new ScrollingMovementMethod());
	}

}
