/*
 * Shows one row per byproduct, with the item's description and codes and a quantity field, plus
 * batch and serial fields when the byproduct tracks them. What is typed is recorded in a map keyed
 * by byproduct id. The activity passes in its saved map, which is copied and used to prefill rows
 * as they are bound, and it reads the live map back through getByproductsData before saving state
 * and before posting. onBindViewHolder removes the holder's previous watchers, fills the fields,
 * then attaches new watchers that write into the map. Clearing the quantity drops the whole entry
 * for that row.
 */
package net.raltevo.mobile.production.mtask;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.item.Item;
import net.raltevo.mobile.ui.ViewUtils;

public class MachineCenterTaskByproductsAdapter extends RecyclerView.Adapter<MachineCenterTaskByproductsAdapter.ViewHolder> {

    /**
     * Row order: onBindViewHolder reads the byproduct at each position.
     */
    private List<MachineCenterTaskByproduct> byproductList;
    /**
     * Prefills the text fields; its entries are also put into byproductsData, rows not yet shown
     * included, which the text watchers fill from then on.
     */
    private HashMap<Long, Map> filledByproductsData; // from saved instance state
    /**
     * Live entries that map a byproduct id to its quantity, trackBatchNo, batchNo and serialNo as
     * typed. The activity reads this same map through getByproductsData.
     */
    private HashMap<Long, Map> byproductsData;

    private Context mContext;
    private int colorBlack = Color.rgb(0, 0, 0);

    private Context getContext() {
        return mContext;
    }

