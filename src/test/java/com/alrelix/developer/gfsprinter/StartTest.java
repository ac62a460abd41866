/*
 * Checks the app's first start and its database copy. A fresh launch must land on
 * Register_Activity with a 16-character serial key and a copied database whose item, customer and
 * log tables are empty. DatabaseCopier, given a stream that fails partway through, must throw
 * IOException to its caller and leave no file behind.
 */
package com.alrelix.developer.gfsprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.alrelix.developer.gfsprinter.util.DatabaseCopier;
import com.alrelix.developer.gfsprinter.util.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallCopiesTheDatabaseAndOpensRegister() {
        Activity register = Host.launch();

        assertTrue(register instanceof Register_Activity);
        assertEquals(16, ((EditText) register.findViewById(R.id.edt_serial_key)).getText().length());
        SQLiteDatabase database = new DbHelper(register).getReadableDatabase();
        // Each table must exist and hold no rows; a missing table would make rawQuery throw.
        for (String table : new String[]{DbHelper.itemTable, DbHelper.customerTable, DbHelper.logTable}) {
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + table, null);
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(0));
            cursor.close();
        }
    }

    @Test
    public void aCopyThatFailsPartwayLeavesNoDatabaseAndReachesItsCaller() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "GFSPrinter.db");
        // The stream gives 4096 zero bytes and then throws on the next read, so the copy fails
        // after writing has already begun.
        InputStream failing = new SequenceInputStream(new ByteArrayInputStream(new byte[4096]), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read error");
            }
        });
        assertThrows(IOException.class, () -> new DatabaseCopier(failing, file.getPath()).copyDatabase());
        // The partly written file has been deleted rather than left in place as a broken database.
        assertFalse(file.exists());
    }
}
