/*
 * Checks what a tap on a contact in PhoneList does in each call_mode. Mode 0 calls the number with
 * its dashes removed. Mode 1 sends app.msg by SMS to the number as stored and returns a notice as
 * the screen's result. setUp prepares the databases and one contact. lastSaved reads the newest
 * append_table row and is reused by other test classes to check what a screen recorded.
 */
package com.pribevex.ensilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PhoneListTest {
    EnSiloApp app;

    @Before
    public void setUp() {
        app = (EnSiloApp) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).get().chkDB();
        HashMap<String, Object> contact = new HashMap<>();
        contact.put("name", "KimMin");
        contact.put("phone", "010-1234-5678");
        app.contactList.add(contact);
        app.strEnglish = "phone list";
    }

    /** Opens PhoneList as AI does, shows the first row and taps it. */
    PhoneList tapFirst() {
        // The msg extra is the literal text null, not a null value.
        Intent intent = new Intent(app, PhoneList.class).putExtra("msg", "null");
        PhoneList screen = Robolectric.buildActivity(PhoneList.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // Row 0 is built and its name checked before the click, so a wrong first row fails here
        // rather than at the intent.
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("KimMin", ((TextView) row.findViewById(R.id.name)).getText().toString());
        list.performItemClick(row, 0, 0);
        return screen;
    }

    /** Returns the last row of append_table as type, korean, app_name, package_name. */
    static String lastSaved(EnSiloApp app) {
        // Replaces files with database in the files path to reach the folder holding append.db.
        String path = app.getFilesDir().getAbsolutePath().replace("files", "database") + "/append.db";
        // Opened read-only, since the check must not change the table.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT type, korean, app_name, package_name FROM append_table", null);
        String row = null;
        // Each row overwrites the last, so the result is the final row in cursor order, or null
        // for an empty table. No ORDER BY is given.
        while (c.moveToNext())
            row = c.getInt(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3);
        c.close();
        db.close();
        return row;
    }

    @Test
    public void callModeTapCallsTheNumberWithoutDashes() {
        // Mode 0 calls: 010-1234-5678 must become tel:01012345678.
        app.call_mode = 0;
        PhoneList screen = tapFirst();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01012345678", call.getDataString());
        assertTrue(screen.isFinishing());
        // Type 3, with the contact's name and number stored as app_name and package_name.
        assertEquals("3|phone list|KimMin|010-1234-5678", lastSaved(app));
    }

    @Test
    public void messageModeTapSendsTheMessageAndReturnsItsNotice() {
        app.call_mode = 1;
        // The SMS text comes from app.msg, not the intent's msg extra, which tapFirst sets to null
        // text.
        app.msg = "see you at six";
        PhoneList screen = tapFirst();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("010-1234-5678", sms.getDestinationAddress());
        assertEquals("see you at six", sms.getText());
        // The notice comes back with RESULT_OK and a fixed msg string, while the SMS keeps the
        // dashed number.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("문자를 보냈습니다.", shadowOf(screen).getResultIntent().getStringExtra("msg"));
        assertEquals("3|phone list|KimMin|010-1234-5678", lastSaved(app));
    }
}
