package com.dalmeria.inevent;

import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.helper.ToolbarActivity;

/**
 * Hosts MaterialsFragment: the lecture's materials with int extra lectureID, else the event's.
 */
public class MaterialsActivity extends ToolbarActivity {

    /** The lecture of int extra lectureID, set before the hosted fragment's onCreate; else null. */
    public Lecture currentLecture;
}
