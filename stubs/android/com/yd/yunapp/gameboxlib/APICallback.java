/*
 * Stand-in for the baiduyun cloud-phone SDK's (com.yd.yunapp.gameboxlib) APICallback: one result
 * with its code.
 */
package com.yd.yunapp.gameboxlib;

public interface APICallback<T> {
    void onAPICallback(T msg, int resultCode);
}
