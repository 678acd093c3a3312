package com.dalmeria.inevent;

import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Badge printing by e-mail lookup; Parcelable extra device (BluetoothDevice).
 */
public class EmailPrinterActivity extends ToolbarActivity {
}
