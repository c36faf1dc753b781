/*
 * Shows one row per operation code, each with a button labelled by the code and a text block
 * listing the production lots routed through that operation. Rows follow the order of
 * operationList, and each row's lots come from lotRoutesByOperation under the same code. Tapping
 * the button opens MachineCenterTaskCreateActivity with that operation code and that row's lot
 * route list as extras.
 */
package net.raltevo.mobile.production.opreation;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.production.lot.ProductionLot;
import net.raltevo.mobile.production.lot.ProductionLotRoute;
import net.raltevo.mobile.production.mtask.MachineCenterTaskCreateActivity;
import net.raltevo.mobile.ui.ViewUtils;

public class OperationsForTaskCreationAdapter extends RecyclerView.Adapter<OperationsForTaskCreationAdapter.ViewHolder> {

    private List<String> operationList;
    /**
     * Keyed by operation code. onBindViewHolder calls size() on the entry for each listed code, so
     * every code in operationList needs a non-null list here.
     */
    private Map<String,ArrayList<ProductionLotRoute>> lotRoutesByOperation;
    private Context mContext;

    public OperationsForTaskCreationAdapter(Context context, List<String> operationList, Map<String,ArrayList<ProductionLotRoute>> lotRoutesByOperation) {
        this.operationList = operationList;
        this.lotRoutesByOperation = lotRoutesByOperation;
        mContext = context;
    }

    private Context getContext() {
        return mContext;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public OperationsForTaskCreationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself.
        View contactView = inflater.inflate(R.layout.rv_item_operation_for_task_creation, parent, false);
        ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(OperationsForTaskCreationAdapter.ViewHolder viewHolder, int position) {


        String operationCode = operationList.get(position);
        View view = viewHolder.itemView;

        Button createTaskButton = (Button) view.findViewById(R.id.createTaskButton);
        createTaskButton.setText(operationCode);

        final ArrayList<ProductionLotRoute> lotRouteList = lotRoutesByOperation.get(operationCode);

        ArrayList<String> lotList = new ArrayList<>();

        for(int i = 0; i < lotRouteList.size(); i++){
            ProductionLot productionLot = lotRouteList.get(i).productionLot;
            Item item = productionLot.productionOrder.item;
            // Builds one line per lot route. For lot L1 with item code A10, no code2 and
            // description Bolt, the line is "L1 - A10 Bolt"; with code2 X it becomes "L1 - A10 X
            // Bolt".
            String itemDescription = productionLot.lotNo + " - " + item.code + " " + (ValidatorUtils.isNotNull(item.code2) ? item.code2 + " " : "") + item.description;
            lotList.add(itemDescription);
        }

        String lotListString = ListUtils.join(lotList, "\n");

        ViewUtils.setText(view, R.id.tvLotList, lotListString);




        // A new listener is set on every bind and replaces the one from the row's previous
        // position, so a recycled row opens the task screen for the code and lots it now shows.
        createTaskButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), MachineCenterTaskCreateActivity.class);
                intent.putExtra("operation", operationCode);
                intent.putExtra("lotRouteList", lotRouteList);

                // NEW_TASK lets the start work from the view's context even when that context is
                // not an activity. CLEAR_TOP closes the screens above an existing task screen in
                // the task and brings that screen forward.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return operationList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder  {

        public TextView nameTextView;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
