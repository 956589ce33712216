// Stand-in for the MSA OAID device-id SDK (not served by Maven Central): there is no native library to load.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {

    public static void InitEntry(Context context) {
    }
}
