/*
 * Shows a read-only review of task components inside an alert dialog. Rows reuse the activity's
 * row layout and its static bindComponent, with packages and action buttons hidden, so the
 * consumption line reads exactly as on the component list. Callers set onConfirm, and optionally
 * onCancel, before open. Each button dismisses the dialog first and then runs its callback with
 * this dialog as argument.
 */
package net.raltevo.mobile.production.component;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.Closure;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.mtask.MachineCenterTaskComponent;

/**
 * Shows a task's components with their actual and planned consumption for review before the task
 * is finished. Confirm calls onConfirm; cancel calls onCancel when it is set.
 */
public class MachineCenterTaskComponentListDialog {

    public Closure<Object, Boolean> onConfirm;
    public Closure<Object, Boolean> onCancel;

    AppCompatActivity activity;
    MachineCenterTask task;
    List<MachineCenterTaskComponent> components;
    Map conversionData;

    public MachineCenterTaskComponentListDialog(AppCompatActivity activity, MachineCenterTask task, List<MachineCenterTaskComponent> components, Map conversionData) {
        this.activity = activity;
        this.task = task;
        this.components = components;
        this.conversionData = conversionData;
    }

    public void open() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_machine_center_task_component_list, null);

        ListView listView = view.findViewById(R.id.lvComponentList);
        listView.setAdapter(new ArrayAdapter<MachineCenterTaskComponent>(activity, R.layout.lv_machine_center_task_component_entry, components) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View rowView = activity.getLayoutInflater().inflate(R.layout.lv_machine_center_task_component_entry, null);
                // Uses the components and conversionData given to the constructor; a null
                // conversionData shows quantities in each component's own unit.
                MachineCenterTaskComponentListActivity.bindComponent(rowView, components.get(position), conversionData);
                rowView.findViewById(R.id.tvPackagesValue).setVisibility(View.GONE);
                rowView.findViewById(R.id.btEditConsumption).setVisibility(View.GONE);
                rowView.findViewById(R.id.btSelectSSCC).setVisibility(View.GONE);
                return rowView;
            }
        });

        // Only the two buttons close it.
        AlertDialog dialog = MessageUtils.createCustomDialog(activity, activity.getString(R.string.components) + ": " + task, view, false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.confirm), (dialogInterface, which) -> {
            dialogInterface.dismiss();
            // Called without a check, so onConfirm has to be set before the user can confirm.
            onConfirm.onCall(this);
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (dialogInterface, which) -> {
            dialogInterface.dismiss();
            // onCancel is optional; leaving it null only closes the dialog.
            if (ValidatorUtils.isNotNull(onCancel)) {
                onCancel.onCall(this);
            }
        });
        dialog.show();
    }
}
