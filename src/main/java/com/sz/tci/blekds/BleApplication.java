/*
 * Keeps the application context in a static field, set in onCreate, so code that has no Context of
 * its own, such as dialog button callbacks, can still start activities.
 */
package com.sz.tci.blekds;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

public class BleApplication extends Application {

    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    public static Context getContext() {
        return appContext;
    }

    public static void setCtx(Context ctx) {
        appContext = ctx;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContext(this.getApplicationContext());
    }

    public void setContext(Context ctx) {
        setCtx(ctx);
    }

}
