// Stand-in for the MSA OAID device-id SDK (not served by Maven Central): the supplier the OAID is read from.
package com.bun.miitmdid.supplier;

public interface IdSupplier {

    String getOAID();
}
