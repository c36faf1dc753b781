/*
 * Lets the user turn a quality check report into a new production order for part of the affected
 * lot. Loading runs as a chain of callbacks: first the lot route linked to the report is fetched,
 * then its per-operation component data, and then a table row with an operation checkbox and a
 * component checkbox is built for each entry. The checked lot route ids collect in operationsList
 * and componentsList. Confirming checks the quantity against the lot size, posts the order, marks
 * the report as checked, deletes its stored image files and leaves the screen. Spinner entries are
 * added and removed by string key around each request.
 */
package net.raltevo.mobile.production.order;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raltevo.mobile.data.ActivityUtils;
import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.FileUtils;
import net.raltevo.mobile.data.FormatUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.lot.ProductionLotRoute;
import net.raltevo.mobile.production.lot.ProductionLotRouteQuery;
import net.raltevo.mobile.production.quality.QualityCheckReport;
import net.raltevo.mobile.production.quality.QualityCheckReportAction;
import net.raltevo.mobile.production.quality.QualityReportsActivity;
import net.raltevo.mobile.ui.ViewUtils;

public class CreateProductionOrderByNonconformanceActivity extends AppCompatActivity {

    QualityCheckReport checkReport;
    ProductionLotRoute lotRoute;
    /**
     * Parsed entries of the components response. fillOperationList reads each map for lotRouteId,
     * operation and needComponent.
     */
    List<Map> productionLotRouteInfo;
    HashMap<String, Object> returnParams;
    LoadingBar loadingSpinner;

    /**
     * Lot route ids whose operation checkbox is checked. Each change to an operation checkbox
     * enables the confirm button when this list is non-empty and disables it otherwise.
     */
    List<Long> operationsList = new ArrayList<>();
    /**
     * Lot route ids whose component checkbox is checked. Checking a component also checks its
     * operation, so the ids here are also in operationsList.
     */
    List<Long> componentsList = new ArrayList<>();

    /**
     * Activity class to reopen when closing. When ValidatorUtils.isTrue rejects it, close() goes
     * back to QualityReportsActivity instead.
     */
    Class returnIntent;

    public CreateProductionOrderByNonconformanceActivity() {
        this.loadingSpinner = new LoadingBar(this, R.id.mainLayout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_production_order_by_nonconformance);
        ApplicationUtils.setKeepScreenOn(this, true);

        checkReport = (QualityCheckReport) ActivityUtils.getExtra(this, "QualityCheckReport");
        // returnIntent and returnParams are optional routing extras, read only by close().
        this.returnIntent = (Class) ActivityUtils.getExtra(this, "returnIntent");
        this.returnParams = (HashMap<String, Object>) ActivityUtils.getExtra(this, "returnParams");

        if(!ValidatorUtils.isNotNull(checkReport.description)) {
            this.findViewById(R.id.tvReportValue).setVisibility(View.GONE);
        } else {
            ViewUtils.setText(this, R.id.tvDescription, checkReport.description);
        }



        init();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources of this activity, such as the error strings below, resolve through the context
        // returned by ApplicationUtils.setLanguage.
        Context newContext = ApplicationUtils.setLanguage(newBase);
        super.attachBaseContext(newContext);
    }

    private void init() {
        // The lot route result arrives through a listener, which keeps its own "lotRouteInfo" key
        // on the spinner until the response or error is handled.
        this.loadingSpinner.add("loading");
        this.loadLotRouteInfo();

        this.loadingSpinner.remove("loading");
    }

    public void onConfirmButton(View view) {
        // The button stays disabled during the request, so a second tap cannot post the order
        // twice. Each failure path below turns it back on, while success leaves it off as the
        // screen closes.
        setButtonEnable(false);
        EditText etQuantity = findViewById(R.id.etQuantityValue);
        String quantityValue = etQuantity.getText().toString();
        if(!quantityValue.equals("")){
            BigDecimal quantity;
            try {
                quantity = new BigDecimal(quantityValue);
            } catch (NumberFormatException e) {
                // A lone decimal separator is not a quantity either.
                this.showError(this.getString(R.string.error_quantity_not_set));
                setButtonEnable(true);
                return;
            }
            // compareTo ignores scale. For a lot size of 100, an entry of 100.00 passes, while
            // 100.5 is rejected and the message shows the size formatted by
            // FormatUtils.toFineString.
            if(quantity.compareTo(this.lotRoute.productionLot.size) > 0) {
                this.showError(this.getString(R.string.error_quantity_greater_than_lot_size, FormatUtils.toFineString(this.lotRoute.productionLot.size)));
                setButtonEnable(true);
            } else {
                this.loadingSpinner.add("create");
                // Sends the quantity with the checked operation and component lot route ids. The
                // report is marked as checked only after this call succeeds.
                ProductionOrderAction.createProductionOrder(quantity, this.operationsList, this.componentsList, this.checkReport,
                        new RequestResponseListener() {
                            @Override
                            public void onResponse(String json) {
                                setReportChecked();
                                loadingSpinner.remove("create");
                            }

                            @Override
                            public void onResponseError(Exception error) {
                                showError(error.getMessage());
                                setButtonEnable(true);
                                loadingSpinner.remove("create");
                            }
                        });
            }

        } else {
            this.showError(this.getString(R.string.error_quantity_not_set));
            setButtonEnable(true);
        }
    }

