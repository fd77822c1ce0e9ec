/*
 * Stand-in for the txyun SDK's keyboard of a TcrSession: key down/up events sent to the phone,
 * kept in order (readable by getEvents) and logged.
 */
package com.tencent.tcr.sdk.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Keyboard {
    private final List<String> mEvents = new ArrayList<>();

    public void onKeyboard(int keyCode, boolean down) {
        mEvents.add(keyCode + (down ? ":down" : ":up"));
        Log.e("TcrSession", "onKeyboard " + keyCode + " " + (down ? "down" : "up"));
    }

    public List<String> getEvents() {
        return mEvents;
    }
}
