package com.melrolor.sdk.openapi.newly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melrolor.sdk.api.bean.Users;

import org.json.JSONObject;

/**
 * Public SDK surface; instances come from GZYXSDK.createGZYSDK.
 */
public interface GZYXSDKAPI {
	/**
	 * Activity创建时调用
	 * @param mainActivity					主activity
	 */
    void onCreate(Activity mainActivity);

    /**
     *activity生命周期：
     */
    void onRestart(Activity mainActivity);
    /**
     * These mirror the host Activity's lifecycle; call each one from the matching Activity
     * callback.
     */
    void onResume(Activity mainActivity);
    void onPause(Activity mainActivity);
    void onStop(Activity mainActivity);
    void onDestroy(Activity mainActivity);

	/**
	 * 用户登录功能
	 * @param mainActivity					主activity
	 */
	void login(Activity mainActivity);

	/**
	 * 获取登录用户信息
	 * @param context                   上下文
     * @return                          用户登录信息
	 */
	Users getUserInfo(Context context);
	
	/**
	 * 提交角色数据
     * @param context                   上下文
     * @param roleInfo                  角色信息
	 */
	void submitData(Context context, JSONObject roleInfo);
	
	/**
	 * 应用退出游戏
     * @param mainActivity              主Activity
	 */	
	void exitGame(Activity mainActivity);
	
	/**
	 * 发起支付请求
     * @param mainActivity              主Activity
     * @param params                    支付参数
	 */
	void pay(Activity mainActivity, JSONObject params);

	/**
	 * 切换账号
	 */
	void switchAccount();
	
	/**
	 * 创建角色
	 * @param context						   上下文
	 * @param gameRole                     角色数据
	 */
	void createRole(Context context, JSONObject gameRole);
	
	/**
	 * 重命名角色
	 * @param context              			   上下文
     * @param gameRole                       角色数据
	 */	
	void roleRename(Context context, JSONObject gameRole);

	/**
	 * Activity返回值处理
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * 填入所需要设置的权限数组
	 */
	void setResultPermissions(Context context, String[] permissions);
}
