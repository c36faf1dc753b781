/*
 * Shows one RecyclerView row per work center. Each row is a map from a backend answer, holding the
 * current and next production cycle, the progress, the status and a favourite star.
 * onBindViewHolder fills the row and wires two actions. One marks the next cycle's components as
 * delivered through setComponentsDelivered, which rebinds the row when the request ends. The other
 * toggles the favourite star through EmployeeAction. The adapter shares the list passed in, so its
 * maps are updated in place and found again with indexOf.
 */
package net.raltevo.mobile.production.workcenter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.employee.EmployeeAction;
import net.raltevo.mobile.production.productioncycle.ProductionCycleAction;
import net.raltevo.mobile.production.productioncycle.ProductionCyclesListActivity;
import net.raltevo.mobile.ui.ViewUtils;

public class WorkCenterAdapter
        extends RecyclerView.Adapter<WorkCenterAdapter.ViewHolder> {

    /**
     * Holds only the inflated row; each bind looks up the row's views with findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView nameTextView;

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * The caller's list, kept without copying; each map needs the keys read in onBindViewHolder,
     * and setComponentsDelivered changes one of them in place.
     */
    private List<Map> workCenterInfo;

    /**
     * When true, the star is hidden; it must not be null, as it is unboxed on every bind.
     */
    private Boolean isEmployeeWCList;

    private LoadingBar loadingSpinner;
    private Context mContext;

    /**
     * The context must be a ProductionCyclesListActivity, because the loading bar is built on it
     * with R.id.mainLayout; any other context fails the cast.
     */
    public WorkCenterAdapter(Context context, List<Map> cycles, Boolean isEmployeeWCList) {
        workCenterInfo = cycles;
        this.isEmployeeWCList = isEmployeeWCList;
        loadingSpinner = new LoadingBar((ProductionCyclesListActivity) context, R.id.mainLayout);
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    public WorkCenterAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.rv_item_work_center, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(WorkCenterAdapter.ViewHolder viewHolder, int position) {
        // Expects non-null "productionCycle", "nextCycleStatus" and "employeeWC" values, since
        // they are compared or unboxed directly; an empty "productionCycle" marks a row without a
        // current cycle.
        Map wcInfo = workCenterInfo.get(position);

        View view = viewHolder.itemView;

        String cycleCode = (String) wcInfo.get("productionCycle");
        String status = (String) wcInfo.get("nextCycleStatus");
        String translatedStatus = getTranslatedStatus(status);
        Button componentsDeliveredButton = view.findViewById(R.id.componentsDeliveredButton);
        // The button is shown only while the status is REQUESTCOMPONENTS; the value is computed
        // here but applied after the row is filled.
        int buttonVisibility = (status.equals("REQUESTCOMPONENTS") ? View.VISIBLE : View.GONE);
        componentsDeliveredButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is stored as a Double in the map and passed on as a long, dropping any
                // fraction; for example, 42.0 becomes 42.
                Double id = (Double) wcInfo.get("nextCycleId");
                setComponentsDelivered(id.longValue(), wcInfo);
                // Disabled at once so that repeated taps cannot send duplicate requests. It is
                // enabled again when the row is bound again, which the answer to the request does.
                componentsDeliveredButton.setEnabled(false);
            }
        });

        // Defaults for a row with no current cycle are a white background and a blue code badge; a
        // cycle turns the badge green, and a REQUESTCOMPONENTS status also turns the background
        // pale yellow.
        int backgroundColor = Color.WHITE;
        int color = Color.rgb(2,90,165);
        if (cycleCode.equals("")) {
            setDataVisibility(View.GONE, view);
        } else {
            color = Color.rgb(20,200,20);
            setDataVisibility(View.VISIBLE, view);
            ViewUtils.setText(view, R.id.tvProductionCycleValue, wcInfo.get("productionCycle"));
            ViewUtils.setText(view, R.id.tvProductionCycleProgressValue, wcInfo.get("progress") + "%");
            ViewUtils.setText(view, R.id.tvNextProductionCycleValue, wcInfo.get("nextCycle"));
            ViewUtils.setText(view, R.id.tvNextProductionCycleStatusValue, translatedStatus);
            if (status.equals("REQUESTCOMPONENTS")) {
                backgroundColor = Color.rgb(255, 243, 205);
            }
        }
        view.setBackgroundColor(backgroundColor);
        ViewUtils.setText(view, R.id.tvWorkCenterValue, wcInfo.get("code"));
        // The code badge is a rounded rectangle whose fill and 1-pixel outline share one color,
        // with white text on top.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(5);
        gd.setStroke(1, color);
        ViewUtils.setTextColor(view, R.id.tvWorkCenterValue,Color.WHITE);
        view.findViewById(R.id.tvWorkCenterValue).setBackground(gd);

        componentsDeliveredButton.setVisibility(buttonVisibility);
        // Needed because a recycled row may still carry a button disabled by a tap on another work
        // center's row.
        componentsDeliveredButton.setEnabled(true);

        ImageView imageView = (ImageView)view.findViewById(R.id.imageEmployeeWC);
        // Unboxed in the if below, so a missing "employeeWC" entry throws NullPointerException.
        Boolean isEmployeeWC = (Boolean) wcInfo.get("employeeWC");
        if (isEmployeeWC) {
            imageView.setImageResource(R.drawable.star_yellow);
            imageView.setTag(R.drawable.star_yellow);
        } else {
            imageView.setImageResource(R.drawable.star_gray);
            imageView.setTag(R.drawable.star_gray);
        }
        if (!isEmployeeWCList) {
            imageView.setVisibility(View.VISIBLE);
            // A new listener replaces the old one on each bind, so it always acts on this row's
            // map.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the star drawable currently shown, i.e. whether the work center is a favourite
                    Integer tag = (Integer) imageView.getTag();
                    // A missing tag becomes 0, which matches neither star, so the click has no
                    // effect.
                    tag = (tag == null ? 0 : tag);
                    // The star flips only after the backend confirms the change; if the request
                    // fails, the star stays as it was and the error is shown in a dialog.
                    switch (tag) {
                        case R.drawable.star_gray:
                            EmployeeAction.addEmployeeWorkCenter(
                                    (String) wcInfo.get("code"),
                                    new RequestResponseListener() {
                                        @Override
                                        public void onResponse(String json) {
                                            imageView.setImageResource(R.drawable.star_yellow);
                                            imageView.setTag(R.drawable.star_yellow);
                                        }

                                        @Override
                                        public void onResponseError(Exception exception) {
                                            showError(exception);
                                        }
                                    }
                            );
                            break;
                        case R.drawable.star_yellow:
                            EmployeeAction.deleteEmployeeWorkCenter(
                                    (String) wcInfo.get("code"),
                                    new RequestResponseListener() {
                                        @Override
                                        public void onResponse(String json) {
                                            imageView.setImageResource(R.drawable.star_gray);
                                            imageView.setTag(R.drawable.star_gray);
                                        }

                                        @Override
                                        public void onResponseError(Exception exception) {
                                            showError(exception);
                                        }
                                    }
                            );
                            break;
                    }
                }
            });
        } else {
            // Hidden when isEmployeeWCList is true, so no new click listener is set.
            imageView.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // One row per map in the shared list, so an empty list shows no rows.
        return workCenterInfo.size();
    }

    /**
     * Shows or hides the labels and values of the current and next cycle, leaving the work center
     * code, the star and the button to the caller.
     */
    private void setDataVisibility(Integer visibility, View view) {
        view.findViewById(R.id.tvProductionCycleLabel).setVisibility(visibility);
        view.findViewById(R.id.tvProductionCycleValue).setVisibility(visibility);
        view.findViewById(R.id.tvNextProductionCycleLabel).setVisibility(visibility);
        view.findViewById(R.id.tvNextProductionCycleValue).setVisibility(visibility);
        view.findViewById(R.id.tvProductionCycleProgressLabel).setVisibility(visibility);
        view.findViewById(R.id.tvProductionCycleProgressValue).setVisibility(visibility);
        view.findViewById(R.id.tvNextProductionCycleStatusLabel).setVisibility(visibility);
        view.findViewById(R.id.tvNextProductionCycleStatusValue).setVisibility(visibility);
    }

    /**
     * Maps a backend status code to its localized string; any other code gives the empty string,
     * and a null code throws, because a switch on a String dereferences it.
     */
    private String getTranslatedStatus(String status) {
        String translatedStatus = "";
        switch (status) {
            case "NEW":
                translatedStatus = mContext.getString(R.string.cycle_status_NEW);
                break;
            case "RELEASED":
                translatedStatus = mContext.getString(R.string.cycle_status_RELEASED);
                break;
            case "REQUESTCOMPONENTS":
                translatedStatus = mContext.getString(R.string.cycle_status_REQUESTCOMPONENTS);
                break;
            case "COMPONENTSDELIVERED":
                translatedStatus = mContext.getString(R.string.cycle_status_COMPONENTSDELIVERED);
                break;
            case "EXECUTING":
                translatedStatus = mContext.getString(R.string.cycle_status_EXECUTING);
                break;
            case "FINISHED":
                translatedStatus = mContext.getString(R.string.cycle_status_FINISHED);
                break;
        }
        return translatedStatus;
    }

    /**
     * Sends the status change for cycleId. Either outcome rebinds the row found by looking up
     * wcInfo in the shared list, and that rebind re-enables the button. Only success rewrites the
     * map's status, so after a failure the button reappears for another try. "components" is added
     * to the loading bar before the request and removed on both outcomes.
     */
    public void setComponentsDelivered(Long cycleId, Map wcInfo) {
        loadingSpinner.add("components");
        ProductionCycleAction.setStatusComponentsDelivered(cycleId, new RequestResponseListener() {
            @Override
            public void onResponse(String json) {
                // The row's map takes the new status and the row is bound again, so whichever view
                // shows it now, or later, shows the delivered status without the button.
                wcInfo.put("nextCycleStatus", "COMPONENTSDELIVERED");
                notifyItemChanged(workCenterInfo.indexOf(wcInfo));
                loadingSpinner.remove("components");
            }

            @Override
            public void onResponseError(Exception exception) {
                // The map is left unchanged, so the rebind shows the button again, enabled.
                notifyItemChanged(workCenterInfo.indexOf(wcInfo));
                loadingSpinner.remove("components");
                showError(exception);
            }
        });

    }

    /**
     * Shows only the exception's message, in a dialog on the adapter's context.
     */
    public void showError(Exception exception) {
        MessageUtils.showMessageDialog(mContext, exception.getMessage());
    }

}
