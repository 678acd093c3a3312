package com.dalmeria.inevent;

import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Writes a message: extra TARGET 1 with LECTURE (lecture id) or TARGET 2 with PERSON (person id).
 */
public class SendMessageActivity extends ToolbarActivity {
}
