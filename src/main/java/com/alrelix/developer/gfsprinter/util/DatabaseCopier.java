package com.alrelix.developer.gfsprinter.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

    /**
     * A failed copy deletes the partly written file and throws its IOException to the caller.
     */
    public void copyDatabase() throws IOException {
        OutputStream databaseOutputStream = null;
        try {
            //Open the database file as the output stream
            databaseOutputStream = new FileOutputStream(databasePath);

            byte[] buffer = new byte[1024];
            //Transfer bytes from the input file to the output file
            int length;
            // Stops once read reports end of stream.
            while ((length = input.read(buffer)) > 0) {
                databaseOutputStream.write(buffer, 0, length);
                Log.e("In-copyDataBase", "while : " + buffer);
            }
            databaseOutputStream.flush();
            Log.e("In-copyDataBase", "databaseOutputStream");
        } catch (IOException e) {
            new File(databasePath).delete();
            throw e;
        } finally {
            //Close the streams
            input.close();
            if (databaseOutputStream != null) {
                databaseOutputStream.close();
            }
        }
    }
}
