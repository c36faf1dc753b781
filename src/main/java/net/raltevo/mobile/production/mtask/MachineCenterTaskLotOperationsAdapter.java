/*
 * Shows one row per production lot route from lotRoutesData and gathers what the operator enters
 * for each route into maps keyed by the route id as a Double: quantity, batch, serial, weight and
 * package settings. The constructor filters reject reasons by the work center's group code and
 * seeds default quantities through initiateData. Each bind fills a row, restores values saved in
 * operationsDataToPost and attaches listeners that write back into those maps, which the getters
 * hand to the caller. Rejects are typed into a dialog, posted for the lot route, appended to
 * rejectOperations and redrawn, and a single reject's quantity can be changed from its row.
 */
package net.raltevo.mobile.production.mtask;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.EntryClosure;
import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.data.ListUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.NumberUtils;
import net.raltevo.mobile.data.ObjectUtils;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.task.OperationReject;
import net.raltevo.mobile.production.task.ProductionTaskAction;
import net.raltevo.mobile.production.task.ProductionTaskOperation;
import net.raltevo.mobile.production.workcenter.WorkCenter;
import net.raltevo.mobile.ui.ViewUtils;

/**
 * The context passed in must be a MachineCenterTaskLotOperationsActivity, because the constructor
 * casts it for the LoadingBar. extraData must hold a "WorkCenter", "canEditSscc" and
 * "machineCenterTaskId", and may hold "workCenterOperationRejectGroupCode" and
 * "operationsDataToPost".
 */
public class MachineCenterTaskLotOperationsAdapter extends RecyclerView.Adapter<MachineCenterTaskLotOperationsAdapter.ViewHolder> {

    /**
     * Quantities typed in the open reject dialog, keyed by reject reason id. Registering or
     * cancelling clears it, so it only ever holds one dialog's input.
     */
    private Map<Long, BigDecimal> rejectData;
    /**
     * Quantity per route id. NumberUtils.toBigDecimal("-1") marks a route with no quantity
     * entered, both at start and after the field is emptied.
     */
    private Map<Double, BigDecimal> operationsData;
    /**
     * Batch, serial and weight texts per route id. An entry is removed when its field is emptied,
     * so a missing key means no value.
     */
    private Map<Double, String> batchData;
    private Map<Double, String> serialData;
    private Map<Double, String> weightData;

    /**
     * Per route, a map with "singlePackage" (Boolean) and "itemsPerPack" (BigDecimal). It is
     * created for every route in initiateData, and both setPackageData and the row listeners rely
     * on that entry being there.
     */
    private HashMap<Double, Map> packagesData;
    private Context mContext;
    /**
     * One field outside the rows, shared by all of them; each bind of a row with a suggested SSCC
     * overwrites its text.
     */
    private EditText ssccEditText;
    /**
     * When non-null, used in place of a row's suggested SSCC.
     */
    private String newSsccNo;
    private List<Map> lotRoutesData;
    private List<Map> byproductsData;
    private HashMap<String, Object> extraData;
    private WorkCenter workCenter;
    /**
     * All reject reasons, and below them the subset whose group code matches the work center; only
     * that subset is offered in the reject dialog.
     */
    private List<OperationReject> rejectReasonList;
    private List<OperationReject> rejectReasonsForWorkCenterList;
    /**
     * Reject operations already registered, for all routes. Posting appends the created ones and
     * editing moves the edited one to the end, and the reject table of a row follows this list's
     * order.
     */
    private List<ProductionTaskOperation> rejectOperations;
    private Boolean allowOverdraft;
    /**
     * When false, the register-reject button and the registered-reject label are hidden on every
     * row.
     */
    private Boolean reasonsAvailable;
    /**
     * Grows by the actualQuantity of each shown reject whose reason has useInComponentConsumption,
     * on every call of showRegisteredRejects.
     */
    private BigDecimal rejectQuantityToAddToOutput = BigDecimal.ZERO;
    private LoadingBar loadingSpinner;
    /**
     * Holds the edit-reject dialog so that the request callback can dismiss it.
     */
    private AlertDialog dialog;
    private String workCenterOperationRejectGroupCode;
    /**
     * Taken from extraData. Entries are matched to rows by "productionLotRouteId" so that a saved
     * quantity and weight come back on bind.
     */
    private List<Map> operationsDataToPost;
    /**
     * The work center's registration unit, or ITEM when it sets none; it decides the seeded
     * quantity and which unit radio starts checked.
     */
    private WorkCenter.EnumDefaultOperationRegistrationUnit defaultUnit;
    private int colorBlack = Color.rgb(0, 0, 0);

