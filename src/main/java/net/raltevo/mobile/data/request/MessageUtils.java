/*
 * Static helpers that build and show Android dialogs and toasts, and add or remove a loading
 * spinner inside a layout. Plain alerts, yes/no questions, continue prompts, list pickers and date
 * pickers are built with AlertDialog or DatePickerDialog and shown at once. Custom-view dialogs
 * pass from createCustomDialog through showCustomDialog into showDialog, which shows the dialog
 * and then enables keyboard input in it. Loading dialogs and spinners are returned, and the caller
 * must dismiss or hide them. Button labels come from string resources, except the fixed OK of the
 * message dialogs.
 */
package net.raltevo.mobile.data.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Calendar;
import java.util.List;

import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.R;

public class MessageUtils {

    /**
     * Shows the message with one OK button that dismisses the dialog. If building or showing the
     * dialog throws, the same message appears as a long toast instead.
     */
    public static void showMessageDialog(Context context, String message) {

        try {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();

        } catch (Exception e) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Like the one-button version, but the caller's listener handles OK. The toast fallback still
     * applies, and in that case the listener is never called.
     */
    public static void showMessageDialog(Context context, String message, DialogInterface.OnClickListener listener) {

        try {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", listener);
            alertDialog.show();

        } catch (Exception e) {

            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Yes/no question whose No button only dismisses the dialog.
     */
    public static void showQuestionDialog(Context context, String message, DialogInterface.OnClickListener listener) {

        showQuestionDialog(context, message, listener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Yes runs listener and No runs listenerElse. Unlike the message dialogs there is no toast
     * fallback, so a failure to show the dialog reaches the caller.
     */
    public static void showQuestionDialog(Context context, String message, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listenerElse) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.yes), listener);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.no), listenerElse);

        alertDialog.show();

    }

