/*
 * Shows the operations already posted for one machine center task, grouped by lot, and lets the
 * operator change a posted quantity, cancel an operation or print its label. loadData fetches the
 * lot list into operationsData, and when the loading queue finishes the operationData or setup
 * entry, initData rebuilds the RecyclerView from it. Each lot row nests a ListView of its
 * operations whose height is measured by hand. Each operation row opens an edit dialog that sends
 * a quantity change or a cancel and reloads the list on success. While the activity is resumed, a
 * websocket subscribes to updates for this task and reloads the list on every "/update " message.
 */
package net.raltevo.mobile.production.mtask;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.LoadingQueue;
import net.raltevo.mobile.data.NumberUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.GlobalData;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.data.request.UrlUtils;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.production.task.ProductionTaskAction;
import net.raltevo.mobile.production.task.ProductionTaskOperationQuery;
import net.raltevo.mobile.production.task.ProductionTaskQuery;
import net.raltevo.mobile.production.task.ProductionTaskSetup;
import net.raltevo.mobile.ui.ViewUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class MachineCenterTaskPostedOperationListActivity extends AppCompatActivity {
    MachineCenterTask task;
    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);
    /**
     * Replaced as a whole by each successful loadData response and read by initData when it builds
     * a new adapter; it is empty until the first response arrives, so an early rebuild shows no
     * rows.
     */
    volatile List<Map> operationsData = new ArrayList<>();
    /**
     * Read once when the activity is constructed; only allowProductionTaskOutputOverdraft is used
     * here, and it decides whether a quantity above plan may still be confirmed.
     */
    volatile ProductionTaskSetup setup = GlobalData.productionTaskSetup;
    WebSocket ws;
    /**
     * Created with the activity, so the ping runnables posted from the socket callback run on this
     * handler's looper, and removeCallbacksAndMessages(null) stops the whole ping chain.
     */
    Handler handler = new Handler();
    TaskWebSocketHelper taskWebSocketHelper;
    /**
     * Loading ids whose finish rebuilds the list; printLabel, editOperation and cancelOperation
     * are not among them, so those actions refresh only through the loadData they call.
     */
    List<String> validFinishingIds = Arrays.asList("operationData", "setup");
    AlertDialog dialog;
    /**
     * Set when an edit dialog opens; dismissDialog clears the lot but leaves the operation id as
     * it was.
     */
    String dialogShownForLot;
    Long dialogShownForOperationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_center_task_posted_operation_list);
        Utils.setupActionBar(this);
        ApplicationUtils.setKeepScreenOn(this, true);
        // The task extra is required: its code goes into the title, its id drives the queries and
        // the socket subscription, and finalTask decides which rows get a print button.
        task = (MachineCenterTask) ActivityUtils.getExtra(this, "MachineCenterTask");
        setTitle("[" + task.code + "] " + getString(R.string.registered_operations));
        this.loadingSpinner.setLoadingListener(new LoadingQueue.LoadingListener() {
            @Override
            public void onLoadingStarted(String loadingId, Object loadingValue) {
            }

            @Override
            public void onLoadingQueueAdded(String loadingId, Object loadingValue) {
            }

            @Override
            public void onLoadingQueueRemoved(String loadingId, Object loadingValue) {
            }

            @Override
            public void onLoadingFinished(String loadingId, Object loadingValue) {
                // A failed or invalid response still ends the load, so the list is rebuilt from
                // whatever operationsData already held.
                if (validFinishingIds.contains(loadingId)) {
                    initData();
                }
            }
        });
        // The first load starts here while the socket opens only in onResume, so an early "/update
        // " message can start a second load.
        loadData();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = ApplicationUtils.setLanguage(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new socket and helper are opened on every resume because onPause closes both; these
        // calls and the closes in onPause must stay paired.
        setWebSocket();
        taskWebSocketHelper = new TaskWebSocketHelper(this, task.id);
        taskWebSocketHelper.connect();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        handler.removeCallbacksAndMessages(null);
        // 4000 lies in the WebSocket close-code range left for applications; the back press is
        // followed by onPause, which runs the same closes again.
        ws.close(4000, null);
        taskWebSocketHelper.disconnect();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
        taskWebSocketHelper.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pending pings are removed before the socket closes, so no queued runnable sends on a
        // closed socket.
        handler.removeCallbacksAndMessages(null);
        ws.close(4000, null);
        taskWebSocketHelper.disconnect();
        super.onPause();
    }

    private void setWebSocket() {
        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        Request request = new Request.Builder()
                .url(UrlUtils.makeBackendWsURL("/websocket/connect"))
                .build();

        EchoWebSocketListener listener = new EchoWebSocketListener();
        ws = client.newWebSocket(request, listener);
        // ExecutorService.shutdown still runs work already submitted but takes no new tasks, so
        // this client serves only the socket just created.
        client.dispatcher().executorService().shutdown();
    }

    public void showError(Exception e) {
        MessageUtils.showMessageDialog(this, e.getMessage());
    }

    /**
     * Called only from the dialog's buttons, after openEditDialog has assigned dialog.
     */
    private void dismissDialog() {
        dialog.dismiss();
        dialogShownForLot = null;
    }


    private void loadData() {
        // Both callbacks remove this id; that removal ends the loading and, through the listener
        // set in onCreate, calls initData.
        this.loadingSpinner.add("operationData");

        // get list of operations data
        ProductionTaskQuery.getProductionTasksOperationsData(task.id, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                // Invalid JSON leaves the previous list in place; the id is still removed below so
                // the spinner stops.
                if (ValidatorUtils.isJsonValid(response)) {
                    Map responseMap = DataUtils.jsonToMap(response);
                    // Expected to be a list of lot maps with the keys read in onBindViewHolder,
                    // such as lotNo, operationsData, plannedQuantity and producedQuantity.
                    operationsData = (List<Map>) responseMap.get("result");
                }
                loadingSpinner.remove("operationData");
            }

            @Override
            public void onResponseError(Exception error) {
                showError(error);
                loadingSpinner.remove("operationData");
            }
        });
    }

    private void initData() {
        // A new adapter is built on every call, so each reload replaces all rows and redraws the
        // nested lists from the fresh data.
        RecyclerView rvPostedOperationList = (RecyclerView) findViewById(R.id.rvRegisteredOperationList);
        // Create adapter passing in the loaded operations data
        PostedOperationAdapter adapter = new PostedOperationAdapter(ApplicationUtils.getAppContext(), operationsData, ValidatorUtils.isTrue(task.finalTask));
        // Attach the adapter to the recyclerview to populate items
        rvPostedOperationList.setAdapter(adapter);
        // Set layout manager to position the items
        rvPostedOperationList.setLayoutManager(new LinearLayoutManager(ApplicationUtils.getAppContext()));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(ApplicationUtils.getAppContext(), DividerItemDecoration.VERTICAL);
        // Each reload comes back here; the list keeps the divider of the first one.
        if (rvPostedOperationList.getItemDecorationCount() == 0) {
            rvPostedOperationList.addItemDecoration(itemDecoration);
        }
    }

    private void printLabel(Long id) {
        // printLabel is not in validFinishingIds, so printing shows a toast on success but never
        // rebuilds the list.
        this.loadingSpinner.add("printLabel");

        ProductionTaskOperationQuery.printLabel(id, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                loadingSpinner.remove("printLabel");
                MessageUtils.showToastMessage(MachineCenterTaskPostedOperationListActivity.this, getString(R.string.label_data_sent), MessageUtils.MessageType.SUCCESS);
            }

            @Override
            public void onResponseError(Exception error) {
                showError(error);
                loadingSpinner.remove("printLabel");
            }
        });
    }

    /**
     * OkHttp calls these methods off the main thread; onMessage moves its work to the UI thread
     * before touching the list.
     */
    public class EchoWebSocketListener extends WebSocketListener {

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Subscribes this socket to the update context of this one task, so only changes for
            // task.id produce "/update " messages.
            ws.send("/addParam context updateMachineCenterPostedOperationList-" + task.id);
            // The first ping goes after 50 seconds, then the runnable reposts itself every 60
            // seconds until onPause, onDestroy or a back press clears the handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ws.send("/ping " + (new Date()).getTime());
                    handler.postDelayed(this, 60000);
                }
            }, 50000);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            runOnUiThread(() -> {
                // Any text not starting with "/update " is ignored; the message body is not read,
                // and every update simply reloads the full list.
                if (text.startsWith("/update ")) {
                    loadData();
                }
            });
        }
    }


    /**
     * One row per lot; each row carries its own nested ListView of the operations posted for that
     * lot.
     */
    public class PostedOperationAdapter extends RecyclerView.Adapter<PostedOperationAdapter.ViewHolder> {
        private List<Map> operationsData;
        private Context mContext;
        private boolean finalTask;

        // Pass in the operations data list into the constructor
        public PostedOperationAdapter(Context context, List<Map> operationsData, boolean finalTask) {
            this.operationsData = operationsData;
            this.finalTask = finalTask;
            mContext = context;
        }

        // Holds the item row view of a lot entry
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView nameTextView;

            public ViewHolder(View itemView) {
                // Stores the itemView in a public final member variable that can be used
                // to access the context from any ViewHolder instance.
                super(itemView);
            }
        }

        // Easy access to the context object in the recyclerview
        private Context getContext() {
            return mContext;
        }

        // Usually involves inflating a layout from XML and returning the holder
        @Override
        public PostedOperationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View lotView = inflater.inflate(R.layout.rv_item_registered_lot_operations, parent, false);

            // Return a new holder instance
            PostedOperationAdapter.ViewHolder viewHolder = new PostedOperationAdapter.ViewHolder(lotView);
            return viewHolder;
        }

        // Involves populating data into the item through holder
        @Override
        public void onBindViewHolder(PostedOperationAdapter.ViewHolder viewHolder, int position) {
            // Get the data model based on position
            Map operationsEntry = operationsData.get(position);

            // Set item views based on your views and data model
            View view = viewHolder.itemView;
            TextView lotNoValue = (TextView) view.findViewById(R.id.tvLotValue);
            // lotNo is passed down so the edit dialog can record which lot it was opened for.
            String lotNo = operationsEntry.get("lotNo").toString();
            Boolean requireWeight = (Boolean) operationsEntry.get("requireWeight");
            lotNoValue.setText(lotNo);

            ViewUtils.setText(view, R.id.tvItemDescriptionValue, operationsEntry.get("itemDescription"));

            // setup list of posted operations for current lot
            List<Map> operationsDataList = (List<Map>) operationsEntry.get("operationsData");
            // Missing plan or produced totals count as zero, so a lot without a plan shows a
            // negative remaining quantity once anything is produced.
            BigDecimal plannedQuantity = NumberUtils.toBigDecimal(operationsEntry.get("plannedQuantity"), BigDecimal.ZERO);
            BigDecimal producedQuantity = NumberUtils.toBigDecimal(operationsEntry.get("producedQuantity"), BigDecimal.ZERO);

            // A lot with no posted operations hides its nested list instead of leaving an empty
            // area.
            int listSize = operationsDataList.size();
            if (listSize == 0) {
                view.findViewById(R.id.lvPostedOperations).setVisibility(View.GONE);
            } else {
                ListView listView = view.findViewById(R.id.lvPostedOperations);
                PostedOperationsListAdapter listAdapter = new PostedOperationsListAdapter(MachineCenterTaskPostedOperationListActivity.this, operationsDataList, lotNo, finalTask, plannedQuantity, producedQuantity, requireWeight);
                listView.setAdapter(listAdapter);
                // A ListView inside a RecyclerView row would scroll on its own, so its height is
                // set to the sum of its rows to show them all at once.
                int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                int totalHeight = 0;
                View listItem;
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    // getView below ignores the convertView it is given and inflates a fresh row,
                    // so passing the lot view here does not reuse or alter it.
                    listItem = listAdapter.getView(i, view, listView);
                    if (i == 0)
                        listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();
                }
                ViewGroup.LayoutParams params = listView.getLayoutParams();
                // Dividers sit only between rows; for example, 3 rows of 120 px with a 2 px
                // divider give 360 + 2 × 2 = 364 px.
                params.height = totalHeight + (listView.getDividerHeight() * (listSize - 1));
                listView.setLayoutParams(params);
                listView.requestLayout();
            }
        }

        // Returns the total count of items in the list
        @Override
        public int getItemCount() {
            return operationsData.size();
        }
    }

    /**
     * Builds the operation rows for one lot and keeps that lot's planned and produced totals for
     * the overdraft check in the edit dialog.
     */
    class PostedOperationsListAdapter extends ArrayAdapter<Map> {
        Context context;
        List<Map> operationsDataList;
        String lotNo;
        Boolean finalTask;
        Boolean requireWeight;
        BigDecimal plannedQuantity;
        BigDecimal producedQuantity;
        BigDecimal remainingQuantity;

        public PostedOperationsListAdapter(Context context, List<Map> operationsDataList, String lotNo, Boolean finalTask, BigDecimal plannedQuantity, BigDecimal producedQuantity, Boolean requireWeight) {
            super(context, R.layout.lv_posted_operation_entry, operationsDataList);
            this.context = context;
            this.operationsDataList = operationsDataList;
            this.finalTask = finalTask;
            this.requireWeight = requireWeight;
            this.plannedQuantity = plannedQuantity;
            this.producedQuantity = producedQuantity;
            // For example, planned 100 and produced 80 give 20, the value shown as remaining in
            // every edit dialog of this lot.
            this.remainingQuantity = plannedQuantity.subtract(producedQuantity);
            this.lotNo = lotNo;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, so each row starts with all its fields visible
            // before the hiding below.
            convertView = getLayoutInflater().inflate(R.layout.lv_posted_operation_entry, null);
            Map operationVal = operationsDataList.get(position);
            // The code expects the parsed id as a Double and narrows it to long, so 42.0 becomes
            // 42.
            Long id = ((Double) operationVal.get("id")).longValue();

            BigDecimal actualQuantity = NumberUtils.toBigDecimal(operationVal.get("actual_quantity"), BigDecimal.ZERO);
            BigDecimal actualWeight = NumberUtils.toBigDecimal(operationVal.get("actual_weight"), BigDecimal.ZERO);
            // Byproduct rows skip the overdraft check on edit and always get a print button.
            boolean byproduct = operationVal.get("operation_product_type").equals("BYPRODUCT");
            // Shows the actual quantity followed by the unit code in parentheses; a missing
            // quantity shows as zero.
            String quantity = FormatUtils.toFineString(actualQuantity) + " (" + operationVal.get("uom_code") + ")";
            ViewUtils.setText(convertView, R.id.tvQuantityValue, quantity);
            ViewUtils.setText(convertView, R.id.tvPostingDateValue, operationVal.get("posting_date"));
            TextView tvSSCCLabel = convertView.findViewById(R.id.tvSSCCLabel);
            TextView tvSSCCValue = convertView.findViewById(R.id.tvSSCCValue);
            ViewUtils.setText(convertView, R.id.tvVariantValue, operationVal.get("variant_code"));
            // SSCC, batch, serial and series lines are each hidden with their labels when the
            // value is absent, so rows differ in height, which the measuring in onBindViewHolder
            // accounts for.
            if (ValidatorUtils.isNotNull(operationVal.get("sscc"))){
                ViewUtils.setText(convertView, R.id.tvSSCCValue, operationVal.get("sscc"));
            }else{
                tvSSCCLabel.setVisibility(View.GONE);
                tvSSCCValue.setVisibility(View.GONE);
            }

            String batchNo = FormatUtils.toFineString(operationVal.get("batch_no"),null,null);
            if (ValidatorUtils.isNotNull(batchNo)) {
                ViewUtils.setText(convertView, R.id.tvBatchNoValue, batchNo);
            } else {
                TextView tvBatchNoLabel = convertView.findViewById(R.id.tvBatchNoLabel);
                TextView tvBatchNoValue = convertView.findViewById(R.id.tvBatchNoValue);
                tvBatchNoLabel.setVisibility(View.GONE);
                tvBatchNoValue.setVisibility(View.GONE);
            }

            String serialNumber = FormatUtils.toFineString(operationVal.get("serial_number"), null, null);
            if (ValidatorUtils.isNotNull(serialNumber)) {
                ViewUtils.setText(convertView, R.id.tvSerialNumberValue, serialNumber);
            } else {
                TextView tvSerialNumberLabel = convertView.findViewById(R.id.tvSerialNumberLabel);
                TextView tvSerialNumberValue = convertView.findViewById(R.id.tvSerialNumberValue);
                tvSerialNumberLabel.setVisibility(View.GONE);
                tvSerialNumberValue.setVisibility(View.GONE);
            }

            // Unlike the fields above, series_no is checked against the formatted text "-" rather
            // than against null.
            String seriesNo = FormatUtils.toFineString(operationVal.get("series_no"));
            if (!seriesNo.equals("-")){
                ViewUtils.setText(convertView, R.id.tvSeriesNoValue, seriesNo);
            }else{
                convertView.findViewById(R.id.tvSeriesNoLabel).setVisibility(View.GONE);
                convertView.findViewById(R.id.tvSeriesNoValue).setVisibility(View.GONE);
            }

            ImageButton editOperationButton = convertView.findViewById(R.id.btnEditOperation);
            ImageButton printLabelButton = convertView.findViewById(R.id.btnPrintLabels);
            // The edit button captures this row's id and quantities, so the dialog always edits
            // the operation of the row it was opened from.
            editOperationButton.setOnClickListener((v) -> openEditDialog(id, actualQuantity, actualWeight, context, producedQuantity, plannedQuantity, byproduct));
            // Labels can be printed only from a final task or for byproducts; other rows lose the
            // print button.
            if (finalTask || byproduct) {
                printLabelButton.setOnClickListener((v) -> printLabel(id));
            }else {
                printLabelButton.setVisibility(View.GONE);
            }
            return convertView;
        }

        private void openEditDialog(Long id, BigDecimal actualQuantity, BigDecimal actualWeight, Context context, BigDecimal producedQuantity, BigDecimal plannedQuantity, boolean byproduct) {
            // Recorded for the dialog's lifetime; dismissDialog clears the lot when either button
            // closes it.
            dialogShownForLot = this.lotNo;
            dialogShownForOperationId = id;

            View taskOperationDialog = ApplicationUtils.inflateView(R.layout.task_operation_edit_dialog);
            // Shows the lot's remaining quantity fixed at adapter creation, not the value after
            // the change being typed.
            ViewUtils.setText(taskOperationDialog, R.id.tvRemainingQuantityValue, remainingQuantity);

            Button confirmQuantity = taskOperationDialog.findViewById(R.id.confirmOperationButton);
            Button cancel = taskOperationDialog.findViewById(R.id.cancelButton);
            EditText quantityBox = taskOperationDialog.findViewById(R.id.etOperationQuantity);
            EditText weightEditText = taskOperationDialog.findViewById(R.id.etWeightValue);
            TextView weightLabel = taskOperationDialog.findViewById(R.id.tvWeightLabel);
            // The weight box is still filled below, but when weight is not required its text is
            // never read and null is sent.
            if (!requireWeight) {
                weightEditText.setVisibility(View.GONE);
                weightLabel.setVisibility(View.GONE);
            }

            quantityBox.setText(FormatUtils.toFineString(actualQuantity));
            weightEditText.setText(FormatUtils.toFineString(actualWeight));

            // The dialog is stored in the activity field so dismissDialog can close it from any
            // branch below.
            dialog = MessageUtils.createCustomDialog(context, null, taskOperationDialog, false);
            confirmQuantity.setOnClickListener((view) -> {
                Editable inputText = quantityBox.getText();
                Editable inputWeight = weightEditText.getText();
                BigDecimal quantity;
                if (ValidatorUtils.isTrue(inputText)) {
                    // Quantity is kept to 5 decimals, HALF_UP. For example, 1.234567 becomes
                    // 1.23457. A lone "." counts as zero, as empty text does.
                    quantity = NumberUtils.toBigDecimal(inputText.toString(), BigDecimal.ZERO).setScale(5, RoundingMode.HALF_UP);
                } else {
                    quantity = BigDecimal.ZERO;
                }
                BigDecimal weight;
                if (requireWeight){
                    if (ValidatorUtils.isTrue(inputWeight)) {
                        // Weight is sent unscaled, a lone "." as zero. When weight is not required
                        // it is sent as null, not zero.
                        weight =  NumberUtils.toBigDecimal(inputWeight.toString(), BigDecimal.ZERO);
                    } else {
                         weight = BigDecimal.ZERO;
                    }
                }else{
                    weight = null;
                }

                // a positive quantity changes the operation, otherwise it is cancelled
                if (quantity.doubleValue() > 0) {
                    // The row's old quantity is swapped for the new one; for example, produced 80,
                    // old 10 and new 35 give 105, which exceeds a plan of 100.
                    BigDecimal totalProduced = producedQuantity.add(quantity).subtract(actualQuantity);
                    boolean isOverdraft = !byproduct && totalProduced.compareTo(plannedQuantity) > 0;
                    if (isOverdraft) {
                        if (setup.allowProductionTaskOutputOverdraft) {
                            BigDecimal overdraft = totalProduced.subtract(plannedQuantity);
                            BigDecimal quantityCopy = quantity;
                            BigDecimal weightCopy = weight;
                            // %.0f rounds the overdraft with HALF_UP, so 5.4 shows as 5 and 5.5 as
                            // 6; a yes answer sends the change without the loading spinner and
                            // reloads on success.
                            MessageUtils.showQuestionDialog(context, getString(R.string.register_overdraft_info, String.format("%.0f", overdraft)), (questionDialog, i) -> {
                                ProductionTaskAction.changeOperationQuantity(id, quantityCopy, weightCopy, new RequestResponseListener() {
                                    @Override
                                    public void onResponse(String response) {
                                        loadData();
                                    }

                                    @Override
                                    public void onResponseError(Exception error) {
                                        showError(error);
                                    }
                                });
                            });
                            // The edit dialog closes right away, before the question is answered,
                            // so declining the question changes nothing and the operator has to
                            // reopen the edit.
                            dismissDialog();
                        } else {
                            // The edit dialog stays open here, so the operator can lower the
                            // quantity and confirm again.
                            MessageUtils.showMessageDialog(context, getString(R.string.overdraft_not_allowed));
                        }
                    } else {
                        loadingSpinner.add("editOperation");
                        // The dialog closes before the request, so after a failure only the error
                        // shows and the edit has to be opened again.
                        dismissDialog();
                        ProductionTaskAction.changeOperationQuantity(id, quantity, weight, new RequestResponseListener() {
                            @Override
                            public void onResponse(String response) {
                                // loadData adds its own loading id before editOperation is
                                // removed, so the spinner stays up until the reload finishes.
                                loadData();
                                loadingSpinner.remove("editOperation");
                            }

                            @Override
                            public void onResponseError(Exception error) {
                                loadingSpinner.remove("editOperation");
                                showError(error);
                            }
                        });
                    }
                } else {
                    // A zero, empty or negative quantity cancels the whole posted operation rather
                    // than setting it to zero.
                    loadingSpinner.add("cancelOperation");
                    dismissDialog();
                    ProductionTaskAction.cancelOperation(id, new RequestResponseListener() {
                        @Override
                        public void onResponse(String response) {
                            loadData();
                            loadingSpinner.remove("cancelOperation");
                        }

                        @Override
                        public void onResponseError(Exception error) {
                            showError(error);
                            loadingSpinner.remove("cancelOperation");
                        }
                    });
                }
            });
            // Closing without confirming sends nothing to the server.
            cancel.setOnClickListener((view) -> {
                dismissDialog();
            });
            dialog.show();
        }
    }
}
