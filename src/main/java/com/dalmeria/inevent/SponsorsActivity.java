package com.dalmeria.inevent;

import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Hosts SponsorsFragment.
 */
public class SponsorsActivity extends ToolbarActivity {
}