    /**
     * Continue runs the listener, while Cancel only dismisses the dialog.
     */
    public static void showContinueDialog(Context context, String message, DialogInterface.OnClickListener listener) {

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getText(R.string.button_continue), listener);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();

    }

    /**
     * Back presses and outside taps cannot close this dialog, so the caller must keep the returned
     * dialog and dismiss it when the work ends.
     */
    public static ProgressDialog showLoadingDialog(Context context, String message) {

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.show();

        return progressDialog;
    }


    /**
     * Items appear in list order, so the which index passed to onClickListener is the position in
     * list. Cancel only dismisses the dialog.
     */
    public static void showListDialog(Context context, String title, final List<String> list, DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);

        builderSingle.setTitle(title);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.addAll(list);

        builderSingle.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

        builderSingle.setAdapter(arrayAdapter, onClickListener);
        AlertDialog dialog = builderSingle.create();

        dialog.show();
    }

    /**
     * Every item starts unchecked because no checked-items array is passed. Each toggle goes to
     * onMultipleChoiceClickListener, and Confirm gets only the dialog and button, so the caller
     * must record the choices from the toggles.
     */
    public static void showMultipleSelectListDialog(Context context, String title, final String[] itemList, DialogInterface.OnMultiChoiceClickListener onMultipleChoiceClickListener, DialogInterface.OnClickListener onSelectedItemsListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);

        builder.setPositiveButton(context.getString(R.string.confirm), onSelectedItemsListener);

        builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

        builder.setMultiChoiceItems(itemList, null, onMultipleChoiceClickListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }   //showMultipleSelectListDialog

    /**
     * Builds the dialog without showing it, so cancelability stays at the builder default.
     */
    public static AlertDialog createCustomDialog(Context context, String title, View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);

        return builder.create();
    }   //createCustomDialog

    /**
     * Spacing is given in dp and converted to pixels: 5 dp left and right, 12 dp top and bottom,
     * so at density 2.0 that is 10 px and 24 px. cancelable controls both back press and outside
     * taps, and because it is unboxed it must not be null.
     */
    public static AlertDialog createCustomDialog(Context context, String title, View view, Boolean cancelable) {

        AlertDialog alertDialog = createCustomDialog(context, title, view);
        alertDialog.setCancelable(cancelable);
        alertDialog.setCanceledOnTouchOutside(cancelable);
        float density = context.getResources().getDisplayMetrics().density;
        alertDialog.setView(view, (int) (5 * density), (int) (12 * density), (int) (5 * density), (int) (12 * density));

        return alertDialog;
    }   //createCustomDialog

    /**
     * Shows a custom dialog that can be cancelled by back press or outside tap.
     */
    public static AlertDialog showCustomDialog(Context context, String title, View view) {
        return showCustomDialog(context, title, view, true);
    }   //showCustomDialog

    public static AlertDialog showCustomDialog(Context context, String title, View view, Boolean cancelable) {
        AlertDialog alertDialog = createCustomDialog(context, title, view, cancelable);
        return showDialog(alertDialog);
    }   //showCustomDialog

    /**
     * The dialog is shown first, and only then does enableKeyboardInput change its window flags.
     */
    public static AlertDialog showDialog(AlertDialog alertDialog) {

        alertDialog.show();
        enableKeyboardInput(alertDialog);
        return alertDialog;

    }   //showDialog

    /**
     * Clearing these two flags lets views in the dialog take focus and use the input method. The
     * soft input mode asks for the keyboard to appear when the window gets focus.
     */
    public static AlertDialog enableKeyboardInput(AlertDialog alertDialog) {
        Window window = alertDialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return alertDialog;
    }   //enableKeyboardInput

    /**
     * Preselects today's date. Calendar.MONTH is zero-based, and so is the month the date-set
     * listener receives.
     */
    public static void showDateDialog(Context context, DatePickerDialog.OnDateSetListener listener) {

        Calendar calendar = Calendar.getInstance();

        int yy = calendar.get(Calendar.YEAR);
        int mm = calendar.get(Calendar.MONTH);
        int dd = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, listener, yy, mm, dd);
        datePickerDialog.show();
    }    //showDateDialog

    /**
     * resource must be the id of a ConstraintLayout in the activity, because the layout params
     * created for the spinner by addView are cast to ConstraintLayout.LayoutParams. Tying all four
     * sides to the parent centres the spinner, and its size is 150 by 150 raw pixels, not dp.
     */
    public static ProgressBar showLoadingSpinner(Activity activity, int resource) {

        ViewGroup viewGroup = activity.findViewById(resource);
        ProgressBar progressBar = new ProgressBar(activity);

        viewGroup.addView(progressBar);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) progressBar.getLayoutParams();
        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        layoutParams.width = 150;
        layoutParams.height = 150;

        progressBar.setLayoutParams(layoutParams);

        return progressBar;

    }       //showLoadingSpinner

    /**
     * Finds the container through getParent, so the caller need not keep it. The spinner is
     * removed only when ValidatorUtils.isTrue accepts that parent.
     */
    public static void hideLoadingSpinner(ProgressBar progressBar) {

        ViewGroup viewGroup = (ViewGroup) progressBar.getParent();

        if (ValidatorUtils.isTrue(viewGroup))
            viewGroup.removeView(progressBar);

    }       //hideLoadingSpinner

    /**
     * Chooses the toast tint in showToastMessage, where INFO uses the main app colour.
     */
    public enum MessageType {SUCCESS, ERROR, WARNING, INFO}

    /**
     * Expects the toast's default view to be a ViewGroup whose first child is the message
     * TextView. The text is set to 25 sp, and the background is tinted by type.
     */
    public static void showToastMessage(Context context, String message, MessageType type) {

        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);

        ViewGroup toastLayout = (ViewGroup) toast.getView();
        TextView toastTV = (TextView) toastLayout.getChildAt(0);

        Resources resources = context.getResources();
        ColorStateList color = null;
        switch (type) {
            case SUCCESS:
                color = resources.getColorStateList(R.color.colorSuccess);
                break;
            case ERROR:
                color = resources.getColorStateList(R.color.colorError);
                break;
            case WARNING:
                color = resources.getColorStateList(R.color.colorWarning);
                break;
            case INFO:
                color = resources.getColorStateList(R.color.colorMain);
                break;
        }

        toastLayout.setBackgroundTintList(color);
        toastTV.setTextSize(25);

        toast.show();
    }       //showToastMessage



}
