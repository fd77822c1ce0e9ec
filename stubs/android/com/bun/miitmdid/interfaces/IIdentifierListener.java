/* Stand-in for the device-identifier (OAID) service's listener (the service is not served here). */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