    private void getComponents() {
        // Runs once the lot route is known. It fills the lot and report labels and then requests
        // the component data for that lot route id.
        ViewUtils.setText(this, R.id.tvLotValue, this.lotRoute.productionLot.lotNo);
        ViewUtils.setText(this, R.id.tvReportValue, this.checkReport.description);
        this.loadingSpinner.add("components");
        ProductionLotRouteQuery.getComponentsData(this.lotRoute.id,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String json) {
                        // A response that fails isJsonValid is dropped without a message. The
                        // table stays empty, and only the spinner key is cleared.
                        if (ValidatorUtils.isJsonValid(json)) {
                            Map result = DataUtils.jsonToMap(json);
                            productionLotRouteInfo = DataUtils.mapToObjects((List) result.get("result"), Map.class);
                            fillOperationList();
                        }
                        loadingSpinner.remove("components");
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        showError(error.getMessage());
                        loadingSpinner.remove("components");
                    }
                });
    }

    private void loadLotRouteInfo() {
        this.loadingSpinner.add("lotRouteInfo");
        ProductionLotRouteQuery.getByQualityCheckReport(this.checkReport.id,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String json) {
                        if (ValidatorUtils.isJsonValid(json)) {
                            Map result = DataUtils.jsonToMap(json);
                            // getComponents runs only after lotRoute is set, because it reads
                            // lotRoute.id and the lot number. onConfirmButton also needs lotRoute
                            // for the lot size.
                            lotRoute = (ProductionLotRoute) DataUtils.mapToObject((Map) result.get("result"), ProductionLotRoute.class);
                            getComponents();
                        }
                        loadingSpinner.remove("lotRouteInfo");
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        showError(error.getMessage());
                        loadingSpinner.remove("lotRouteInfo");
                    }
                });
    }

    private void fillOperationList() {

        TableLayout tl = (TableLayout) this.findViewById(R.id.tlProductionLotRoutes);
        TableRow tr = null;
        final Button confirmButton = (Button) this.findViewById(R.id.confirmButton);




        TextView tvLotRouteLabel;
        int listSize = this.productionLotRouteInfo.size();
        float textSize = getResources().getDimension(R.dimen.smaller_text_size);

        // Builds one row per entry, with the columns in this order: operation label, operation
        // checkbox, component checkbox.
        for (int i=0; i<listSize; i++) {
            Map data = this.productionLotRouteInfo.get(i);
            // The id is read from the parsed map as a Double and truncated, so 42.0 becomes 42.
            final Long lotRouteId = ((Double) data.get("lotRouteId")).longValue();
            tr = new TableRow(this);
            tvLotRouteLabel = new TextView(this);
            tvLotRouteLabel.setText((String)data.get("operation"));
            tvLotRouteLabel.setTextColor(Color.BLACK);



            tr.addView(tvLotRouteLabel);
            tvLotRouteLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // needComponent decides whether the component checkbox may be used. It is applied when
            // the checkbox is created and again each time the operation is checked.
            final Boolean componentCheckboxEnabled = (Boolean) data.get("needComponent");

            final CheckBox cbOperation = new CheckBox(this);
            final CheckBox cbComponent = new CheckBox(this);
            cbOperation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        operationsList.add(lotRouteId);
                        cbComponent.setEnabled(componentCheckboxEnabled);
                    } else {
                        // lotRouteId is a Long, so remove(Object) is chosen, which drops the first
                        // equal id instead of removing by index.
                        operationsList.remove(lotRouteId);
                        // Unchecking the operation also unchecks its component, and the
                        // component's listener then removes the id from componentsList.
                        cbComponent.setChecked(false);
                        cbComponent.setEnabled(false);
                    }
                    confirmButton.setEnabled(operationsList.size() > 0);
                }
            });
            tr.addView(cbOperation);

            cbComponent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        componentsList.add(lotRouteId);
                        // Checking a component also checks its operation, which adds the id to
                        // operationsList and updates the confirm button through that listener.
                        cbOperation.setChecked(true);
                    } else {
                        componentsList.remove(lotRouteId);
                    }
                }
            });
            cbComponent.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            cbComponent.setEnabled(componentCheckboxEnabled);
            tr.addView(cbComponent);
            tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private void setButtonEnable(Boolean enable) {
        Button confirmButton = findViewById(R.id.confirmButton);
        confirmButton.setEnabled(enable);
    }

    private void showError(String error) {
        MessageUtils.showMessageDialog(this, error);
    }

    private void close() {
        if (ValidatorUtils.isTrue(this.returnIntent)) {
            ApplicationUtils.startClearedActivity(this, this.returnIntent, this.returnParams);
        } else
            this.backToList();
    }

    private void backToList() {
        ApplicationUtils.startClearedActivity(QualityReportsActivity.class);
        overridePendingTransition(R.anim.slide_in_left_short, R.anim.slide_out_right_short);
    }

    private void setReportChecked() {
        this.loadingSpinner.add("check");
        QualityCheckReportAction.setReportChecked(checkReport.id,
                new RequestResponseListener() {
                    @Override
                    public void onResponse(String json) {
                        File dir = FileUtils.makeDirectory(FileUtils.getStorageDir());
                        // Once the report is marked as checked, files in the storage directory are
                        // deleted if their names start with "QRL-image-", then the report's
                        // toString text, then "-", with spaces turned into underscores.
                        String prefix = "QRL-image-" + checkReport + "-";
                        prefix = prefix.replace(" ", "_");
                        for (File file : dir.listFiles()) {
                            if (file.getName().startsWith(prefix)) {
                                file.delete();
                            }
                        }
                        // close() runs before the spinner key is removed. On error the screen
                        // stays open and only the message is shown.
                        close();
                        loadingSpinner.remove("check");
                    }

                    @Override
                    public void onResponseError(Exception error) {
                        showError(error.getMessage());
                        loadingSpinner.remove("check");
                    }
                });
    }

}
