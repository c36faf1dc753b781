/*
 * Shows a list of machine centers in a RecyclerView, where each row is a raw Map keyed by strings
 * such as code, mcDescription, currentMode, showTasks, employeeMC, openTaskQtt, documentNo,
 * finishDate and task. Binding a row colours its name badge by currentMode, shows or hides the
 * detail fields and sets up a star icon that adds the machine center through EmployeeAction or
 * removes it. Clicking a row opens the task details screen when the row has a task and is RUNNING
 * or STOPPED, and the task list screen otherwise. Binding and clicking both read the same list by
 * position, so the list and the adapter's notified positions must stay in step.
 */
package net.raltevo.mobile.production.machinecenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.employee.EmployeeAction;
import net.raltevo.mobile.production.mtask.MachineCenterTask;
import net.raltevo.mobile.production.mtask.MachineCenterTaskDetailsActivity;
import net.raltevo.mobile.production.mtask.MachineCenterTaskListActivity;
import net.raltevo.mobile.ui.ViewUtils;

/**
 * Adapter responsible for showing MCs list from model.
 */
public class MachineCenterAdapter extends RecyclerView.Adapter<MachineCenterAdapter.ViewHolder> {
    /**
     * One Map per row. currentMode, showTasks, employeeMC and finishDate are read without null
     * checks during binding, so every Map must hold them.
     */
    private List<Map> machineCenterDataList;
    /**
     * When true the star toggle is hidden; when false it is shown and clickable.
     */
    private Boolean employeeMCList;
    /**
     * Used only for the Toast shown when a star request fails, read back through getContext().
     */
    private Context mContext;

    /**
     * The view holder class for the mc row
     ******************************************************************************************************************/
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The name text view.
         ******************************************************************************************************************/
        public TextView nameTextView;

