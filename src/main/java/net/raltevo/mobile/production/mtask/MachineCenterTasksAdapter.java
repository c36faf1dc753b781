/*
 * Binds task entries to rows of a machine center task list and opens a task screen when a row is
 * tapped. Each entry map carries the task under "task" plus "productionOrder" and "quantity".
 * Binding sets color and transparency by status and executability, then the operation, date, code,
 * notes, description, quantity and order text. A tap shows a dialog for a NEW task; otherwise it
 * opens the running-task screen when the logged-in employee is executing the task, else the
 * details screen, passing the center code and fromMCList along.
 */
package net.raltevo.mobile.production.mtask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.DateUtils;
import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.ui.ViewUtils;

public class MachineCenterTasksAdapter extends RecyclerView.Adapter<MachineCenterTasksAdapter.ViewHolder> {
    private List<Map> tasks;

    private Context mContext;

    /**
     * Forwarded unchanged as the "MachineCenter" extra of the screen a tap opens.
     */
    private String machineCenter;

    /**
     * Forwarded unchanged as the "fromMCList" extra.
     */
    private Boolean fromMCList;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            // Set once per holder; getLayoutPosition is read at tap time, so the tap acts on
            // whatever entry the row shows then.
            itemView.setOnClickListener(v -> {
                Map taskInfo = tasks.get(getLayoutPosition());
                MachineCenterTask task = (MachineCenterTask) DataUtils.mapToObject((Map) taskInfo.get("task"), MachineCenterTask.class);
                boolean taskHaveEmployee = ValidatorUtils.isNotNull(task.employee);
                boolean employeesTaskRunning = false;

                // A NEW task is not opened; a dialog naming its code is shown instead.
                if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.NEW) {
                    MessageUtils.showMessageDialog(mContext, mContext.getString(R.string.machine_center_task_status_is_NEW, task.code));

                } else {
                    if(taskHaveEmployee) {
                        // True only when the task is EXECUTING and its employee id equals the
                        // logged-in employee's id; a task without an employee stays false.
                        // Example: an EXECUTING task of another employee opens the details screen.
                        employeesTaskRunning = task.status == MachineCenterTask.EnumMachineCenterTaskStatus.EXECUTING && task.employee.id.equals(ApplicationUtils.getEmployee().id);
                    }

                    Class classToRedirectTo;

                    if(employeesTaskRunning) {
                        classToRedirectTo = MachineCenterTaskActivity.class;

                    }else  {
                        classToRedirectTo = MachineCenterTaskDetailsActivity.class;
                    }

                    Intent intent = new Intent(v.getContext(), classToRedirectTo);
                    intent.putExtra("MachineCenterTask", task);
                    intent.putExtra("MachineCenter", machineCenter);
                    intent.putExtra("fromMCList", fromMCList);
                    v.getContext().startActivity(intent);
                }
            });
        }
    }

    public MachineCenterTasksAdapter(Context context, List<Map> tasks, String machineCenter, Boolean fromMCList) {
        this.tasks = tasks;
        mContext = context;
        this.machineCenter = machineCenter;
        this.fromMCList = fromMCList;
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    public MachineCenterTasksAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        View contactView = inflater.inflate(R.layout.rv_item_machine_center_task, parent, false);

        MachineCenterTasksAdapter.ViewHolder viewHolder = new MachineCenterTasksAdapter.ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MachineCenterTasksAdapter.ViewHolder viewHolder, int position) {
        // Get the data model based on position
        Map taskInfo = tasks.get(position);
        MachineCenterTask task = (MachineCenterTask) DataUtils.mapToObject((Map) taskInfo.get("task"), MachineCenterTask.class);
        String productionOrder = taskInfo.get("productionOrder").toString();
        String quantity = FormatUtils.toFineString(taskInfo.get("quantity"));

        // Set item views based on your views and data model
        View view = viewHolder.itemView;

        // The order of these checks matters: grey for a non-executable task overrides the NEW and
        // SCHEDULED colors, but SETUP, POSTPONED and EXECUTING come later and override the grey
        // while the 0.65 alpha stays. Example: a non-executable SETUP task shows light green at
        // 0.65 alpha.
        if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.NEW) {
            view.setBackgroundColor(Color.rgb(250, 250, 255));
        }

        if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.SCHEDULED) {
            view.setBackgroundColor(Color.rgb(255, 255, 255));
        }

        if (!task.isExecutable) {
            view.setBackgroundColor(Color.rgb(230, 230, 230));
            view.setAlpha(0.65f);
        } else {
            // Alpha is reset for executable tasks because rows are reused and may still carry 0.65
            // from an earlier bind.
            view.setAlpha(1f);
        }

        if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.SETUP) {
            view.setBackgroundColor(Color.rgb(230, 255, 230));
        }

        if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.POSTPONED) {
            view.setBackgroundColor(Color.rgb(240, 240, 200));
        }

        if (task.status == MachineCenterTask.EnumMachineCenterTaskStatus.EXECUTING) {
            view.setBackgroundColor(Color.rgb(200, 240, 200));
        }

        // Set item views based on your views and data model
        TextView taskDescription = (TextView) view.findViewById(R.id.tvTaskDescriptionValue);
        // A task without a standard operation shows an empty value.
        ViewUtils.setText(view, R.id.tvStandartOperationValue, ValidatorUtils.isNotNull(task.standardOperation) ? task.standardOperation.getFullDescription() : "");

        if (task.plannedStartDate == null) {
            // With no planned start, the earliest of the task's due dates is shown, date only.
            ViewUtils.setText(view, R.id.tvProductionDateValue, DateUtils.getEarliestDate(task.dueDates), "yyy-MM-dd");

        } else {
            ViewUtils.setText(view, R.id.tvProductionDateValue, task.plannedStartDate, "yyyy-MM-dd HH:mm");
        }
        ViewUtils.setText(view, R.id.tvTaskValue, task.code);
        ViewUtils.setText(view, R.id.tvTaskNotesValue, task.notes);

        // A null or empty description hides its view; otherwise it is made visible again, since a
        // reused row may have hidden it.
        if (ValidatorUtils.isNullOrEmpty(task.description)) {
            taskDescription.setVisibility(View.GONE);
        } else {
            taskDescription.setVisibility(View.VISIBLE);
            ViewUtils.setText(view, R.id.tvTaskDescriptionValue, task.description);
        }

        ViewUtils.setText(view, R.id.tvQuantityValue, quantity);
        // Same cut as in the schedule view: at the first space at or after index 80, with " […]"
        // added; text with no such space is kept whole.
        if (productionOrder.length() > 80) {
            int cutAt = productionOrder.indexOf(' ', 80);
            if (cutAt > -1) {
                productionOrder = productionOrder.substring(0, cutAt) + " […]";
            }
        }
        ViewUtils.setText(view, R.id.tvProductionOrderValue, productionOrder);
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }
}
