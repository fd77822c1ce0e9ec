package io.flutter.plugins.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that passes its messages to a MessageHandler (held weakly, so a closed
 * screen is not kept alive by pending messages).
 */
public class CommonHandler extends Handler {

    public interface MessageHandler {
        void handleMessage(Message msg);
    }

    private final WeakReference<MessageHandler> mHandler;

    public CommonHandler(MessageHandler handler) {
        super(Looper.getMainLooper());
        mHandler = new WeakReference<>(handler);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageHandler handler = mHandler.get();
        if (handler != null) {
            handler.handleMessage(msg);
        }
    }
}
