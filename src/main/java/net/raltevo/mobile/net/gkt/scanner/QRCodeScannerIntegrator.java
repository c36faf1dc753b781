/*
 * Starts a barcode scan in one of two ways chosen by the "scanner_input_mode" preference: the
 * camera scanner configured in the constructor, or the HardwareScannerActivity text screen. Both
 * launch with IntentIntegrator's request code, so the calling activity's result handler receives
 * either kind of scan through one path.
 */
package net.raltevo.mobile.net.gkt.scanner;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import net.raltevo.mobile.data.ApplicationUtils;

public class QRCodeScannerIntegrator {
    private static final int REQUEST_CODE = IntentIntegrator.REQUEST_CODE;
    private final IntentIntegrator integrator;
    private final AppCompatActivity activity;

    public QRCodeScannerIntegrator(AppCompatActivity _activity){
        activity = _activity;
        integrator = new IntentIntegrator(_activity);
        Collection<String> barcodeFormats = new ArrayList<>();
        barcodeFormats.add("QR_CODE");
        barcodeFormats.add("CODE_128");
        integrator.setDesiredBarcodeFormats(barcodeFormats);
        // The camera scan gives up after 60000 ms, which is one minute.
        integrator.setTimeout(60000L);
        integrator.setOrientationLocked(true);
        integrator.setBeepEnabled(true);
        integrator.setPrompt("");
        // The camera id is 1 only when the "camera" preference equals "front"; any other value,
        // including none, gives 0.
        Integer camera = Objects.equals(
                ApplicationUtils.getSharedPreferences().get("camera"),
                "front") ? 1 : 0;
        integrator.setCameraId(camera);
    }

    public void initiateScan(){
        String scannerMode = ApplicationUtils.getDefaultSharedPreferences().getString("scanner_input_mode", "camera");
        // Any mode other than "text" uses the camera, including a missing preference, which
        // defaults to "camera".
        if ("text".equals(scannerMode)) {
            // Launch hardware scanner input activity
            Intent intent = new Intent(activity, HardwareScannerActivity.class);
            activity.startActivityForResult(intent, REQUEST_CODE);
        } else {
            // Launch camera-based QR scanner
            integrator.initiateScan();
        }
    }

}