    /**
     * The order matters: the reject group code and filtered reasons are set before
     * reasonsAvailable, and the maps and workCenter are set before initiateData, which reads them.
     */
    public MachineCenterTaskLotOperationsAdapter(Context context, List<Map> lotRoutesData, List<Map> byproductsData, List<ProductionTaskOperation> rejectOperations, List<OperationReject> rejectReasonList, Boolean allowOverdraft, final EditText ssccEditText, String newSsccNo, HashMap<String, Object> extraData) {
        this.lotRoutesData = lotRoutesData;
        this.extraData = extraData;
        this.byproductsData = byproductsData;
        this.rejectReasonList = rejectReasonList;
        this.rejectOperations = rejectOperations;
        this.workCenterOperationRejectGroupCode = (String) extraData.get("workCenterOperationRejectGroupCode");
        this.operationsDataToPost = (List<Map>) extraData.get("operationsDataToPost");

        // A reason is kept when its group's code equals the work center's group code. With no code
        // in extraData no reason matches, because String.equals(null) is false, and the reject
        // button is then hidden.
        this.rejectReasonsForWorkCenterList = ListUtils.findAll(this.rejectReasonList, new EntryClosure<OperationReject, Boolean>() {
            @Override
            public Boolean onEntry(OperationReject o) {
                return o.operationRejectGroup.code.equals(MachineCenterTaskLotOperationsAdapter.this.workCenterOperationRejectGroupCode);
            }
        });

        this.reasonsAvailable = ValidatorUtils.isNotNull(this.rejectReasonsForWorkCenterList) && this.rejectReasonsForWorkCenterList.size() > 0;
        this.allowOverdraft = allowOverdraft;
        this.mContext = context;
        this.ssccEditText = ssccEditText;
        this.newSsccNo = newSsccNo;
        // Tied to the activity's main layout. postReject adds and removes the "postReject" key on
        // it around the request.
        this.loadingSpinner = new LoadingBar((MachineCenterTaskLotOperationsActivity) context, R.id.mainLayout);

        operationsData = new HashMap<Double, BigDecimal>();
        batchData = new HashMap<Double, String>();
        serialData = new HashMap<Double, String>();
        weightData = new HashMap<Double, String>();
        packagesData = new HashMap<Double, Map>();
        rejectData = new HashMap<>();
        // Read before initiateData, which dereferences workCenter without a null check.
        workCenter = (WorkCenter) extraData.get("WorkCenter");

        initiateData();
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Seeds every route before any row is bound. The quantity starts at -1 and the package map at
     * the work center's singlePackage flag with itemsPerPack 1. A PACKET or PALLET default unit
     * then sets both the quantity and itemsPerPack to the per-packet or per-pallet quantity, which
     * is 0 when missing. A positive suggestedOutputQuantity finally replaces the quantity but not
     * itemsPerPack. Example: PACKET with quantityPerPacket 12 and suggestion 30 gives quantity 30
     * and itemsPerPack 12. ITEM with no suggestion leaves the quantity at -1.
     */
    private void initiateData() {


        boolean singlePackage = ValidatorUtils.isNotNull(workCenter.singlePackage) ? workCenter.singlePackage : false;

        defaultUnit =  ValidatorUtils.isNotNull(workCenter.defaultOperationRegistrationUnit) ? workCenter.defaultOperationRegistrationUnit : WorkCenter.EnumDefaultOperationRegistrationUnit.ITEM;
        for(Map taskData : lotRoutesData) {

            Double productionLotRouteDouble = (Double) taskData.get("productionLotRouteId");

            operationsData.put(productionLotRouteDouble, NumberUtils.toBigDecimal("-1"));

            // This entry must exist before setPackageData below, which reads it and puts into it.
            Map<String, Object> packageData = new HashMap<>();
            packageData.put("singlePackage", singlePackage);
            packageData.put("itemsPerPack", BigDecimal.ONE);

            packagesData.put(productionLotRouteDouble, packageData);

            Double suggestedOutputQuantity = (Double) taskData.get("suggestedOutputQuantity");
            // Route values arrive as Double. A missing per-pallet or per-packet quantity becomes
            // zero, which later also disables that unit's radio button.
            BigDecimal quantityPerPallet = ValidatorUtils.isNotNull(taskData.get("quantityPerPallet")) ? BigDecimal.valueOf((Double)taskData.get("quantityPerPallet")) : BigDecimal.ZERO;
            BigDecimal quantityPerPacket = ValidatorUtils.isNotNull(taskData.get("quantityPerPacket")) ? BigDecimal.valueOf((Double)taskData.get("quantityPerPacket")) : BigDecimal.ZERO;
            switch (defaultUnit) {
                case ITEM:
                    setPackageData(productionLotRouteDouble, BigDecimal.ONE);
                    break;
                case PACKET:
                    operationsData.put(productionLotRouteDouble, quantityPerPacket);
                    setPackageData(productionLotRouteDouble, quantityPerPacket);
                    break;
                case PALLET:
                    operationsData.put(productionLotRouteDouble, quantityPerPallet);
                    setPackageData(productionLotRouteDouble, quantityPerPallet);
                    break;
            }

            // A zero or negative suggestion is ignored, so the unit-based quantity set above
            // stays.
            if (ValidatorUtils.isNotNull(suggestedOutputQuantity)) {
                BigDecimal value = BigDecimal.valueOf(suggestedOutputQuantity);
                if (value.compareTo(BigDecimal.ZERO) > 0) {
                    operationsData.put(productionLotRouteDouble, value);
                }

            }

        }
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        View productionTaskView = inflater.inflate(R.layout.rv_item_machine_center_task_lot_operation, parent, false);

        defaultUnit =  ValidatorUtils.isNotNull(workCenter.defaultOperationRegistrationUnit) ? workCenter.defaultOperationRegistrationUnit : WorkCenter.EnumDefaultOperationRegistrationUnit.ITEM;

        MachineCenterTaskLotOperationsAdapter.ViewHolder viewHolder = new MachineCenterTaskLotOperationsAdapter.ViewHolder(productionTaskView);

        return viewHolder;
    }
    /**
     * Requires the route's entry from initiateData. With no entry, data is null and the put
     * throws.
     */
    private void setPackageData(Double productionLotRouteDouble, BigDecimal quantity) {

        Map<String, Object> data = packagesData.get(productionLotRouteDouble);
        data.put("itemsPerPack", quantity);
        packagesData.put(productionLotRouteDouble, data);

    }
    /**
     * Rebuilds the whole row for the route at this position. Views are looked up each time, since
     * the holder keeps none. Any listener is attached only after the initial values are set, so
     * that setting them does not write into the route maps. Values are taken in this order: the
     * defaults and suggestions, then the saved post data, which wins.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {


        View view = viewHolder.itemView;

        // Ids come as Double. The Long forms are used to match reject operations, byproducts and
        // saved post data, while the adapter's own maps stay keyed by the Double.
        Map taskInfo = lotRoutesData.get(position);
        Double taskIdDouble = (Double) taskInfo.get("taskId");
        Double suggestedOutputQuantity = (Double) taskInfo.get("suggestedOutputQuantity");
        Double productionLotRouteDouble = (Double) taskInfo.get("productionLotRouteId");

        Long productionLotRouteId  = productionLotRouteDouble.longValue();
        Long taskId  = taskIdDouble.longValue();

        // finalTask, requireWeight and, below, canEditSscc must be present, because unboxing a
        // null Boolean throws. Batch, serial and weight fields show only for the final task.
        boolean finalTask = (boolean)taskInfo.get("finalTask");
        boolean trackBatchNo =ValidatorUtils.isTrue( taskInfo.get("trackBatchNo")) && finalTask;
        boolean manualSerialNoTracking = ValidatorUtils.isTrue(taskInfo.get("manualSerialNoTracking")) && finalTask;
        boolean checkWeightInput = ((boolean) taskInfo.get("requireWeight")) && finalTask;

        boolean ssccEditTextEnabled = (boolean) extraData.get("canEditSscc");
        String itemDescription = (String) taskInfo.get("itemDescription");
        String lotNo = (String) taskInfo.get("lotNo");
        EditText quantityEditText = view.findViewById(R.id.etOperationQuantity);

        EditText batchNoEditText = view.findViewById(R.id.etBatchValue);
        TextView batchNoLabel = view.findViewById(R.id.tvBatchLabel);


        EditText serialNoEditText= view.findViewById(R.id.etSerialValue);
        TextView serialNoLabel = view.findViewById(R.id.tvSerialLabel);


        EditText weightEditText= view.findViewById(R.id.etWeightValue);
        TextView weightLabel = view.findViewById(R.id.tvWeightLabel);

        Button registerRejectButton = view.findViewById(R.id.registerRejectButton);
        TextView registeredRejectLabel = view.findViewById(R.id.tvRegisteredRejectLabel);


        RadioGroup quantityUnitTypeRadioGroup = view.findViewById(R.id.rgQuantityUnitType);
        RadioButton unitRadioButtonRef = view.findViewById(R.id.radio_item);
        RadioButton packetRadioButtonRef = view.findViewById(R.id.radio_packet);
        RadioButton palletRadioButtonRef = view.findViewById(R.id.radio_pallet);

        CheckBox singlePackageCheckBox = view.findViewById(R.id.cbSinglePackage);

        Button byproductButton = view.findViewById(R.id.registerByproductButton);
        WorkCenter workCenter = (WorkCenter) extraData.get("WorkCenter");

        // A recycled row still carries the listeners of its last binding, which write to that
        // route's entries.
        batchNoEditText.removeTextChangedListener(viewHolder.batchNoWatcher);
        serialNoEditText.removeTextChangedListener(viewHolder.serialNoWatcher);
        weightEditText.removeTextChangedListener(viewHolder.weightWatcher);
        quantityEditText.removeTextChangedListener(viewHolder.quantityWatcher);
        // Cleared before setChecked and the radio setChecked calls below, so that they do not fire
        // the previous route's listeners.
        singlePackageCheckBox.setOnCheckedChangeListener(null);
        quantityUnitTypeRadioGroup.setOnCheckedChangeListener(null);

        // Matches with equals against the Long id, so the saved entry's id must be a Long; a
        // Double with the same value does not match.
        Map operationDataToPost = ListUtils.find(operationsDataToPost, (o) -> o.get("productionLotRouteId").equals(productionLotRouteId));

        // The checkbox always starts from the work center's flag, not from the route's stored
        // "singlePackage".
        boolean singlePackage = ValidatorUtils.isNotNull(workCenter.singlePackage) ? workCenter.singlePackage : false;
        boolean defaultOperationRegistrationUnitSet =  ValidatorUtils.isNotNull(workCenter.defaultOperationRegistrationUnit);
        singlePackageCheckBox.setChecked(singlePackage);

        BigDecimal remainingQty = NumberUtils.toBigDecimal(taskInfo.get("remainingQty"), BigDecimal.ZERO);
        BigDecimal producedQty = NumberUtils.toBigDecimal(taskInfo.get("producedQty"), BigDecimal.ZERO);
        BigDecimal quantityPerPallet = ValidatorUtils.isNotNull(taskInfo.get("quantityPerPallet")) ? BigDecimal.valueOf((Double)taskInfo.get("quantityPerPallet")) : BigDecimal.ZERO;
        BigDecimal quantityPerPacket = ValidatorUtils.isNotNull(taskInfo.get("quantityPerPacket")) ? BigDecimal.valueOf((Double)taskInfo.get("quantityPerPacket")) : BigDecimal.ZERO;
        // Stores the flag for this route and reapplies the radio rules. The item radio is enabled
        // only when there is no single package and no default unit. The packet and pallet radios
        // also need a nonzero per-package quantity, so a work center with a default unit keeps all
        // three disabled.
        singlePackageCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {

            Map<String, Object> data = packagesData.get(productionLotRouteDouble);
            data.put("singlePackage", isChecked);
            packagesData.put(productionLotRouteDouble, data);
            unitRadioButtonRef.setEnabled(!isChecked && !defaultOperationRegistrationUnitSet);
            packetRadioButtonRef.setEnabled(!isChecked && !defaultOperationRegistrationUnitSet && quantityPerPacket.compareTo(BigDecimal.ZERO) != 0);
            palletRadioButtonRef.setEnabled(!isChecked && !defaultOperationRegistrationUnitSet && quantityPerPallet.compareTo(BigDecimal.ZERO) != 0);
        });
        // String.format uses the default locale, so the decimal separator may be a comma.
        ViewUtils.setText(view, R.id.tvRemainingQuantityValue, String.format("%.2f", remainingQty));
        ViewUtils.setText(view, R.id.tvProducedQuantityValue, String.format("%.2f", producedQty));
        ViewUtils.setText(view, R.id.tvVariantValue, taskInfo.get("variantCode"));
        ViewUtils.setText(view, R.id.tvItemValue, itemDescription);


        String suggestedSSCC = (String) taskInfo.get("suggestedSSCC");
        String batchNo = (String) taskInfo.get("suggestedBatchNo");
        String uomCode = (String) taskInfo.get("uomCode");
        // suggestedSSCC and suggestedBatchNo must be non-null strings, as length() is called on
        // them. The shared SSCC field takes the text of whichever such row is bound last.
        if (suggestedSSCC.length() > 0) {
            ssccEditText.setText(ValidatorUtils.isNotNull(newSsccNo) ? newSsccNo : suggestedSSCC);
        }
        ssccEditText.setEnabled(ssccEditTextEnabled);

        // Seeds batchData from the suggestion. An empty suggestion leaves any earlier entry for
        // this route in place.
        if (batchNo.length() > 0){
            batchData.put(productionLotRouteDouble, batchNo);
        }
            unitRadioButtonRef.setEnabled(!singlePackage && !defaultOperationRegistrationUnitSet);
            packetRadioButtonRef.setEnabled(!singlePackage && !defaultOperationRegistrationUnitSet && quantityPerPacket.compareTo(BigDecimal.ZERO) != 0);
            palletRadioButtonRef.setEnabled(!singlePackage && !defaultOperationRegistrationUnitSet && quantityPerPallet.compareTo(BigDecimal.ZERO) != 0);



            // The quantity watcher is detached at this point, so these texts do not change
            // operationsData, which already holds the matching value from initiateData.
            switch (defaultUnit) {
                case ITEM:
                    unitRadioButtonRef.setChecked(true);
                    break;
                case PACKET:
                    quantityEditText.setText(FormatUtils.toFineString(quantityPerPacket));
                    packetRadioButtonRef.setChecked(true);
                    break;
                case PALLET:
                    quantityEditText.setText(FormatUtils.toFineString(quantityPerPallet));
                    palletRadioButtonRef.setChecked(true);
                    break;
            }

            if (ValidatorUtils.isNotNull(suggestedOutputQuantity)) {
                BigDecimal value = BigDecimal.valueOf(suggestedOutputQuantity);
                if (value.compareTo(BigDecimal.ZERO) > 0) {
                    quantityEditText.setText(FormatUtils.toFineString(suggestedOutputQuantity));
                }

            }

        // A saved positive quantity wins over the defaults, in both the map and the field. The
        // weight is written to weightData directly because the weight watcher is not attached yet.
        if (ValidatorUtils.isNotNull(operationDataToPost) && ((((BigDecimal)operationDataToPost.get("quantity")).compareTo(BigDecimal.ZERO)) > 0)) {

            BigDecimal value = (BigDecimal) operationDataToPost.get("quantity");
            operationsData.put(productionLotRouteDouble, value);
            quantityEditText.setText(FormatUtils.toFineString(value));
            if (ValidatorUtils.isNotNull(operationDataToPost.get("weight"))) {
                weightEditText.setText(operationDataToPost.get("weight").toString().trim());
                weightData.put(productionLotRouteDouble, weightEditText.getText().toString().trim());
            }
        }


        // Labels the packet and pallet radios with their per-package quantity in parentheses after
        // the localized word.
        String packetUnitLabel = mContext.getString(R.string.pack) + " (" + FormatUtils.toFineString(quantityPerPacket) + ")";

        String palletUnitLabel = mContext.getString(R.string.pallet) + " (" + FormatUtils.toFineString(quantityPerPallet) + ")";

        unitRadioButtonRef.setText(uomCode);
        packetRadioButtonRef.setText(packetUnitLabel);
        palletRadioButtonRef.setText(palletUnitLabel);

        // Switching unit puts the unit's quantity into the field, and the quantity watcher then
        // stores it. itemsPerPack is stored after the switch: 1 for item, or the per-package
        // quantity. Example: choosing pallet with quantityPerPallet 480 sets the field and
        // quantity to 480 and itemsPerPack to 480. Choosing item empties the field, which the
        // watcher turns into -1. The map is the same object that was put back, so the later put
        // into data updates packagesData.
        quantityUnitTypeRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton buttonRef = group.findViewById(checkedId);
            boolean isChecked = buttonRef.isChecked();
            Map<String, Object> data = packagesData.get(productionLotRouteDouble);
            BigDecimal itemsPerPack = BigDecimal.ONE;
            packagesData.put(productionLotRouteDouble, data);
            if (isChecked) {
                switch (checkedId) {
                    case R.id.radio_item:
                        quantityEditText.setText("");
                        quantityEditText.requestFocus();
                        break;
                    case R.id.radio_packet:
                        quantityEditText.setText(FormatUtils.toFineString(taskInfo.get("quantityPerPacket")));
                        itemsPerPack = BigDecimal.valueOf((Double)taskInfo.get("quantityPerPacket"));
                        break;
                    case R.id.radio_pallet:
                        quantityEditText.setText(FormatUtils.toFineString(taskInfo.get("quantityPerPallet")));
                        itemsPerPack = BigDecimal.valueOf((Double)taskInfo.get("quantityPerPallet"));
                        break;
                }
            }
            data.put("itemsPerPack", itemsPerPack);
        });


        // The byproduct table is emptied and rebuilt from the entries of byproductsData whose
        // route id matches. hideByproducts stays true when none match, or when the matched list is
        // empty.
        float textSize =  mContext.getResources().getDimension(R.dimen.smaller_text_size) ;
        int listSize = byproductsData.size();
        boolean hideByproducts = true;
        ((TableLayout) view.findViewById(R.id.tlByproductTable)).removeAllViews();
        for(int i = 0; i < listSize; i++) {
            Map byproductDataMap = byproductsData.get(i);
            Long lotRouteId = ((Double)byproductDataMap.get("productionLotRouteId")).longValue();
            if (lotRouteId.equals(productionLotRouteId)) {

                ArrayList byproductMapList = (ArrayList) byproductDataMap.get("byproductData");

                int byproductListSize = byproductMapList.size();
                TableLayout tlByproducts = (TableLayout) view.findViewById(R.id.tlByproductTable);

                // Set only when an entry matches this route. Request code 222 sends the result to
                // the activity's onActivityResult when the context is an Activity.
                byproductButton.setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, MachineCenterTaskByproductRegistrationActivity.class);
                    intent.putExtra("productionLotRouteId", productionLotRouteId);
                    intent.putExtra("itemDescription", itemDescription);

                    intent.putExtra("extraData", extraData);

                    if (mContext instanceof Activity) {
                        Activity activity = (Activity) mContext;
                        activity.startActivityForResult(intent,222);
                    } else {
                        mContext.startActivity(intent);
                    }
                });

                // With several matching entries, the last one decides visibility.
                hideByproducts = byproductListSize == 0;


                for(int j = 0; j < byproductListSize; j++) {

                    Map byproductData = (Map)byproductMapList.get(j);
                    String byproduct = (String)byproductData.get("machineCenterTaskByproduct");
                    TableRow tr = new TableRow(mContext);

                    TextView tvByproductItemCodeLabel = new TextView(mContext);
                    tvByproductItemCodeLabel.setText(byproduct);
                    tvByproductItemCodeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    tvByproductItemCodeLabel.setTextColor(colorBlack);


                    TextView tvByproductQuantityLabel = new TextView(mContext);
                    tvByproductQuantityLabel.setText(FormatUtils.toFineString(byproductData.get("quantity")));

                    tvByproductQuantityLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    tvByproductQuantityLabel.setTextColor(colorBlack);
                    tvByproductQuantityLabel.setGravity(Gravity.END);


                    // add views to the table row
                    tr.addView(tvByproductItemCodeLabel);
                    tr.addView(tvByproductQuantityLabel);


                    tlByproducts.addView(tr, new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                }
            }

        }


        if (hideByproducts) {
            byproductButton.setVisibility(View.GONE);
            view.findViewById(R.id.tvByproductLabel).setVisibility(View.GONE);
            view.findViewById(R.id.hLineByproduct).setVisibility(View.GONE);
        } else {
            byproductButton.setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvByproductLabel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.hLineByproduct).setVisibility(View.VISIBLE);
        }

        // Redraws the reject table for this route from rejectOperations.
        showRegisteredRejects(view, productionLotRouteId);


        if (reasonsAvailable) {
            registerRejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    openRejectsDialog(productionLotRouteId, lotNo, itemDescription, view);
                }
            });
            registerRejectButton.setVisibility(View.VISIBLE);
        } else {
            registerRejectButton.setVisibility(View.GONE);
            registeredRejectLabel.setVisibility(View.GONE);
        }



        // Set before any batch watcher is attached, so this text reaches batchData only through
        // the seeding above.
        batchNoEditText.setText(batchNo);
        if(trackBatchNo) {
            batchNoLabel.setVisibility(View.VISIBLE);
            batchNoEditText.setVisibility(View.VISIBLE);

            String batchNoGenerationType = (String) taskInfo.get("batchNoGenerationType");

            // For these generation types the field is read-only and gets no watcher, so batchData
            // keeps only the suggested number.
            List<String> typesToDisableInput = Arrays.asList("MANUAL_OUTPUT", "AUTOMATIC_FOR_PRODUCTION_ORDER");

            if (ValidatorUtils.isNotNull(batchNoGenerationType) && ListUtils.exists(typesToDisableInput, (o) -> Objects.equals(o, batchNoGenerationType))) {
                batchNoEditText.setEnabled(false);
            } else {
                batchNoEditText.setEnabled(true);
                // Stored on the holder so that the next bind of this view can remove it.
                batchNoEditText.addTextChangedListener(viewHolder.batchNoWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (batchNoEditText.getText().length() > 0) {
                            batchData.put(productionLotRouteDouble, batchNoEditText.getText().toString().trim());
                        } else {
                            batchData.remove(productionLotRouteDouble);
                        }
                    }
                });
            }
        } else {
            batchNoLabel.setVisibility(View.GONE);
            batchNoEditText.setVisibility(View.GONE);
        }

        // The serial number has no suggestion; serialData gets a value only from typing.
        if (manualSerialNoTracking) {
            serialNoLabel.setVisibility(View.VISIBLE);
            serialNoEditText.setVisibility(View.VISIBLE);

            // Stores the trimmed text for this route, or drops the entry when the field is
            // emptied.
            serialNoEditText.addTextChangedListener(viewHolder.serialNoWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (serialNoEditText.getText().length() > 0) {
                        serialData.put(productionLotRouteDouble, serialNoEditText.getText().toString().trim());
                    } else {
                        serialData.remove(productionLotRouteDouble);
                    }
                }
            });
        } else {
            serialNoLabel.setVisibility(View.GONE);
            serialNoEditText.setVisibility(View.GONE);
        }


        // The weight shows only when requireWeight is set on the final task. A restored weight was
        // stored above, before this watcher exists.
        if (!checkWeightInput) {
            weightLabel.setVisibility(View.GONE);
            weightEditText.setVisibility(View.GONE);
        } else {
            weightLabel.setVisibility(View.VISIBLE);
            weightEditText.setVisibility(View.VISIBLE);
            weightEditText.addTextChangedListener(viewHolder.weightWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (weightEditText.getText().length() > 0) {
                        weightData.put(productionLotRouteDouble, weightEditText.getText().toString().trim());
                    } else {
                        weightData.remove(productionLotRouteDouble);
                    }
                }
            });
        }


        // Commas become dots, and every other character but digits and dots is dropped before
        // parsing. Example: "1,5 kg" is stored as 1.5 while the field keeps its text. An empty
        // result stores -1.
        quantityEditText.addTextChangedListener(viewHolder.quantityWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String quantityText = quantityEditText.getText().toString().replace(",", ".").replaceAll("[^0-9.]", "");
                if (quantityText.equals("")) {

                    operationsData.put(productionLotRouteDouble, NumberUtils.toBigDecimal("-1"));
                } else {
                    BigDecimal quantity;
                    try {
                        quantity = NumberUtils.toBigDecimal(quantityText);
                    } catch (NumberFormatException e) {
                        // Two separators, e.g. "1,234.5", are no number: as with a negative value,
                        // the previous entry stays.
                        return;
                    }
                    if(quantity.compareTo(BigDecimal.ZERO) >= 0) {
                        operationsData.put(productionLotRouteDouble, quantity);
                        // A leading dot is rewritten to "0.5"-style text. This fires the watcher
                        // again with the same value and no leading dot, so it does not repeat, and
                        // the cursor is put back at the end.
                        if(quantityText.startsWith(".")) {
                            quantityText = "0" + quantityText;
                            quantityEditText.setText(quantityText);
                            quantityEditText.setSelection(quantityEditText.getText().length());
                        }
                    }
                }
            }
        });



    }

    @Override
    public int getItemCount() {
        // One row per entry of lotRoutesData.
        return this.lotRoutesData.size();
    }

    /**
     * These getters return the adapter's own maps, not copies, so the caller sees every later
     * edit.
     */
    public Map<Double, BigDecimal> getOperationsData() {
        return operationsData;
    }
    public Map<Double, String> getBatchData() {
        return batchData;
    }
    public Map<Double, String> getSerialData() {
        return serialData;
    }
    public Map<Double, String> getWeightData() {
        return weightData;
    }

    public HashMap<Double, Map> getPackagesData() {
        return packagesData;
    }

    /**
     * Holds no view references. Binding looks the views up each time. The text watchers of the
     * last binding are kept, so that a new binding can remove them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Null until a row first attaches that watcher.
         */
        TextWatcher batchNoWatcher;
        TextWatcher serialNoWatcher;
        TextWatcher weightWatcher;
        TextWatcher quantityWatcher;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);

        }
    }

    /**
     * Rebuilds the reject table for one route from rejectOperations. It shows only operations of
     * that route whose actualRejectedQuantity is above zero, so a reject edited to 0 disappears.
     * Each row shows the reason, the quantity and an edit button.
     */
    private void showRegisteredRejects(View view, Long productionLotRouteId) {
        final int listSize = rejectOperations.size();

        float textSize =  mContext.getResources().getDimension(R.dimen.smaller_text_size) ;
        TableLayout rejectsTableLayout = (TableLayout) view.findViewById(R.id.tlRejectTable);
        rejectsTableLayout.removeAllViews();
        for (int i = 0; i < listSize; i++) {
            final ProductionTaskOperation operation = rejectOperations.get(i);
            if (operation.productionLotRoute.id.equals(productionLotRouteId)) {
                if (operation.actualRejectedQuantity.compareTo(BigDecimal.ZERO) > 0) {

                    TableRow tr = new TableRow(mContext);

                    // define layout parameters
                    TableRow.LayoutParams trParams = new TableRow.LayoutParams();
                    trParams.gravity = Gravity.CENTER_VERTICAL;

                    // define label textview
                    TextView tvRejectLabel = new TextView(mContext);
                    tvRejectLabel.setText(operation.rejectReason.description);

                    tvRejectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    tvRejectLabel.setTextColor(colorBlack);

                    tvRejectLabel.setLayoutParams(trParams);


                    TextView tvRejectQtyLabel = new TextView(mContext);
                    tvRejectQtyLabel.setText(FormatUtils.toFineString(operation.actualRejectedQuantity));

                    tvRejectQtyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    tvRejectQtyLabel.setTextColor(colorBlack);
                    tvRejectQtyLabel.setGravity(Gravity.END);
                    tvRejectQtyLabel.setLayoutParams(trParams);

                    // create Edit Button and set properties
                    ImageButton btn = new ImageButton(mContext);
                    btn.setImageResource(R.drawable.icon_edit_value);

                    // 50 by 70 dp, converted to pixels for this display. The margins below are
                    // given directly in pixels.
                    int height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, mContext.getResources().getDisplayMetrics()));
                    int width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, mContext.getResources().getDisplayMetrics()));


                    TableRow.LayoutParams params = new TableRow.LayoutParams(width, height);

                    params.setMargins(16,4, 4, 4);
                    btn.setLayoutParams(params);
                    btn.setBackground(mContext.getDrawable(R.drawable.button_bgf_rounded_corners));

                    btn.setBackgroundTintList(mContext.getResources().getColorStateList(R.drawable.button_main_colors));
                    btn.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    btn.setOnClickListener(v -> {
                        openEditRejectDialog(view, operation, mContext);
                    });

                    // add views to the table row
                    tr.addView(tvRejectLabel);
                    tr.addView(tvRejectQtyLabel);
                    tr.addView(btn);

                    // add the row to the table
                    rejectsTableLayout.addView(tr, new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

                    // A null useInComponentConsumption counts as false. A null actualQuantity adds
                    // zero.
                    boolean useInComponentConsumption = ValidatorUtils.isNotNull(operation.rejectReason.useInComponentConsumption) ? operation.rejectReason.useInComponentConsumption : false;
                    if (useInComponentConsumption ) {
                        rejectQuantityToAddToOutput = rejectQuantityToAddToOutput.add((BigDecimal) ObjectUtils.zeroIfNull(operation.actualQuantity, BigDecimal.class));
                    }
                }
            }
        }

    }

    /**
     * Inflates the edit dialog with the remaining-quantity and weight parts hidden, and prefills
     * the current reject quantity. Confirm sends the new quantity for this one operation. The
     * dialog closes as soon as the request is sent, and the table is redrawn only after a
     * successful response. A failure shows the error message and changes nothing locally.
     */
    private void openEditRejectDialog(View parentView, ProductionTaskOperation operation, Context context) {
        View taskOperationDialog = ApplicationUtils.inflateView(R.layout.task_operation_edit_dialog);
        taskOperationDialog.findViewById(R.id.tvRemainingQuantityValue).setVisibility(View.GONE);
        taskOperationDialog.findViewById(R.id.tvRemainingQuantityLabel).setVisibility(View.GONE);

        Button confirmQuantity = taskOperationDialog.findViewById(R.id.confirmOperationButton);
        Button cancel = taskOperationDialog.findViewById(R.id.cancelButton);
        EditText quantityBox = taskOperationDialog.findViewById(R.id.etOperationQuantity);
        quantityBox.setText(FormatUtils.toFineString(operation.actualRejectedQuantity));

        EditText weightEditText = taskOperationDialog.findViewById(R.id.etWeightValue);
        TextView weightLabel = taskOperationDialog.findViewById(R.id.tvWeightLabel);

        weightEditText.setVisibility(View.GONE);
        weightLabel.setVisibility(View.GONE);

        // Stored in the field so that onResponse can reach it.
        dialog = MessageUtils.createCustomDialog(context, null, taskOperationDialog, false);

        confirmQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable editable = quantityBox.getText();
                BigDecimal quantity ;
                // Empty input and a lone "." count as zero.
                if(ValidatorUtils.isTrue(editable)) {
                    quantity = NumberUtils.toBigDecimal(editable.toString(), BigDecimal.ZERO);
                } else {
                    quantity = BigDecimal.ZERO;
                }
                // quantity is assigned in two branches and so is not effectively final. This copy
                // is what the anonymous callback may use.
                final BigDecimal quantityCopy = quantity;

                ProductionTaskAction.changeOperationRejectQuantity(operation.id,  quantity, new RequestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        // Removing and re-adding the same object moves it to the end, so after the
                        // redraw the edited reject shows at the bottom of its table.
                        rejectOperations.remove(operation);
                        operation.actualRejectedQuantity = quantityCopy;
                        rejectOperations.add(operation);
                        showRegisteredRejects(parentView, operation.productionLotRoute.id);
                        dialog.dismiss();
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        showError(error);
                    }
                });
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Shows only the exception's message in a dialog.
     */
    public void showError(Exception error) {
        MessageUtils.showMessageDialog(mContext,error.getMessage());
    }


    /**
     * Builds one row per reject reason of the work center, each with a decimal-input field. A
     * watcher keeps rejectData in step with every field: for example "2.5" stores 2.5 for that
     * reason id, and clearing the field removes it. The lot number and item description are shown
     * for reference.
     */
    private void openRejectsDialog(Long productionLotRouteId, String lotNo, String description, View viewMain) {

        View taskOperationDialog = ApplicationUtils.inflateView(R.layout.machine_center_task_lot_reject_dialog);
        ViewUtils.setText(taskOperationDialog, R.id.tvItemValue, description);
        ViewUtils.setText(taskOperationDialog, R.id.tvLotValue, lotNo);

        int reasonListSize = rejectReasonsForWorkCenterList.size();
        TableLayout tl = (TableLayout) taskOperationDialog.findViewById(R.id.tlRejectTable);
        float textSize =  mContext.getResources().getDimension(R.dimen.smaller_text_size) ;
        for(int i = 0; i < reasonListSize; i++) {
            final OperationReject rejectReason = rejectReasonsForWorkCenterList.get(i);

            TableRow tr = new TableRow(mContext);

            // define label textview
            TextView tvRejectLabel = new TextView(mContext);
            tvRejectLabel.setText(rejectReason.description);

            tvRejectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tvRejectLabel.setTextColor(colorBlack);

            // define editText for quantity
            final EditText etRejectQtt = new EditText(mContext);
            etRejectQtt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            etRejectQtt.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            etRejectQtt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void afterTextChanged(Editable s) {

                    String rejectQtt = etRejectQtt.getText().toString();
                    // A lone "." is skipped because new BigDecimal(".") would throw. "2." parses
                    // as 2.
                    if (rejectQtt.equals("")  || rejectQtt.equals(".")) {
                        rejectData.remove(rejectReason.id);
                    } else {
                        rejectData.put(rejectReason.id, new BigDecimal(rejectQtt));
                    }
                }
            });



            // add views to the table row
            tr.addView(tvRejectLabel);
            tr.addView(etRejectQtt);

            // add the row to the table
            tl.addView(tr, new TableLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }

        Button register = (Button) taskOperationDialog.findViewById(R.id.btnRegisterReject);
        Button cancel = (Button) taskOperationDialog.findViewById(R.id.cancelButton);

        // A local dialog; it does not replace the field used by the edit dialog.
        final AlertDialog dialog = MessageUtils.createCustomDialog(mContext, null, taskOperationDialog, false);

        // postReject builds its request list before it returns, so clearing rejectData afterwards
        // does not affect what is sent. Cancel clears the typed values too, so that no later
        // registration sends them.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postReject(viewMain, productionLotRouteId);
                dialog.dismiss();
                rejectData.clear();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                rejectData.clear();
            }
        });

        dialog.show();
    }

    /**
     * Sends one entry per reason with a quantity above zero. Example: rejectData {3: 2, 5: 0}
     * sends only reason 3 with quantity 2. The request is sent even when no entry qualifies. The
     * spinner key is removed on both outcomes.
     */
    private void postReject(View view, Long productionLotRouteId) {
        loadingSpinner.add("postReject");
        final List<Map> dataToPost = new ArrayList<>();
        Set<Long> keys = rejectData.keySet();
        // rejectData is a HashMap, so the entries are in no set order.
        for(Long key : keys) {
            BigDecimal rejectQty = rejectData.get(key);
            if (rejectQty.compareTo(BigDecimal.ZERO) > 0) {
                Map<String, Object> oneOperationData = new HashMap<>();

                oneOperationData.put("productionLotRouteId", productionLotRouteId);
                oneOperationData.put("rejectQuantity", rejectQty);
                oneOperationData.put("rejectReasonId", key);

                dataToPost.add(oneOperationData);
            }
        }

        // extraData must hold this id as a Long, or the cast throws.
        final Long machineCenterTaskId = (Long) extraData.get("machineCenterTaskId");

        ProductionTaskAction.postRejectList(machineCenterTaskId ,dataToPost, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {

                // The response's "result" list becomes operations that are appended to
                // rejectOperations. Only this route's table is then redrawn from the list.
                List<ProductionTaskOperation> createdOperations = DataUtils.mapToObjects((List) DataUtils.jsonToMap(response).get("result"), ProductionTaskOperation.class);
                rejectOperations.addAll(createdOperations);
                showRegisteredRejects(view, productionLotRouteId);
                loadingSpinner.remove("postReject");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("postReject");
                MessageUtils.showMessageDialog(mContext, error.getMessage());
            }
        });

    }
}
