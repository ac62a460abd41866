package com.alrelix.developer.gfsprinter.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Overwrites the database file with the bytes of the given stream. DbHelper opens this same file
 * by name.
 */
public class DatabaseCopier {

    InputStream input;
    String databasePath;

    public DatabaseCopier(InputStream input, String databasePath) {
        this.input = input;
        this.databasePath = databasePath;
    }

    public void copyDatabase() {
        OutputStream databaseOutputStream = null;
        try {
            //Open the database file as the output stream
            databaseOutputStream = new FileOutputStream(databasePath);

            byte[] buffer = new byte[1024];
            //Transfer bytes from the input file to the output file
            int length;
            // Stops once read reports end of stream. On an exception the error is only printed,
            // and a partly written file can remain.
            while ((length = input.read(buffer)) > 0) {
                databaseOutputStream.write(buffer, 0, length);
                Log.e("In-copyDataBase", "while : " + buffer);
            }
            //Close the streams
            input.close();
            databaseOutputStream.flush();
            databaseOutputStream.close();
            Log.e("In-copyDataBase", "databaseOutputStream");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
