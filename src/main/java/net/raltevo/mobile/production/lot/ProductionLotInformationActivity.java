package net.raltevo.mobile.production.lot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Map;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.data.DataUtils;
import net.raltevo.mobile.data.LoadingBar;
import net.raltevo.mobile.data.ValidatorUtils;
import net.raltevo.mobile.data.request.MessageUtils;
import net.raltevo.mobile.data.request.RequestResponseListener;
import net.raltevo.mobile.net.gkt.BarcodeReader;
import net.raltevo.mobile.net.gkt.scanner.QRCodeScannerIntegrator;
import net.raltevo.mobile.production.R;
import net.raltevo.mobile.production.Utils;
import net.raltevo.mobile.ui.ViewUtils;

/**
 * Scans a production lot and shows its data, and its route on the device's machine center.
 */
public class ProductionLotInformationActivity extends AppCompatActivity {

    LoadingBar loadingSpinner = new LoadingBar(this, R.id.mainLayout);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_production_lot_information);
        setTitle(getString(R.string.lot_info_title));
        Utils.setupActionBar(this);
        ApplicationUtils.setKeepScreenOn(this, true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    public void scanLotButtonClick(View view) {
        QRCodeScannerIntegrator integrator = new QRCodeScannerIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                String lotNo = BarcodeReader.readProductionLot(result.getContents());
                if (ValidatorUtils.isTrue(lotNo)) {
                    loadLot(lotNo);
                } else {
                    MessageUtils.showMessageDialog(this, getString(R.string.wrong_lot_no));
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadLot(String lotNo) {
        loadingSpinner.add("loadLot");
        ProductionLotQuery.getByLotNo(lotNo, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                Map responseMap = DataUtils.jsonToMap(response);
                ProductionLot lot = DataUtils.mapToObject((Map) responseMap.get("result"), ProductionLot.class);
                showLot(lot);
                loadingSpinner.remove("loadLot");
                loadLotRoute(lotNo);
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("loadLot");
                MessageUtils.showMessageDialog(ProductionLotInformationActivity.this, error.getMessage());
            }
        });
    }

    private void loadLotRoute(String lotNo) {
        loadingSpinner.add("loadLotRoute");
        String machineCenterCode = (String) ApplicationUtils.getSharedPreferences().get("machineCenter");
        ProductionLotRouteQuery.getByLot(lotNo, machineCenterCode, new RequestResponseListener() {
            @Override
            public void onResponse(String response) {
                Map responseMap = DataUtils.jsonToMap(response);
                ProductionLotRoute lotRoute = DataUtils.mapToObject((Map) responseMap.get("result"), ProductionLotRoute.class);
                showLotRoute(lotRoute);
                loadingSpinner.remove("loadLotRoute");
            }

            @Override
            public void onResponseError(Exception error) {
                loadingSpinner.remove("loadLotRoute");
                MessageUtils.showMessageDialog(ProductionLotInformationActivity.this, error.getMessage());
            }
        });
    }

    private void showLot(ProductionLot lot) {
        boolean found = ValidatorUtils.isNotNull(lot);
        ViewUtils.setText(this, R.id.tvLotNoValue, found ? lot.lotNo : null);
        ViewUtils.setText(this, R.id.tvExternalLotNoValue, found ? lot.externalLotNo : null);
        ViewUtils.setText(this, R.id.tvStatusValue, found ? lot.status : null);
        ViewUtils.setText(this, R.id.tvSizeValue, found ? lot.size : null);
        ViewUtils.setText(this, R.id.tvProductionOrderValue, found ? lot.productionOrder : null);
        ViewUtils.setText(this, R.id.tvItemValue, found && ValidatorUtils.isNotNull(lot.productionOrder) && ValidatorUtils.isNotNull(lot.productionOrder.item) ? lot.productionOrder.item.getDetailedString() : null);
        ViewUtils.setText(this, R.id.tvPlannedStartDateValue, found ? lot.plannedStartDate : null, "yyyy-MM-dd HH:mm");
        ViewUtils.setText(this, R.id.tvPlannedFinishDateValue, found ? lot.plannedFinishDate : null, "yyyy-MM-dd HH:mm");
        showLotRoute(null);
    }

    private void showLotRoute(ProductionLotRoute lotRoute) {
        boolean found = ValidatorUtils.isNotNull(lotRoute);
        ViewUtils.setText(this, R.id.tvOperationValue, found && ValidatorUtils.isNotNull(lotRoute.standardOperation) ? lotRoute.standardOperation.getFullDescription() : null);
        ViewUtils.setText(this, R.id.tvMachineCenterValue, found && ValidatorUtils.isNotNull(lotRoute.machineCenter) ? lotRoute.machineCenter.getCode() : null);
        ViewUtils.setText(this, R.id.tvQuantityValue, found ? lotRoute.quantity : null);
        ViewUtils.setText(this, R.id.tvNotesValue, found ? lotRoute.notes : null);
    }
}
