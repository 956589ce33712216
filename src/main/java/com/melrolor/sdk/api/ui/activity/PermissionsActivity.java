/*
 * Runs the runtime-permission flow: it loads a saved permission list, or saves and uses a default
 * pair, and requests the whole list when any entry is missing. Denials lead to one of two dialogs,
 * which retry the request, open the app's settings page, or give up. Every path ends in the
 * onPermissionGranted or onPermissionDenied hook, which by default only log and can be overridden
 * by a subclass. The saved list in SdkPrefsStore is shared between checkPermissions and the retry
 * button. A single request code ties the system prompt and the settings screen back to this class.
 */
package com.melrolor.sdk.api.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.view.WindowManager;

import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.ui.view.DialogContent;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.util.AppSignature;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.api.util.SdkLogger;

import java.util.Arrays;
import java.util.HashSet;

public class PermissionsActivity extends Activity {
    /**
     * Used both for the system permission prompt and for the settings screen launched with
     * startActivityForResult, so each result callback filters on this one value.
     */
    private static final int PERMISSION_REQUEST_CODE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen from dimming or locking while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕永远不会锁屏或变暗
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the app details settings page re-runs the whole check, because the user
        // may have changed grants there.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            checkPermissions();
        }
    }

    /**
     * 权限判定
     */
    public void checkPermissions() {
        // A null result means no list has been saved yet.
        String[] requestPermissions = SdkPrefsStore.getInstance().getResultPermissions(this.getApplicationContext());

        if(requestPermissions==null){
            requestPermissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
            };
            // Saving the defaults means later calls, including the rationale dialog's retry, read
            // this same list. It is stored as a set, so order and duplicates are not kept.
            SdkPrefsStore.getInstance().saveResultPermissions(this.getApplicationContext(),new HashSet<String>(Arrays.asList(requestPermissions)));
            SdkLogger.log("使用默认的请求权限-");
            requestPermissionsIfNeeded(requestPermissions);
        }else{
            SdkLogger.log("使用自定义的请求权限-"+Arrays.toString(requestPermissions));
            requestPermissionsIfNeeded(requestPermissions);
        }
    }

    /**
     * 权限请求，所有相关联的权限都已授权时回调授权成功
     */
    protected boolean requestPermissionsIfNeeded(String[] permissions) {
        SdkLogger.log("请求权限---------");
        // The app's target SDK is read separately from the device level, because both must be 6.0
        // or higher for runtime checks to apply.
        int targetSdkVersion = AppSignature.getTargetSdkVersion(this.getApplicationContext());
        // 6.0+
        if (targetSdkVersion >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Stops at the first permission not yet granted and requests the entire array, not
            // just that entry. Example: storage granted and phone missing requests both. The
            // outcome then arrives in onRequestPermissionsResult.
            for (String permission : permissions) {
                //6.0以上需要判断
                if (targetSdkVersion >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
                        // False means a request is pending and the granted hook has not been
                        // called.
                        return false;
                    }
                } else {
                    //6.0以下的权限检测
                    if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
                        return false;
                    }
                }
            }
        }
        // Reached when every permission is already granted, when below 6.0, or when the array is
        // empty.
        onPermissionGranted();
        return true;
    }

    /**
     * Success hook that subclasses may override; it only logs by default.
     */
    protected void onPermissionGranted() {
        SdkLogger.log("******授权成功**********");
    }

    /**
     * Failure hook, reached only from the rationale dialog's left button.
     */
    protected void onPermissionDenied() {
        SdkLogger.log("******授权失败**********");
    }

    /**
     * Left button gives up through onPermissionDenied; right button asks again.
     */
    protected void showRationaleDialog(final String permission) {
        MessageDialog messageDialog = new MessageDialog(this,
                new DialogContent(getString(ResourceUtils.getStringId(this,"gz_dialog_msg_title_wxts")),
                        getString(ResourceUtils.getStringId(this,"gz_permissions_no_authorization_msg")),
                        getString(ResourceUtils.getStringId(this,"gz_permissions_ext")),
                        getString(ResourceUtils.getStringId(this,"gz_permissions_set"))),
                new MessageDialog.OnMessageDialogClickListener() {
                    @Override
                    public void onLeftClick(View v) {
                        onPermissionDenied();
                    }

                    @Override
                    public void onRightClick(View v) {

                        // The saved list is re-read, so a retry covers every stored permission.
                        // Only when nothing is saved does it request the single denied one.
                        String[] requestPermissions = SdkPrefsStore.getInstance().getResultPermissions(PermissionsActivity.this.getApplicationContext());

                        if(requestPermissions==null){
                            requestPermissionsIfNeeded(new String[]{permission});
                        }else{
                            requestPermissionsIfNeeded(requestPermissions);
                        }

                    }
                });
        messageDialog.show();
    }

    /**
     * Shown when the system will no longer prompt for the permission. Left button falls back to
     * the rationale dialog; right button opens this app's settings page.
     */
    protected void showSettingsDialog(final String permission) {
        MessageDialog messageDialog = new MessageDialog(this,
                new DialogContent(getString(ResourceUtils.getStringId(this,"gz_dialog_msg_title_wxts")),
                        getString(ResourceUtils.getStringId(this,"gz_permissions_no_authorization_msg")),
                        getString(ResourceUtils.getStringId(this,"gz_permissions_ext")),
                        getString(ResourceUtils.getStringId(this,"gz_permissions_set"))),
                new MessageDialog.OnMessageDialogClickListener() {
                    @Override
                    public void onLeftClick(View v) {
                        showRationaleDialog(permission);
                    }

                    @Override
                    public void onRightClick(View v) {
                        try {
                            // Any exception here, including from the PackageManager lookup, is
                            // only printed and no settings page opens.
                            String packageName=PermissionsActivity.this.getPackageManager().getPackageInfo(PermissionsActivity.this.getPackageName(), 0).packageName;
                            Intent intent = new Intent();
                            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                            intent.setData(Uri.fromParts("package",packageName, null));
                            // Sharing the request code makes onActivityResult call
                            // checkPermissions again once the user comes back.
                            startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
        messageDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with empty arrays are ignored, so no hook or dialog follows them.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && permissions.length > 0) {

            String denyPermission = findDeniedPermission(permissions, grantResults);
            if (denyPermission == null) {
                onPermissionGranted();
            } else {
                // True when the user has denied before without blocking further prompts, so a
                // plain retry can still show the system dialog. False sends the user to the
                // settings route.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, denyPermission)) {
                    showRationaleDialog(denyPermission);
                } else {
                    showSettingsDialog(denyPermission);
                }
            }
        }
    }

    /**
     * Walks the results in order, logs each grant, and returns the first permission not granted,
     * or null if all were granted. Example: results [GRANTED, DENIED] log permissions[0] and
     * return permissions[1].
     */
    private String findDeniedPermission(String[] permissions, int[] results) {
        String denyPermission = null;
        for (int i = 0; i < results.length; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                denyPermission = permissions[i];
                break;
            } else {
                SdkLogger.log(permissions[i]+"授权成功");
            }
        }
        return denyPermission;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
