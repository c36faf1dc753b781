/*
 * Binds each quality check report line into a list row showing its description, a nonconformance
 * icon, a picture button and a value editor built for the line's requirement type. Edits go
 * through updateValue, which posts to QualityCheckReportLineAction.update. On success it stores
 * the value on the line and calls checkCanApprove, which enables the approve button only when
 * every line has a non-empty value or is of an unsupported type. The binding code, the click
 * handlers and the approval check share nonconformanceLines (passed in and appended to here) and
 * notSupportedLines (filled while binding). The context must be a QualityReportSummaryActivity,
 * because it is cast to that class.
 */
package net.raltevo.mobile.production.quality;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.ui.ViewUtils;

/**
 * Adapter class for the recycler view to show the quality report summary
 */
public class QualityCheckReportLineAdapter extends RecyclerView.Adapter<QualityCheckReportLineAdapter.ViewHolder> {
    // Instance variables
    private ArrayList<QualityCheckReportLine> lines;
    /**
     * Keyed by "loading" for nonconformance creation and "update" for value saves, and each add is
     * paired with a remove in both response callbacks.
     */
    private LoadingBar loadingSpinner;
    /**
     * Ids of lines that already have a nonconformance. The caller's list is appended to here, and
     * range lines in it skip the range check.
     */
    private List<Long> nonconformanceLines;
    /**
     * Filled only when an unsupported line is bound, so checkCanApprove ignores such a line only
     * after its row has been shown.
     */
    private List<Long> notSupportedLines;
    /**
     * Disabled by checkCanApprove or by a rejected range value; its tag is set when a
     * nonconformance exists.
     */
    private Button approveButton;
    private QualityCheckReport checkReport;

    public QualityCheckReportLineAdapter(
            Context context,
            ArrayList<QualityCheckReportLine> lines,
            Button approveButton,
            QualityCheckReport checkReport,
            List<Long> nonconformanceLines) {
        this.lines = lines;
        this.nonconformanceLines = nonconformanceLines;
        this.approveButton = approveButton;
        this.checkReport = checkReport;
        this.notSupportedLines = new ArrayList<>();
        // The cast throws ClassCastException for any context that is not a
        // QualityReportSummaryActivity.
        loadingSpinner = new LoadingBar((QualityReportSummaryActivity) context, R.id.mainLayout);
        this.mContext = context;
    }

    private Context mContext;

    private Context getContext() {
        return mContext;
    }

    @Override
    public QualityCheckReportLineAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        // Inflate the custom layout
        View contactView = LayoutInflater.from(context).inflate(R.layout.rv_quality_report_line_entry, parent, false);
        // Return a new holder instance
        QualityCheckReportLineAdapter.ViewHolder viewHolder = new QualityCheckReportLineAdapter.ViewHolder(contactView);
        // Evaluates approval as rows are created, so the button reflects the stored values before
        // any edit.
        checkCanApprove();
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Bind the data according to position
        QualityCheckReportLine checkReportLine = lines.get(position);

        View view = viewHolder.itemView;

        ViewUtils.setText(view, R.id.tvReportLineDescriptionValue, checkReportLine.description);

        ImageView nonConformanceImage = view.findViewById(R.id.addNonConformance);

