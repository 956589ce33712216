/*
 * Requests the device OAID through MdidSdkHelper and saves the value delivered to its callback in
 * SdkPrefsStore. logInitResult starts the request and logs the returned code. OnSupport saves the
 * id using the context given to the constructor, not the one passed to logInitResult.
 */
package com.melrolor.sdk.ui;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.melrolor.sdk.api.network.SdkPrefsStore;

public class OaidListener implements  IIdentifierListener {
    private Context context;

    public OaidListener(Context context) {
        this.context = context;
    }

    public void logInitResult(Context context) {
        Log.d("gzyx_sdk", "-----" + initSdk(context));
    }

    /**
     * 初始化SDK
     * @param cxt context
     * @return 错误码
     */
    private int initSdk(Context cxt) {
        // Registers this object as the listener, so the id arrives later through OnSupport.
        return MdidSdkHelper.InitSdk(cxt, true, this);
    }

    /**
     * 保存SDK回调返回的OAID
     */
    @Override
    public void OnSupport(boolean isSupported, IdSupplier idSupplier) {
        String oaid = null;
        // isSupported is not checked; with any non-null supplier, whatever getOAID returns is
        // saved while the constructor context is non-null.
        if (idSupplier != null) {
            oaid = idSupplier.getOAID();
            Log.d("gzyx_sdk", "oaid=" + oaid);
            if(context != null){
                SdkPrefsStore.getInstance().saveOaid(context, oaid);
            }
        }
    }
}
