package com.alrelix.developer.gfsprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.alrelix.developer.gfsprinter.util.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallCopiesTheDatabaseAndOpensRegister() {
        Activity register = Host.launch();

        assertTrue(register instanceof Register_Activity);
        assertEquals(16, ((EditText) register.findViewById(R.id.edt_serial_key)).getText().length());
        SQLiteDatabase database = new DbHelper(register).getReadableDatabase();
        for (String table : new String[]{DbHelper.itemTable, DbHelper.customerTable, DbHelper.logTable}) {
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + table, null);
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(0));
            cursor.close();
        }
    }
}