        // A line that already has a nonconformance shows the error icon and gets no click
        // listener, so a second one cannot be started from this row. A recycled row is reset
        // either way.
        if (nonconformanceLines.contains(checkReportLine.id)) {
            nonConformanceImage.setImageResource(R.drawable.error);
            nonConformanceImage.setTag(R.drawable.error);
            nonConformanceImage.setOnClickListener(null);
            approveButton.setTag(R.drawable.error);
        } else {
            nonConformanceImage.setImageResource(R.drawable.icon_alert_circle);
            nonConformanceImage.setTag(null);
            // The listener captures this row's line, and rebinding a recycled row replaces it.
            nonConformanceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerNonConformance(nonConformanceImage, checkReportLine);
                }
            });
        }
        ImageView addImage = view.findViewById(R.id.addImage);

        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture(checkReportLine);
            }
        });

        loadLineValueView(checkReportLine, view);
        // Passes the summary activity's extras plus the report, the whole line list and the bound
        // position, so the detail screen can page through the lines starting at this one.
        view.setOnClickListener(v -> mContext.startActivity(new Intent(mContext, QualityReportLineActivity.class).putExtras(((QualityReportSummaryActivity) mContext).getIntent())
                .putExtra("checkReport", checkReport).putExtra("checkReportLines", lines).putExtra("currentIndex", position)));

    }

    /**
     * A null tag means no nonconformance is known for this row; after a successful create the tag
     * becomes 1, so further taps do nothing.
     */
    private void registerNonConformance(ImageView imageView, QualityCheckReportLine checkReportLine) {
        if (!ValidatorUtils.isNotNull(imageView.getTag())) {
            MessageUtils.showQuestionDialog(
                    mContext,
                    mContext.getString(R.string.create_quality_nonconformance),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The spinner stays until either callback runs; the dialog itself is
                            // dismissed right after the request starts.
                            loadingSpinner.add("loading");
                            QualityNonconformanceAction.create(checkReportLine.id, new RequestResponseListener() {
                                @Override
                                public void onResponse(String json) {
                                    imageView.setImageResource(R.drawable.error);
                                    imageView.setTag(1);
                                    approveButton.setTag(1);
                                    // Recording the id keeps the error icon without a click
                                    // listener on rebind and lets this line's range value bypass
                                    // checkForRange.
                                    nonconformanceLines.add(checkReportLine.id);
                                    loadingSpinner.remove("loading");
                                }

                                @Override
                                public void onResponseError(Exception error) {
                                    MessageUtils.showMessageDialog(mContext, error.getMessage());
                                    loadingSpinner.remove("loading");
                                }
                            });
                            dialog.dismiss();
                        }
                    }
            );
        }
    }

    /**
     * Replaces the row's editor with one made for the line type, sets the target text, and for
     * editable non-boolean supported lines adds a check-mark save button whose colour shows
     * whether the current text is saved.
     */
    private void loadLineValueView(QualityCheckReportLine currentCheckReportLine, final View convertView) {
        final ViewGroup viewGroup = convertView.findViewById(R.id.container);
        final TextView targetValue = convertView.findViewById(R.id.tvTargetValue);
        // A recycled row still holds the editor of the line it showed before.
        viewGroup.removeAllViews();

        View lineValue = new View(mContext);

        // A read-only line gets a disabled editor and no save button.
        final Boolean readOnly = ValidatorUtils.isTrue(currentCheckReportLine.readOnly);

        final int colorBlue = Color.parseColor("#025aa5");
        final float textSize = mContext.getResources().getDimension(R.dimen.main_text_size);
        final ColorStateList colorStateList = ColorStateList.valueOf(colorBlue);

        // Additional view

        final Button updateButton = new Button(mContext);
        updateButton.setText("\u2713");
        updateButton.setTypeface(null, Typeface.BOLD);
        updateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.smallest_text_size));

        // Cleared only in the default branch, which also decides whether a save button is added.
        Boolean typeIsSupported = true;


        switch (currentCheckReportLine.type) {
            case BOOLEAN:
                final CheckBox checkBox = new CheckBox(mContext);
                // A checkbox is ticked only when the value equals a non-null target. The listener
                // is set after setChecked, so the initial state sends nothing, and later toggles
                // send the target or null.
                if (Objects.equals(currentCheckReportLine.value, currentCheckReportLine.targetValue) && currentCheckReportLine.targetValue != null) {
                    checkBox.setChecked(true);
                }
                checkBox.setEnabled(!readOnly);
                checkBox.setButtonTintList(colorStateList);
                checkBox.setHeight(80);
                targetValue.setText("");
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updateValue(currentCheckReportLine, isChecked ? currentCheckReportLine.targetValue : null, updateButton);
                    }
                });
                lineValue = checkBox;
                break;
            case NUMERIC:
                final EditText editNumber = new EditText(mContext);
                editNumber.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                editNumber.setText(currentCheckReportLine.value);
                editNumber.setEnabled(!readOnly);
                editNumber.setTextColor(colorBlue);
                editNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                editNumber.setBackgroundTintList(colorStateList);
                editNumber.setWidth(200);
                targetValue.setText(currentCheckReportLine.targetValue);
                // Saving happens when focus leaves. An emptied field sends nothing, because
                // updateValue drops empty text, and is then refilled with the stored value.
                editNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            updateValue(currentCheckReportLine, editNumber.getText().toString(), updateButton);
                            if (editNumber.getText().toString().equals("")) {
                                editNumber.setText(currentCheckReportLine.value);
                            }
                        }
                    }
                });
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateValue(currentCheckReportLine, editNumber.getText().toString(), updateButton);
                    }
                });
                lineValue = editNumber;
                break;
            case RANGE:
                final EditText editRangeNumber = new EditText(mContext);
                editRangeNumber.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                editRangeNumber.setText(currentCheckReportLine.value);
                editRangeNumber.setEnabled(!readOnly);
                editRangeNumber.setTextColor(colorBlue);
                editRangeNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                editRangeNumber.setBackgroundTintList(colorStateList);
                editRangeNumber.setWidth(200);
                targetValue.setText(currentCheckReportLine.targetValue);
                // A value is saved if it lies in the target range or the line already has a
                // nonconformance. Otherwise the field is reset and a message shows the target.
                // Example: with the target "[1;3]", typing "5" is rejected and the field returns
                // to the stored value.
                editRangeNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            String value = editRangeNumber.getText().toString();
                            if (checkForRange(currentCheckReportLine, value) || nonconformanceLines.contains(currentCheckReportLine.id)) {
                                updateValue(currentCheckReportLine, value, updateButton);
                                if (editRangeNumber.getText().toString().equals("")) {
                                    editRangeNumber.setText(currentCheckReportLine.value);
                                }
                            } else {
                                // Stays disabled until a later successful save calls
                                // checkCanApprove.
                                approveButton.setEnabled(false);
                                editRangeNumber.setText(currentCheckReportLine.value);
                                MessageUtils.showMessageDialog(mContext, mContext.getString(R.string.value_not_in_range, currentCheckReportLine.targetValue));
                            }
                        }
                    }
                });
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String value = editRangeNumber.getText().toString();
                        if (checkForRange(currentCheckReportLine, value) || nonconformanceLines.contains(currentCheckReportLine.id)) {
                            updateValue(currentCheckReportLine, value, updateButton);
                        } else {
                            approveButton.setEnabled(false);
                            editRangeNumber.setText(currentCheckReportLine.value);
                            MessageUtils.showMessageDialog(mContext, mContext.getString(R.string.value_not_in_range, currentCheckReportLine.targetValue));
                        }
                    }
                });
                lineValue = editRangeNumber;
                break;
            case TEXT:
                final EditText editText = new EditText(mContext);
                editText.setText(currentCheckReportLine.value);
                editText.setEnabled(!readOnly);
                editText.setTextColor(colorBlue);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                editText.setBackgroundTintList(colorStateList);
                editText.setWidth(300);
                targetValue.setText("");
                // Text lines have no range check, and unlike numeric lines an emptied field is
                // neither sent nor refilled.
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            updateValue(currentCheckReportLine, editText.getText().toString(), updateButton);
                        }
                    }
                });
                updateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateValue(currentCheckReportLine, editText.getText().toString(), updateButton);
                    }
                });
                lineValue = editText;
                break;
            default:
                // Unknown types show a fixed message and a target of "-", and their id is recorded
                // so that approval does not wait on them.
                final TextView textView = new TextView(mContext);
                textView.setText(mContext.getString(R.string.type_not_supported));
                notSupportedLines.add(currentCheckReportLine.id);
                targetValue.setText("-");
                typeIsSupported = false;
                lineValue = textView;
        }
        lineValue.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        viewGroup.addView(lineValue);
        // The save button starts green when a non-empty value is stored. The watcher is added
        // after the initial setText, so only later changes, typed or set by the focus handlers,
        // turn it black until a save succeeds.
        if (currentCheckReportLine.type != RequirementType.BOOLEAN && !readOnly && typeIsSupported) {
            if (ValidatorUtils.isNotNull(currentCheckReportLine.value) && !currentCheckReportLine.value.equals("")) {
                updateButton.setTextColor(Color.parseColor("#00aa00"));
            }
            ((TextView) lineValue).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    updateButton.setTextColor(Color.BLACK);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            viewGroup.addView(updateButton);
        }
    }

    /**
     * Empty text is treated as null. Null is sent only for boolean lines, and for other types
     * nothing is sent and the button colour is unchanged. On an error the line's stored value is
     * left as it was.
     */
    private void updateValue(QualityCheckReportLine checkReportLine, String newValue, Button updateButton) {
        String value = ValidatorUtils.isNotNull(newValue) && newValue.equals("") ? null : newValue;
        if (ValidatorUtils.isNotNull(value) || checkReportLine.type == RequirementType.BOOLEAN) {

            loadingSpinner.add("update");
            String savedValue = value;
            QualityCheckReportLineAction.update(checkReportLine.id, value, new RequestResponseListener() {
                @Override
                public void onResponse(String json) {
                    // Storing the sent value locally lets checkCanApprove and later resets use it
                    // without reloading.
                    checkReportLine.value = savedValue;
                    checkCanApprove();
                    updateButton.setTextColor(Color.parseColor("#00aa00"));
                    loadingSpinner.remove("update");
                }

                @Override
                public void onResponseError(Exception error) {
                    MessageUtils.showMessageDialog(mContext, error.getMessage());
                    loadingSpinner.remove("update");
                }
            });
        }

    }

    /**
     * Reads the target as two bounds between an opening and a closing character, separated by a
     * semicolon, with commas taken as decimal points. Both ends are inclusive. Example:
     * "[1,5;2,5]" gives 1.5 and 2.5, and a value of "2,0" becomes 2.0, which is in range. A null
     * or empty value returns false, and so does a value that is no number, such as a lone "-".
     */
    private boolean checkForRange(QualityCheckReportLine checkReportLine, String value) {
        if (ValidatorUtils.isNotNull(value) && !value.equals("")) {
            // The target must be non-null and hold a semicolon between two numbers. Its first and
            // last characters are dropped, and its parse is outside the try, unlike the value's.
            String range = checkReportLine.targetValue.substring(1, checkReportLine.targetValue.length() - 1).replaceAll(",", ".");
            int semicolonPosition = range.indexOf(';');
            BigDecimal firstNumber = new BigDecimal(range.substring(0, semicolonPosition).trim());
            BigDecimal secondNumber = new BigDecimal(range.substring(semicolonPosition + 1).trim());
            // Keeps only digits, dots, commas and minus signs, so "2,0 mm" becomes "2,0" and then
            // 2.0.
            String digits = value.replaceAll("[^0-9.,-]", "");
            BigDecimal decimalValue;
            try {
                decimalValue = new BigDecimal(digits.replaceAll(",", "."));
            } catch (NumberFormatException e) {
                return false;
            }
            return (firstNumber.compareTo(decimalValue) <= 0 && decimalValue.compareTo(secondNumber) <= 0);
        } else return false;
    }

    /**
     * Disables approval while any line has a null or empty value and is not in notSupportedLines.
     * Example: with values "4", "" and an unsupported line, the second line keeps the button
     * disabled.
     */
    private void checkCanApprove() {
        Boolean exists = ListUtils.exists(
                lines,
                e -> (!(e.value != null && !e.value.equals("")) && ! notSupportedLines.contains(e.id)));

            this.approveButton.setEnabled(!exists);
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    /**
     * Opens the picture screen with the report and the line under the keys "CheckReport" and
     * "CheckReportLine".
     */
    private void takePicture(QualityCheckReportLine checkReportLine) {
        Intent intent = new Intent(mContext, QualityCheckReportLinePictureActivity.class);
        intent.putExtra("CheckReport", checkReport);
        intent.putExtra("CheckReportLine", checkReportLine);
        mContext.startActivity(intent);
    }

    /**
     * Holds only the row view; child views are looked up again on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
