package net.raltevo.mobile.net.gkt.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.raltevo.mobile.data.ApplicationUtils;
import net.raltevo.mobile.production.R;

/**
 * Activity that accepts direct text input from a hardware scanner.
 * 
 * Usage:
 * 1. User scans barcode with hardware scanner
 * 2. Scanner types the barcode value + ENTER
 * 3. Activity receives the text and returns it as result
 */
public class HardwareScannerActivity extends AppCompatActivity {

    private EditText inputField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hardware_scanner);
        setTitle(R.string.hardware_scanner_title);

        inputField = findViewById(R.id.hardware_scanner_input);
        Button okButton = findViewById(R.id.hardware_scanner_ok);
        Button cancelButton = findViewById(R.id.hardware_scanner_cancel);

        // Auto-focus the input field for immediate scanning
        inputField.requestFocus();

        // Handle Enter key to submit the scanned value
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Scanners that end with ENTER arrive either as an IME DONE action (event may be
                // null) or as a raw key event. Matching only ACTION_DOWN handles one press once
                // rather than twice.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                     event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitResult();
                    // Returning true consumes the action, so the field does not also process the
                    // ENTER.
                    return true;
                }
                return false;
            }
        });

        // OK button - submit the result
        okButton.setOnClickListener(v -> submitResult());

        // Cancel button - return to previous screen
        cancelButton.setOnClickListener(v -> {
            // The caller receives RESULT_CANCELED with no data intent.
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ApplicationUtils.setLanguage(newBase));
    }

    /**
     * Trims surrounding whitespace, such as a trailing newline typed by the scanner, and returns
     * the text under "SCAN_RESULT". Blank input does nothing: no result is set and the activity
     * stays open.
     */
    private void submitResult() {
        String scannedValue = inputField.getText().toString().trim();
        if (!scannedValue.isEmpty()) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("SCAN_RESULT", scannedValue);
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
