package com.velvanex.android.jsq_project;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

import org.xutils.x;

/**
 * The app's Application: initialises at start the libraries that need it (no manifest merging
 * happens in this build, so they don't initialise themselves).
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        Utils.init(this);
    }
}
