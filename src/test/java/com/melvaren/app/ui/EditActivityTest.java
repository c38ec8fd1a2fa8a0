/*
 * Opens EditActivity the way a caller does, through startForResult, using a list of names already
 * in use. A name from that list is refused with a toast and the screen stays open. A new name
 * finishes the screen with RESULT_OK and the typed text under "extra.result".
 */
package com.melvaren.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.melvaren.app.catering.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Test
    public void refusesDuplicateAndReturnsEditedText() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Passes request code 3, an empty starting text, the label 桌型 that the hint is built from,
        // false, and the two names that count as taken.
        EditActivity.startForResult(caller, 3, "", "桌型", false, new ArrayList<>(Arrays.asList("大厅", "包间")));
        // The editor is built from the intent the caller actually started, so the test sees
        // exactly the extras that startForResult puts in.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        EditText field = editor.findViewById(R.id.activity_edit_et);
        assertEquals("请输入桌型", field.getHint().toString());

        field.setText("包间");
        editor.findViewById(R.id.common_title_function_tv).performClick();
        // "包间" is in the taken list, so saving is refused with a toast instead of a result.
        assertEquals("该名称已存在", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        field.setText("雅座");
        editor.findViewById(R.id.common_title_function_tv).performClick();
        // A name not in the list is accepted: the screen finishes and the result carries the typed
        // text.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("雅座", shadowOf(editor).getResultIntent().getStringExtra("extra.result"));
    }
}
