/*
 * Stand-in for the txyun SDK's com.tencent.tcr.sdk.api.CustomDataChannel: a data channel to one
 * port of the cloud phone; reports onConnected once open and keeps what it is sent.
 */
package com.tencent.tcr.sdk.api;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CustomDataChannel {
    public interface Observer {
        void onConnected(int port);

        void onError(int port, int errorCode, String errorMsg);

        void onMessage(int port, ByteBuffer data);
    }

    private final int mPort;
    private final String mType;
    private final List<byte[]> mSent = new ArrayList<>();
    private boolean mClosed;

    CustomDataChannel(int port, String type) {
        mPort = port;
        mType = type;
    }

    public boolean send(ByteBuffer data) {
        if (mClosed) {
            return false;
        }
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        mSent.add(bytes);
        Log.e("TcrSession", "CustomDataChannel " + mPort + "/" + mType + " send " + bytes.length + " bytes");
        return true;
    }

    void close() {
        mClosed = true;
    }

    public int getPort() { return mPort; }

    public String getType() { return mType; }

    public List<byte[]> getSent() { return mSent; }

    public boolean isClosed() { return mClosed; }
}
