package org.zendeza;

/**
 * How a DeviceControl reports to its caller: connection results by code (10001 connected, 10002
 * disconnected, 10003 ICE failed, 10004 signaling lost, 10011 kicked, 10022 session not found) and
 * the remote screen's orientation changes.
 */
public interface ApiCallback<T> {

    void onAPICallback(T msg, int code);

    void onScreenChange(int mode);
}
