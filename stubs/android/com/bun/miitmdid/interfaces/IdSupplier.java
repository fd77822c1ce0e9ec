/* Stand-in for the device-identifier (OAID) service's answer (the service is not served here). */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
