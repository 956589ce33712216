// Stand-in for the MSA OAID device-id SDK (not served by Maven Central): the listener told whether the device gives an OAID.
package com.bun.miitmdid.core;

import com.bun.miitmdid.supplier.IdSupplier;

public interface IIdentifierListener {

    void OnSupport(boolean isSupported, IdSupplier idSupplier);
}
