/*
 * Stand-in for the device-identifier (OAID) service's entry (the service is not served here): the
 * OAID comes from the phone maker's identifier service; when no such service is installed, as on
 * this device, it reports the OAID unsupported and empty.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.Intent;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {

    /** The action the maker's identifier service answers to. */
    private static final String ACTION_ID_SERVICE = "com.bun.msa.action.bindto.service";

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        boolean supported = !context.getPackageManager()
                .queryIntentServices(new Intent(ACTION_ID_SERVICE), 0).isEmpty();
        listener.OnSupport(supported, new IdSupplier() {
            @Override
            public boolean isSupported() {
                return supported;
            }

            @Override
            public String getOAID() {
                // only the maker's service knows the id; without it there is none
                return "";
            }
        });
        return supported ? 0 : 1008612;
    }
}
