package com.dalmeria.inevent;

import android.os.Bundle;

/**
 * Badge printing by e-mail lookup; Parcelable extra device (BluetoothDevice). The printer screen,
 * opened in its e-mail mode.
 */
public class EmailPrinterActivity extends PrinterActivity {

    @Override public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("type", ScannerActivity.TYPE.BADGE_PRINT_EMAIL);
        super.onCreate(savedInstanceState);
    }
}