        /**
         * The constructor
         ******************************************************************************************************************/
        public ViewHolder(View itemView) {

            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The row is looked up at the holder's current layout position when the click
                    // happens, so a recycled holder opens the machine center it now shows.
                    Map machineCenter = machineCenterDataList.get(ViewHolder.this.getLayoutPosition());
                    Map taskMap = (Map) machineCenter.get("task");
                    Intent i;
                    // The details screen needs both a task map and a mode of RUNNING or STOPPED; a
                    // task in SETUP, or no task at all, leads to the task list. Once a task is
                    // present, currentMode must be non-null, because equals is called on it.
                    if (ValidatorUtils.isNotNull(taskMap)
                            && (machineCenter.get("currentMode").equals("RUNNING") || machineCenter.get("currentMode").equals("STOPPED"))) {

                        // The task map is turned into a MachineCenterTask and passed as an extra,
                        // so that type must be Serializable or Parcelable for putExtra to accept
                        // it.
                        MachineCenterTask taskToRedirect = (MachineCenterTask) DataUtils.mapToObject((Map) machineCenter.get("task"), MachineCenterTask.class);
                        i = new Intent(view.getContext(), MachineCenterTaskDetailsActivity.class);
                        i.putExtra("MachineCenter", (String) machineCenter.get("code"));
                        i.putExtra("fromMCList", true);
                        i.putExtra("MachineCenterTask", taskToRedirect);
                    } else {
                        i = new Intent(view.getContext(), MachineCenterTaskListActivity.class);
                        // Both targets receive the machine center code and fromMCList set to true;
                        // only the details screen also gets the task.
                        i.putExtra("MachineCenter", (String) machineCenter.get("code"));
                        i.putExtra("fromMCList", true);
                    }
                    // Started from the clicked view's context rather than the one given to the
                    // constructor.
                    view.getContext().startActivity(i);
                }
            });
        }
    }

    /**
     * Creates the adapter.
     ******************************************************************************************************************/
    public MachineCenterAdapter(Context context, List<Map> mcDataList, Boolean employeeMachineCenterList) {

        this.machineCenterDataList = mcDataList;
        this.employeeMCList = employeeMachineCenterList;
        mContext = context;
    }

    /**
     * Returns the context.
     ******************************************************************************************************************/
    private Context getContext() {

        return mContext;
    }

    /**
     * Inflate the item layout and create the holder.
     ******************************************************************************************************************/
    @Override
    public MachineCenterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate the custom layout
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the only view
        View contactView = inflater.inflate(R.layout.rv_item_machine_center, parent, false);
        MachineCenterAdapter.ViewHolder viewHolder = new MachineCenterAdapter.ViewHolder(contactView);

        return viewHolder;
    }

    /**
     * Bind the machine center data to the row presentation.
     ******************************************************************************************************************/
    @Override
    public void onBindViewHolder(final MachineCenterAdapter.ViewHolder viewHolder, int position) {

        // Get the data model based on the position
        final Map machineCenterData = machineCenterDataList.get(position);
        final View view = viewHolder.itemView;

        // Compute status and draw color accordingly
        int statusCode = -1;
        // Default blue, kept when currentMode is anything other than STOPPED, SETUP or RUNNING.
        int color = Color.rgb(2, 90, 165);
        int colorWhite = Color.rgb(255, 255, 255);
        // Switching on a null String throws NullPointerException, so every row needs currentMode.
        // The mode first becomes a code from 0 to 2, or -1 when unknown, and the code then picks
        // the colour: SETUP gives 1 and a light green, RUNNING gives 2 and a stronger green,
        // STOPPED gives 0 and red.
        switch ((String) machineCenterData.get("currentMode")) {
            case "STOPPED":
                statusCode = 0;
                break;
            case "SETUP":
                statusCode = 1;
                break;
            case "RUNNING":
                statusCode = 2;
                break;
        }
        switch (statusCode) {
            case 0:
                color = Color.rgb(200, 20, 20);
                break;
            case 1:
                color = Color.rgb(100, 200, 100);
                break;
            case 2:
                color = Color.rgb(20, 200, 20);
                break;
        }
        // The open-task count is drawn in the same status colour as the badge.
        ViewUtils.setTextColor(view, R.id.tvOpenProductionTaskQttValue, color);

        // A new rounded drawable on each bind fills and outlines the name badge in the status
        // colour, and the name text on it is set to white.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(5);
        gd.setStroke(1, color);

        ViewUtils.setTextColor(view, R.id.tvMachineCenterValue, colorWhite);
        view.findViewById(R.id.tvMachineCenterValue).setBackground(gd);

        final ImageView imageView = view.findViewById(R.id.imageEmployeeMC);
        // showTasks is compared with equals, so it must be present; any value other than HIDE
        // shows the count.
        if (machineCenterData.get("showTasks").equals("HIDE")) {
            view.findViewById(R.id.tvOpenProductionTaskQttValue).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tvOpenProductionTaskQttValue).setVisibility(View.VISIBLE);
        }
        // employeeMC is unboxed, so a missing value throws. The chosen drawable id is also stored
        // as the tag, because the click handler reads the tag, not the image, to decide between
        // adding and removing.
        if ((Boolean) machineCenterData.get("employeeMC")) {
            imageView.setImageResource(R.drawable.star_yellow);
            imageView.setTag(R.drawable.star_yellow);
        } else {
            imageView.setImageResource(R.drawable.star_gray);
            imageView.setTag(R.drawable.star_gray);
        }
        if (!employeeMCList) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A missing tag becomes 0, which matches neither case, so that click sends no
                    // request.
                    Integer tag = (Integer) imageView.getTag();
                    int tagInt = tag == null ? 0 : tag;
                    switch (tagInt) {
                        case R.drawable.star_gray:
                            // Only a successful response turns the star yellow and updates the
                            // tag, so a failed call leaves the icon and tag unchanged and shows
                            // the error in a Toast.
                            EmployeeAction.addEmployeeMachineCenter((String) machineCenterData.get("code"), new RequestResponseListener() {
                                @Override
                                public void onResponse(String response) {
                                    imageView.setImageResource(R.drawable.star_yellow);
                                    imageView.setTag(R.drawable.star_yellow);
                                }

                                @Override
                                public void onResponseError(Exception error) {
                                    Toast.makeText(getContext(), String.valueOf(error), Toast.LENGTH_LONG).show();
                                }
                            });
                            break;
                        case R.drawable.star_yellow:
                            // The reverse path: removing the machine center turns the star gray
                            // again, also only after a successful response.
                            EmployeeAction.deleteEmployeeMachineCenter((String) machineCenterData.get("code"), new RequestResponseListener() {
                                @Override
                                public void onResponse(String response) {
                                    imageView.setImageResource(R.drawable.star_gray);
                                    imageView.setTag(R.drawable.star_gray);
                                }

                                @Override
                                public void onResponseError(Exception error) {
                                    Toast.makeText(getContext(), String.valueOf(error), Toast.LENGTH_LONG).show();
                                }
                            });
                    }
                }
            });
        } else {
            // Visibility is set in both branches because a recycled row may still carry the state
            // from another position.
            imageView.setVisibility(View.GONE);
        }

        // String concatenation turns the map values into text, so values of any type can be shown
        // here.
        ViewUtils.setText(view, R.id.tvMachineCenterValue, machineCenterData.get("code") + " - " + machineCenterData.get("mcDescription"));
        ViewUtils.setText(view, R.id.tvOpenProductionTaskQttValue, "(" + machineCenterData.get("openTaskQtt") + ")");
        // Task details are shown only when documentNo is non-null and not empty. Both branches set
        // the visibility, because a recycled row may come from the other case.
        if (ValidatorUtils.isNotNull(machineCenterData.get("documentNo"))
                && !machineCenterData.get("documentNo").equals("")) {

            // Details need a non-null documentNo that is not the empty string; all seven labels
            // and values are shown or hidden together.
            view.findViewById(R.id.tvOperationLabel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDocumentNoValue).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDocumentNoLabel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvDescriptionValue).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvOperationValue).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvActualStartValue).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvActualStartLabel).setVisibility(View.VISIBLE);
            ViewUtils.setText(view, R.id.tvOperationValue, machineCenterData.get("operation"));
            ViewUtils.setText(view, R.id.tvDocumentNoValue, machineCenterData.get("documentNo"));
            ViewUtils.setText(view, R.id.tvDescriptionValue, machineCenterData.get("description"));
            ViewUtils.setText(view, R.id.tvActualStartValue, machineCenterData.get("startDate"));
        } else {
            view.findViewById(R.id.tvOperationLabel).setVisibility(View.GONE);
            view.findViewById(R.id.tvDocumentNoValue).setVisibility(View.GONE);
            view.findViewById(R.id.tvDocumentNoLabel).setVisibility(View.GONE);
            view.findViewById(R.id.tvDescriptionValue).setVisibility(View.GONE);
            view.findViewById(R.id.tvOperationValue).setVisibility(View.GONE);
            view.findViewById(R.id.tvActualStartValue).setVisibility(View.GONE);
            view.findViewById(R.id.tvActualStartLabel).setVisibility(View.GONE);
        }
        // finishDate is compared with equals, so it must be non-null; an empty string hides the
        // planned finish fields, and any other value is shown.
        if (machineCenterData.get("finishDate").equals("")) {
            view.findViewById(R.id.tvPlannedFinishValue).setVisibility(View.GONE);
            view.findViewById(R.id.tvPlannedFinishLabel).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.tvPlannedFinishValue).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvPlannedFinishLabel).setVisibility(View.VISIBLE);
            ViewUtils.setText(view, R.id.tvPlannedFinishValue, machineCenterData.get("finishDate"));
        }
    }

    /**
     * Returns the number of machine centers.
     ******************************************************************************************************************/
    @Override
    public int getItemCount() {

        // The count comes straight from the shared list, so whoever changes that list must notify
        // the adapter to keep positions valid.
        return machineCenterDataList.size();
    }
}