    public MachineCenterTaskByproductsAdapter(Context context, List<MachineCenterTaskByproduct> byproductList, HashMap filledByproductsData) {
        this.byproductList = byproductList;
        this.filledByproductsData = filledByproductsData;
        this.mContext = context;
        // A shallow copy: the outer map is new, but the inner maps are shared with the prefill
        // map. A watcher that updates an existing entry therefore also changes the prefill's inner
        // map.
        this.byproductsData = ValidatorUtils.isNotNull(filledByproductsData) ? new HashMap<>(filledByproductsData) : new HashMap<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View byproductView = inflater.inflate(R.layout.rv_item_machine_center_task_byproduct, parent, false);

        ViewHolder viewHolder = new ViewHolder(byproductView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        View view = viewHolder.itemView;
        final EditText batchNoEditText = (EditText)view.findViewById(R.id.etBatchValue);
        final EditText serialNoEditText = (EditText)view.findViewById(R.id.etSerialValue);
        final EditText quantityEditText = (EditText)view.findViewById(R.id.etByproductQuantity);

        final MachineCenterTaskByproduct byproduct = byproductList.get(position);
        final Long byproductId = byproduct.id;
        final Item item = byproduct.item;

        // A recycled row still carries the watchers of its last binding, which write to that
        // byproduct's entry.
        batchNoEditText.removeTextChangedListener(viewHolder.batchNoWatcher);
        serialNoEditText.removeTextChangedListener(viewHolder.serialNoWatcher);
        quantityEditText.removeTextChangedListener(viewHolder.quantityWatcher);

        // The fields are set while no watcher is attached, so prefilling does not write back
        // through the watchers.
        if (ValidatorUtils.isNotNull(filledByproductsData)) {

            Map operationData = filledByproductsData.get(byproductId);
            if (ValidatorUtils.isNotNull(operationData)) {
                batchNoEditText.setText((String) operationData.get("batchNo"));
                serialNoEditText.setText((String) operationData.get("serialNo"));
                // Objects.toString shows a missing quantity as an empty field and a BigDecimal in
                // its toString form, for example 2.50.
                quantityEditText.setText(Objects.toString(operationData.get("quantity"), ""));
                byproductsData.put(byproductId, operationData);
            }
        }

        // batchNoGenerationType must not be null; an empty string means no batch tracking.
        final Boolean trackBatchNo = !byproduct.batchNoGenerationType.equals("");
        if (trackBatchNo) {
            batchNoEditText.setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvBatchNoLabel).setVisibility(View.VISIBLE);
            // The watcher is kept in the holder so the next binding can remove it.
            batchNoEditText.addTextChangedListener(viewHolder.batchNoWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    String batchNoText = batchNoEditText.getText().toString();
                    Map<String, Object> byproductData = byproductsData.get(byproductId);
                    // A batch number typed before any quantity creates an entry without a
                    // quantity, and the activity skips that entry.
                    if (!ValidatorUtils.isNotNull(byproductData)) {
                        byproductData = new HashMap<>();
                    }

                    byproductData.put("batchNo", batchNoText);
                    // Put back so that an entry created just above is stored.
                    byproductsData.put(byproductId, byproductData);

                }
            });
        }
        else {
            // No watcher is attached in this case, so the hidden field never writes to the map.
            view.findViewById(R.id.etBatchValue).setVisibility(View.GONE);
            view.findViewById(R.id.tvBatchNoLabel).setVisibility(View.GONE);
        }

        // Only MANUAL generation shows the serial field. Any other value, or null, hides it.
        final Boolean manualSerialNoTracking =  "MANUAL".equals(byproduct.serialNumberGenerationType);
        if (manualSerialNoTracking) {
            serialNoEditText.setVisibility(View.VISIBLE);
            view.findViewById(R.id.tvSerialNoLabel).setVisibility(View.VISIBLE);
            serialNoEditText.addTextChangedListener(viewHolder.serialNoWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    String serialNoText = serialNoEditText.getText().toString();
                    Map<String, Object> byproductData = byproductsData.get(byproductId);
                    if (!ValidatorUtils.isNotNull(byproductData)) {
                        byproductData = new HashMap<>();
                    }

                    byproductData.put("serialNo", serialNoText);
                    byproductsData.put(byproductId, byproductData);

                }
            });
        }
        else {
            view.findViewById(R.id.etSerialValue).setVisibility(View.GONE);
            view.findViewById(R.id.tvSerialNoLabel).setVisibility(View.GONE);
        }

        ViewUtils.setText(view, R.id.tvItemDescriptionValue, item.description);
        ViewUtils.setText(view, R.id.tvItemCodeValue, item.code);
        ViewUtils.setText(view, R.id.tvItemCode2Value, item.code2);


        quantityEditText.addTextChangedListener(viewHolder.quantityWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Everything except digits, dots and commas is dropped. For example, "-1,5 kg"
                // becomes "1,5" and then 1.5 after the comma swap, so a minus sign cannot produce
                // a negative quantity.
                String quantityText = quantityEditText.getText().toString().replaceAll("[^0-9.,]","");
                Map<String, Object> byproductData = byproductsData.get(byproductId);
                if (!ValidatorUtils.isNotNull(byproductData)) {
                    byproductData = new HashMap<>();
                }

                if (quantityText.length() > 0) {
                    BigDecimal quantity;
                    try {
                        // A comma decimal separator is turned into a dot before parsing.
                        quantity = new BigDecimal(quantityText.replaceAll(",", "."));
                    } catch (NumberFormatException e) {
                        // A lone separator or two of them, e.g. "." or "1,234.5", is no number:
                        // the entry stays as it was.
                        return;
                    }
                    byproductData.put("quantity", quantity);
                    // Stored with each quantity so checkIfAllFieldsOk knows whether to require a
                    // batch number.
                    byproductData.put("trackBatchNo", trackBatchNo);
                    byproductsData.put(byproductId, byproductData);
                }
                else {
                    // Clearing the field, or typing only letters, removes the whole entry,
                    // including any batch or serial number typed for that row.
                    byproductsData.remove(byproductId);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return byproductList.size();
    }

    /**
     * Returns the live map, not a copy, so later edits also appear in the map the activity holds.
     */
    public HashMap<Long, Map> getByproductsData() {
        return byproductsData;
    }

    /**
     * Holds no view references; the row's views are looked up by id on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        // The watchers of the last binding, removed when the row is bound again.
        TextWatcher batchNoWatcher;
        TextWatcher serialNoWatcher;
        TextWatcher quantityWatcher;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
