/*
 * Application subclass whose onCreate builds shared state in public static fields: the default
 * SharedPreferences, a PreferenceStore and two typefaces loaded from asset font files. Other
 * classes read these fields directly, so they hold values only after onCreate has run.
 */
package com.alrelix.developer.gfsprinter;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.alrelix.developer.gfsprinter.util.PreferenceStore;

public class App extends Application {
    public static Typeface digitalFont;
    public static Typeface digitalMonoFont;

    public static SharedPreferences sharedPreferences;
    public static PreferenceStore database;

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        database = new PreferenceStore(this);

        digitalFont = Typeface.createFromAsset(getAssets(), "digital-7.ttf");
        digitalMonoFont = Typeface.createFromAsset(getAssets(), "digital-7mono.ttf");
    }
}
