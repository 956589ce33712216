/*
 * Runs the SDK's in-game UI flow for a host Activity. Every screen (login, payment, update, exit,
 * verification, web pages) opens in one UI activity keyed by a request code, and onActivityResult
 * routes the results back to the SdkCallback given at construction. After login it shows a
 * floating menu and binds a WebSocket service whose messages update unread counts or show dialogs
 * and toasts. It also checks account verification, then fetches queued pop-up messages. A payment
 * order id saved in SdkPrefsStore is checked with the server after login and on onResume when
 * pendingOrderCheck is set. The host must forward its lifecycle and activity-result calls.
 */
package com.melrolor.sdk.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolor.sdk.api.bean.Users;
import com.melrolor.sdk.api.callback.SdkCallback;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.network.socket.MessageCallback;
import com.melrolor.sdk.api.network.socket.WebSocketService;
import com.melrolor.sdk.api.ui.view.DialogContent;
import com.melrolor.sdk.api.ui.view.FloatMenuView;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.util.AesCipher;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.api.util.SdkInitializer;
import com.melrolor.sdk.api.util.SdkLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessageCallback so the bound socket service can deliver raw messages to
 * onSocketMessage once the connection registers this instance.
 */
public class GameUiController implements MessageCallback{

	/**
	 * 当前父Activity
	 */
	protected Activity activity;
	/**
	 * May be null; most notification paths check for null before calling it.
	 */
	protected SdkCallback callback;
	/**
	 * Created only by showFloatMenu and cleared only by destroyFloatMenu.
	 */
	private FloatMenuView mMenuView;
	/**
	 * Whole units from pay(), found by integer division of total_fee by 100, so 650 becomes 6. It
	 * seeds the JSON that the onResume order check reports.
	 */
	private int payAmount;
	/**
	 * 防止登录界面快速调用造成重复打开
	 */
	private boolean loginShowing;
	/**
	 * 强制更新版本
	 */
	private boolean forceUpdate;
	/**
	 * Set when a bind is requested and cleared on unbind, so unbindService runs at most once per
	 * bind.
	 */
	private boolean serviceBound;

	/**
	 * 悬浮球是否显示
	 */
	private boolean mMenuShown;
	/**
	 * 为true时在onResume中查询订单结果
	 */
	public static boolean pendingOrderCheck;
	/**
	 * 防止重复查询订单结果
	 */
	private boolean isOrdering;

	/**
	 * Holds the service binder while connected; the disconnect and binding-died callbacks both
	 * reset it to null.
	 */
	private WebSocketService.LocalBinder mBinder;

	/**
	 * 在Activity可以使用此构造函数
	 */
	public GameUiController(Activity activity, SdkCallback callback) {
		this.activity = activity;
		this.callback = callback;
		// The package name goes into AesCipher's static field before SdkInitializer.init runs.
		AesCipher.packageName = activity.getApplicationContext().getPackageName();
		// Debug logging starts from the stored preference; the two blocks below can only force it
		// on, never off.
		SdkLogger.debug=SdkPrefsStore.getInstance().isDebug(activity.getApplicationContext());
		SdkInitializer.getInstance().init(activity.getApplicationContext());

		// With log saving enabled, logging is forced on and DownloadService is started with
		// SERVICE_TYPE 2. The HTTP test mode is also read from prefs, but only on this branch.
		if (SdkPrefsStore.getInstance().isSaveLog(activity.getApplicationContext())) {
			SdkLogger.debug=true;
			SdkLogger.saveLog=true;
			Intent intent = new Intent(activity, DownloadService.class);
			intent.putExtra("SERVICE_TYPE", 2);
			activity.startService(intent);
			SdkApiClient.API.setTestMode(SdkPrefsStore.getInstance().isTestHttp(activity.getApplicationContext()));
		}
		// This starts the same service type. If both preferences are set, the service receives two
		// start commands.
		if(SdkPrefsStore.getInstance().isUpdateLogUser(activity.getApplicationContext())){
			SdkLogger.debug=true;
			SdkLogger.updateLogEnabled=true;
			Intent intent = new Intent(activity, DownloadService.class);
			intent.putExtra("SERVICE_TYPE", 2);
			activity.startService(intent);
		}
	}

	/**
	 * Keeps the binder only when it is a WebSocketService.LocalBinder. Registering this controller
	 * on it is what routes socket messages into onSocketMessage.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			SdkLogger.log("----onServiceConnected---------");
			if (service != null && service instanceof WebSocketService.LocalBinder) {
				mBinder = (WebSocketService.LocalBinder) service;
				mBinder.setMessageCallback(GameUiController.this);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			SdkLogger.log("----onServiceDisconnected---------");
			mBinder = null;
		}

		@Override
		public void onBindingDied(ComponentName name) {
			SdkLogger.log("----onBindingDied---------");
			mBinder = null;
		}
	};

	/**
	 * serviceBound is set before bindService is called, whatever the bind returns.
	 * unbindSocketService relies on that flag alone.
	 */
	private void bindSocketService(Activity activity) {
		if(activity!=null){
			serviceBound=true;
			Intent intent = new Intent(this.activity, WebSocketService.class);
			activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			SdkLogger.log("******activity绑定了服务******");
		}
	}

	/**
	 * The flag is cleared before unbinding, so switchAccount followed by onDestroy unbinds only
	 * once.
	 */
	private void unbindSocketService(Activity activity) {
		if (serviceBound) {
			serviceBound = false;
			activity.unbindService(serviceConnection);
			SdkLogger.log("******activity解绑了服务******");
		}
	}
	
	@Override
	public void onSocketMessage(String msg) {
		try {
			JSONObject obj=new JSONObject(msg);
			String msgtype=obj.getString("msgtype");
			if(!TextUtils.isEmpty(msgtype)){
				if(msgtype.equals("kefu")){
					FloatMenuView.unreadKefu=obj.getInt("number");
				}else if(msgtype.equals("message")){
					FloatMenuView.unreadMessage=obj.getInt("number");
				}else if(msgtype.equals("dialog")){
					showDialog(obj);
				}else if(msgtype.equals("toast")){
					String toastmsg=obj.getString("message");
					showToast(toastmsg);
				}
				refreshBadge();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * title and message are required, and getString throws without them, so no dialog appears.
	 * Missing button labels come back from optString as empty strings. Both click handlers test
	 * the left label: text containing "退出" finishes the activity and exits the process from either
	 * button, and "实名" on the left opens screen 35 with "0".
	 */
	private void showDialog(JSONObject obj) {
		try {
			if(activity==null){
				return;
			}
			String leftButton=obj.optString("leftButton");
			String rightButton=obj.optString("rightButton");
			DialogContent content=new DialogContent(obj.getString("title"), obj.getString("message"),leftButton,rightButton);
			MessageDialog dialog=new MessageDialog(activity, content, new MessageDialog.OnMessageDialogClickListener() {
				
				@Override
				public void onRightClick(View v) {
					if(leftButton.contains("退出")){
						activity.finish();
						System.exit(0);
					}
				}
				
				@Override
				public void onLeftClick(View v) {
					if(leftButton.contains("退出")){
						activity.finish();
						System.exit(0);
					}else if(leftButton.contains("实名")){
						startUiActivity(activity, 35, "0");
					}
				}
			});
			dialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Inflates the SDK's own toast layout by resource name and renders the text as HTML. API 24
     * and above use the mode-taking fromHtml overload, older versions the single-argument one. The
     * toast shows briefly at the top centre.
     */
    protected void showToast(String toastmsg) {
		if(activity!=null){
			Toast toast=new Toast(activity.getApplicationContext());
			View view=View.inflate(activity, ResourceUtils.getLayoutId(activity,"gz_view_toast"), null);
			TextView txtmsg=view.findViewById(ResourceUtils.getViewId(activity, "gz_toast_txt"));
			toast.setView(view);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				txtmsg.setText(Html.fromHtml(toastmsg, Html.FROM_HTML_MODE_LEGACY));
			} else {
				txtmsg.setText(Html.fromHtml(toastmsg));
			}
			toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * loginShowing blocks a second launch until onActivityResult handles a request-31 result or
	 * onResume resets it.
	 */
	protected void login(Activity activity) {
		if(loginShowing){
			SdkLogger.log("*********重复打开示例登录界面***********");
			return;
		}
		loginShowing=true;
		SdkLogger.log("*********打开示例登录界面***********");
		startUiActivity(activity, 31, null);
	}

	/**
	 * The menu is torn down first. Prefs logout and service unbinding need the activity, but the
	 * callback gets switchAccountNotify(0) in any case.
	 */
	protected void switchAccount() {
		// 销毁悬浮框按钮
		destroyFloatMenu();
		SdkLogger.log("*********调用了切换账号通知***********");
		if (activity != null) {
			SdkPrefsStore.getInstance().logout(activity.getApplicationContext());
			unbindSocketService(activity);
		}
		if (callback != null)
			callback.switchAccountNotify(0);
	}

	/**
	 * user must be non-null, since toString is called at once. In order: the callback is notified,
	 * the menu shown, and screen 35 opened only when idcard_force_verify is "1". Its data is "1"
	 * when idcard_status is "1", otherwise "0".
	 */
	protected void onLoginSuccess(int resultCode, Users user) {
		SdkLogger.log("*****登录成功**************" + user.toString());
		if (callback != null)
			callback.loginNotify(resultCode, user);
		showFloatMenu();
		// 打开实名认证
		if (activity != null && !TextUtils.isEmpty(user.getIdcard_force_verify()) && user.getIdcard_force_verify().equals("1")) {
			if (!TextUtils.isEmpty(user.getIdcard_status()) && user.getIdcard_status().equals("1")) {
				// 重新认证
				startUiActivity(activity, 35, "1");
			} else {
				startUiActivity(activity, 35, "0");
			}
		}
		
		// Binds the socket service, starts the verification and notification chain with type 1,
		// then looks for a stored order that was never reported.
		if(activity!=null){
			//activity绑定服务
			bindSocketService(activity);
			//检查认证状态
			checkVerification(1);
			//查询是否有未上报订单
			String outTradeNo = SdkPrefsStore.getInstance().getPayOrderId(activity.getApplicationContext());
			// isOrdering, shared with onResume, keeps two order-state queries from running at
			// once; onFinish clears it.
			if (!TextUtils.isEmpty(outTradeNo)&&!isOrdering) {
				isOrdering=true;
				final JSONObject json = new JSONObject();
				try {
					json.put("order_id", outTradeNo);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Only a successful response clears the stored order id, so after a failure or
				// error the next login or resume check can query it again.
				SdkApiClient.API.getPayOrderState(activity.getApplicationContext(), outTradeNo,
						new ApiCallback<JSONObject>() {

							@Override
							protected JSONObject parse(JSONObject result) {
								return result;
							}

							@Override
							protected void onSuccess(JSONObject result) {
								if (activity == null) {
									return;
								}
								SdkPrefsStore.getInstance().savePayOrderId(activity.getApplicationContext(), "");
								try {
									JSONObject data = result.getJSONObject("data");
									String status = data.getString("status");// 支付完成
									// The server amount is divided by 100 with integer division,
									// so 1999 becomes 19. Status "1" reports 0 through
									// onUnreportedOrder, and anything else reports -1.
									json.put("total_fee", data.optInt("total_fee") / 100);
									if (status.equals("1")) {
										onUnreportedOrder(0, json.toString());
									} else {
										onUnreportedOrder(-1, json.toString());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}

							@Override
							protected void onFailure(JSONObject result) {

							}

							@Override
							protected void onError(String result) {

							}

							@Override
							protected void onFinish() {
								isOrdering=false;
							}
						});
			}
		}
	}
	
	/**
	 * type 1 runs after login and type 2 after a non-failed payment. When the server returns no
	 * openid, showPhoneSetting decides: "1" shows verification only for type 1, "2" only for type
	 * 2, "3" for both. fetchNotifications always follows, including on request failure or a JSON
	 * error.
	 */
	private void checkVerification(final int type) {
		SdkApiClient.API.fetchAccountUserInfo(activity.getApplicationContext(), true, new ApiListener() {
			@Override
			public void onSuccess(int status, String result) {
				try {
					if (activity == null) {
						return;
					}
					JSONObject json = new JSONObject(result);
					if (json.isNull("openid")||TextUtils.isEmpty(json.getString("openid"))) {
						String showPhoneSetting = SdkPrefsStore.getInstance().getShowPhoneSetting(activity.getApplicationContext());
						if (!TextUtils.isEmpty(showPhoneSetting) && showPhoneSetting.equals("1") && type == 1) {
							// 登录后弹出
							showRealNameVerify();
						} else if (!TextUtils.isEmpty(showPhoneSetting) && showPhoneSetting.equals("2") && type == 2) {
							// 支付后弹出
							showRealNameVerify();
						} else if (!TextUtils.isEmpty(showPhoneSetting) && showPhoneSetting.equals("3")) {
							showRealNameVerify();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				fetchNotifications();
			}

			@Override
			public void onFailure(int status, String result) {
				fetchNotifications();
			}
		});
	}

	/**
	 * "num" replaces the unread message count. Each entry of the "pop" array is copied into a list
	 * that showPopupQueue consumes one at a time.
	 */
	private void fetchNotifications() {
		if (activity != null) {
			SdkApiClient.API.getPopMsg(activity.getApplicationContext(),
					new ApiCallback<JSONObject>() {

						@Override
						protected JSONObject parse(JSONObject result) {
							return result;
						}

						@Override
						protected void onSuccess(JSONObject result) {
							try {
								if (!result.isNull("data")) {
									JSONObject data = result.getJSONObject("data");
									ArrayList<JSONObject> list = new ArrayList<JSONObject>();
									if (data != null) {
										if (!data.isNull("num")) {
											FloatMenuView.unreadMessage = data.getInt("num");
											refreshBadge();
										}
										try {
											if (!data.isNull("pop")) {
												JSONArray popArray = data.getJSONArray("pop");
												if (popArray != null && popArray.length() > 0) {
													for (int i = 0; i < popArray.length(); i++) {
														list.add(popArray.getJSONObject(i));
													}
													showPopupQueue(list);
												}
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}

									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						protected void onFailure(JSONObject result) {

						}

						@Override
						protected void onError(String result) {

						}

						@Override
						protected void onFinish() {

						}
					});
		}
	}

	/**
	 * Shows the head of the queue and tells the server it was read before it is displayed,
	 * ignoring that reply. open_way defaults to 1. A value of 2 opens web_url in screen 36 only if
	 * it starts with "http", and the rest of the queue is then not shown.
	 */
	private void showPopupQueue(final ArrayList<JSONObject> popups) {
		if (ResourceUtils.isActivityInvalid(activity))
			return;
		if (popups == null || popups.size() <= 0) {
			return;
		}
		try {
			JSONObject pop = popups.get(0);
			// 打开弹窗就通知后台标记为已读
			SdkApiClient.API.readPopMsg(activity.getApplicationContext(),pop.getString("id"),
					new ApiCallback<Object>() {

						@Override
						protected Object parse(JSONObject result) {
							return result;
						}

						@Override
						protected void onSuccess(Object result) {

						}

						@Override
						protected void onFailure(JSONObject result) {

						}

						@Override
						protected void onError(String result) {
							
						}

						@Override
						protected void onFinish() {

						}
					});
			int open_way = 1;
			if (!pop.isNull("open_way")) {
				open_way = pop.getInt("open_way");
			}
			if (open_way == 2) {
				if (!pop.isNull("web_url")) {
					String web_url = pop.getString("web_url");
					if (!TextUtils.isEmpty(web_url) && web_url.startsWith("http")) {
						// 打开网页
						startUiActivity(activity, 36, web_url);
					}
				}
			} else {
				// A "下一条" button appears only while more entries remain. Removing the head before
				// the dialog is built lets the right click recurse on the shortened list. With
				// three entries, the first two dialogs offer it and the last does not. "关闭" simply
				// drops the rest.
				String right = null;
				if (popups.size() == 1) {
					right = null;
				} else {
					right = "下一条";
				}
				popups.remove(0);
				DialogContent content = new DialogContent(pop.getString("title"), pop.getString("message"), "关闭",
						right);
				MessageDialog dialog = new MessageDialog(activity, content,
						new MessageDialog.OnMessageDialogClickListener() {

							@Override
							public void onRightClick(View v) {
								showPopupQueue(popups);
							}

							@Override
							public void onLeftClick(View v) {

							}
						});
				dialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every result reaches the callback; any code other than -1 also re-runs the verification
	 * check with type 2.
	 */
	protected void onPayResult(int resultCode, String msg) {
		if (callback != null) {
			callback.payNotify(resultCode, msg);
		}
		if(resultCode!=-1) {
			checkVerification(2);
		}
		SdkLogger.log( "********支付结果通知*********" + msg);
	}

	/**
	 * Receives the outcome of the after-login order query; here it only logs.
	 */
	protected void onUnreportedOrder(int resultCode, String msg) {
		SdkLogger.log("查询未上报订单结果" + resultCode + "=" + msg);
	}

	protected Users getUserInfo(Context context) {
		return SdkPrefsStore.getInstance().getUser(context);
	}

	/**
	 * A missing total_fee is logged and leaves payAmount at its previous value. The full order
	 * JSON is passed to screen 32 as a string.
	 */
	protected void pay(Activity activity, JSONObject obj) {
		if (ResourceUtils.isActivityInvalid(activity)||obj==null) {
			SdkLogger.warn("pay Activity == null");
			return;
		}
		try {
			payAmount = obj.getInt("total_fee") / 100;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startUiActivity(activity, 32, obj.toString());
	}

	/**
	 * Maps the server reply onto submitDataNotify: 0 for success, -1 for a failure reply or a
	 * request error.
	 */
	protected void submitData(final Context context, final JSONObject obj) {
		if (context == null) {
			return;
		}
		SdkApiClient.API.recordClientData(context, obj, new ApiCallback<JSONObject>() {
			
			@Override
			protected JSONObject parse(JSONObject result) {
				return result;
			}
			
			@Override
			protected void onSuccess(JSONObject result) {
				callback.submitDataNotify(0, result.toString());
			}
			
			@Override
			protected void onFailure(JSONObject result) {
				callback.submitDataNotify(-1, result.toString());
			}
			
			@Override
			protected void onError(String result) {
				callback.submitDataNotify(-1, result);
			}
			
			@Override
			protected void onFinish() {
				
			}
		});
	}
	
	/**
	 * Same mapping as submitData, reported through createRoleNotify.
	 */
	protected void createRole(final Context context, final JSONObject obj) {
		if (context == null) {
			return;
		}
		SdkApiClient.API.createRole(context, obj, new ApiCallback<JSONObject>() {
			
			@Override
			protected JSONObject parse(JSONObject result) {
				return result;
			}
			
			@Override
			protected void onSuccess(JSONObject result) {
				callback.createRoleNotify(0, result.toString());
			}
			
			@Override
			protected void onFailure(JSONObject result) {
				callback.createRoleNotify(-1, result.toString());
			}
			
			@Override
			protected void onError(String result) {
				callback.createRoleNotify(-1, result);
			}
			
			@Override
			protected void onFinish() {
				
			}
		});
	}
	
	/**
	 * The rename outcome is only written to the log; the callback is not told.
	 */
	protected void roleRename(final Context context, final JSONObject obj) {
		if (context == null) {
			return;
		}
		SdkApiClient.API.updateRole(context, obj, new ApiCallback<JSONObject>() {
			
			@Override
			protected JSONObject parse(JSONObject result) {
				return result;
			}
			
			@Override
			protected void onSuccess(JSONObject result) {
				Log.d("sample_sdk", "角色改名请求结果=" + result.toString());
			}
			
			@Override
			protected void onFailure(JSONObject result) {
				Log.d("sample_sdk", "角色改名请求结果=" + result.toString());
			}
			
			@Override
			protected void onError(String result) {
				Log.d("sample_sdk", "角色改名请求结果=" + result);
			}
			
			@Override
			protected void onFinish() {
				
			}
		});
	}

	/**
	 * Screen 34's result comes back in onActivityResult as an exit type for notifyExitGame.
	 */
	protected void exitGame(Activity activity) {
		startUiActivity(activity, 34, null);
	}

	/**
	 * Each branch needs non-null data and a result code matching the request code. Request 31 also
	 * accepts 311 and 312, which hand off to the third-party login hooks. Request 30 switches
	 * account only when its extra equals 30. Request 34 defaults its exit type to 1.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SdkLogger.log("返回游戏*****requestCode=" + requestCode + "resultCode=" + resultCode + "data=" + data);
		if (requestCode == 31
				&& resultCode == 31 && data != null) {
			loginShowing=false;
			Users user = data.getParcelableExtra("ACTIVITY_SEND_DATA");
			onLoginSuccess(0, user);
		} else if (requestCode == 31
				&& resultCode == 311 && data != null) {
			loginShowing=false;
			qqLogin();
		} else if (requestCode == 31
				&& resultCode == 312 && data != null) {
			loginShowing=false;
			wechatLogin();
		} else if (requestCode == 32 && resultCode == 32
				&& data != null) {
			// A missing code defaults to -1, which counts as failure, so onPayResult skips the
			// verification check.
			int code = data.getIntExtra("ACTIVITY_SEND_CODE", -1);
			String msg = data.getStringExtra("ACTIVITY_SEND_DATA");
			onPayResult(code, msg);
		} else if (requestCode == 30
				&& resultCode == 30 && data != null
				&& data.getIntExtra("ACTIVITY_SEND_DATA", 0) == 30) {
			switchAccount();
		} else if (requestCode == 34
				&& resultCode == 34 && data != null) {
			int type = data.getIntExtra("ACTIVITY_SEND_DATA", 1);
			notifyExitGame(type);
		}
	}

	protected void notifyExitGame(int type) {
		if(callback!=null){
			callback.exitGame(type);
		}
	}

	/**
	 * Hook for result code 311; here it only logs.
	 */
	protected void qqLogin() {
		SdkLogger.log("调用了qq登录----ysdk----");
	}

	/**
	 * Hook for result code 312; here it only logs.
	 */
	protected void wechatLogin() {
		SdkLogger.log("调用了微信登录----ysdk----");
	}

	protected void onRestart(Activity activity) {

	}

	protected void onCreate(Activity activity) {

	}

	/**
	 * Broadcasts status 1 to the socket service and clears loginShowing so login can open again. A
	 * menu hidden in onPause is shown again with fresh counts.
	 */
	protected void onResume(Activity activity) {
		SdkLogger.log("********onResume*********");
		sendActivityStatus(activity, 1);
		loginShowing=false;
		if (mMenuView != null) {
			mMenuView.show();
			refreshBadge();
		}
		// pendingOrderCheck is static and consumed here once. The JSON starts with payAmount and
		// order_id, and a successful reply replaces total_fee with the server value divided by
		// 100.
		if (pendingOrderCheck) {
			pendingOrderCheck = false;
			final String outTradeNo = SdkPrefsStore.getInstance().getPayOrderId(this.activity.getApplicationContext());
			if (!isOrdering&&!TextUtils.isEmpty(outTradeNo)) {
				isOrdering=true;
				final JSONObject json = new JSONObject();
				try {
					json.put("total_fee", payAmount);
					json.put("order_id", outTradeNo);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				SdkApiClient.API.getPayOrderState(activity.getApplicationContext(), outTradeNo,
						new ApiCallback<JSONObject>() {

							@Override
							protected JSONObject parse(JSONObject result) {
								return result;
							}

							@Override
							protected void onSuccess(JSONObject result) {
								// With no callback or no activity the reply is dropped, and the
								// stored order id stays for a later check.
								if (callback != null && GameUiController.this.activity != null) {
									SdkPrefsStore.getInstance().savePayOrderId(GameUiController.this.activity.getApplicationContext(), "");
									JSONObject data;
									try {
										data = result.getJSONObject("data");
										String status = data.getString("status");// 支付完成
										json.put("total_fee", data.optInt("total_fee") / 100);
										if (status.equals("1")) {
											onPayResult(0, json.toString());
										} else {
											onPayResult(-1, json.toString());
										}
									} catch (JSONException e) {
										e.printStackTrace();
										// A reply without data or status is still reported to the
										// game, as a failure.
										onPayResult(-1, json.toString());
									}
								}
							}

							@Override
							protected void onFailure(JSONObject result) {
								// Failure and error report -1 but keep the stored order id.
								onPayResult(-1, json.toString());
							}

							@Override
							protected void onError(String result) {
								onPayResult(-1, json.toString());
							}

							@Override
							protected void onFinish() {
								isOrdering=false;
							}
						});
			}
		}

	}

	/**
	 * Broadcasts status 2 and hides the menu, which is not destroyed, so onResume can show it
	 * again.
	 */
	protected void onPause(Activity activity) {
		SdkLogger.log("*******onPause**********");
		sendActivityStatus(activity, 2);
		if (mMenuView != null) {
			mMenuView.hide();
		}
	}
	
	/**
	 * Sends an implicit broadcast with the service's action string, carrying 1 for resumed or 2
	 * for paused.
	 */
	private void sendActivityStatus(final Activity activity,int status){
		Intent intent = new Intent();
        intent.putExtra("KEY_ACTIVITY_STATUS", status);
        intent.setAction("com.melrolor.sdk.api.network.socket.WebSocketService"); // 设置广播接收此intent
        activity.sendBroadcast(intent);
	}

	protected void onStop(Activity activity) {

	}

	/**
	 * Destroying the menu resets mMenuShown, so the next login can create it again.
	 */
	protected void onDestroy(Activity activity) {
		destroyFloatMenu();
		unbindSocketService(activity);
	}
	
	/**
	 * 记录权限授权结果
	 */
	protected void setResultPermissions(Context context,String[] permissions) {
		// The HashSet drops duplicate permission names. A null array skips saving, but screen 38
		// still opens.
		if(permissions!=null)
			SdkPrefsStore.getInstance().saveResultPermissions(context, new HashSet<>(Arrays.asList(permissions)));
		onPermissionsGranted();
	}

	protected void onPermissionsGranted() {
		startUiActivity(activity, 38, null);
	}

	protected void showRealNameVerify() {
		if (activity != null) {
			startUiActivity(activity, 39, null);
		}
	}

	/**
	 * Does nothing once forceUpdate is set or without an activity. Every screen is the same
	 * activity class, selected by SHOW_TAG_FRAGMENT equal to the request code. The data string may
	 * be null, and CLEAR_TOP brings an existing instance forward rather than stacking another.
	 */
	private void startUiActivity(Activity activity, int requestCode, String data) {
		if (forceUpdate || activity == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClassName(activity.getPackageName(),"com.melrolor.sdk.ui.GZYXActivity");
		intent.putExtra("SHOW_TAG_FRAGMENT", requestCode);
		intent.putExtra("ACTIVITY_SEND_DATA", data);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, requestCode);
	}

	protected void openAccountCenter() {
		if (activity != null) {
			startUiActivity(activity, 37, null);
		}
	}

	/**
	 * mMenuShown is set before the activity and preference checks, so after an early return later
	 * calls stay blocked until destroyFloatMenu resets it.
	 */
	private void showFloatMenu() {
		if(mMenuShown){
			SdkLogger.log("已显示悬浮球------");
			return;
		}
		mMenuShown=true;
		if (ResourceUtils.isActivityInvalid(activity)) {
			SdkLogger.warn("showFloatMenuView mMenuView != null");
			return;
		}
		if (!SdkPrefsStore.getInstance().isFloatViewShown(activity.getApplicationContext())) {
			SdkLogger.log("不显示悬浮球------");
			return;
		}
		try {
			SdkLogger.log("创建悬浮球------");
			mMenuView = new FloatMenuView(activity, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Rapid taps are filtered. Without a default logged-in user the tap switches
					// account, otherwise it opens screen 30, whose result can also lead to
					// switchAccount.
					if (!ResourceUtils.isFastClick()) {
						if (SdkPrefsStore.getInstance().getDefaultUserLogin(activity.getApplicationContext()) == null) {
							switchAccount();
						} else {
							startUiActivity(activity, 30, null);
						}
					}
				}
			});
			mMenuView.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 刷新消息数量
	 */
	private void refreshBadge(){
		// The badge shows the sum of both static counters, so 2 messages and 3 kefu give 5. The
		// log line prints only the message count.
		if(activity!=null&&mMenuView!=null){
			mMenuView.setBadgeText(FloatMenuView.unreadMessage+FloatMenuView.unreadKefu);
		}
		SdkLogger.log("设置球角标---"+FloatMenuView.unreadMessage);
	}

	/**
	 * 销毁浮动按钮
	 */
	protected void destroyFloatMenu() {
		// Reset even when no menu exists, so a blocked showFloatMenu can run again.
		mMenuShown=false;
		if (mMenuView != null) {
			mMenuView.hide();
			mMenuView.destroy();
			mMenuView = null;
		}
	}

	/**
	 * The result is delayed 5000 ms in parse before onSuccess sees it. force_update and
	 * download_url are both required, and any successful reply opens screen 33 with the full JSON.
	 */
	protected void checkUpdate() {
		if (activity == null) {
			return;
		}
		SdkApiClient.API.checkLatestVersion(activity.getApplicationContext(), new ApiCallback<JSONObject>() {
			
			@Override
			protected JSONObject parse(JSONObject result) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return result;
			}
			
			@Override
			protected void onSuccess(JSONObject result) {
				if (activity == null) {
					return;
				}
				try {
					int flag = result.getInt("force_update");
					String url = result.getString("download_url");
					startUiActivity(activity, 33, result.toString());
					// Screen 33 has already opened by this point. Setting forceUpdate afterwards
					// makes startUiActivity refuse every later screen.
					if(flag==1&&!TextUtils.isEmpty(url)){
						forceUpdate=true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			protected void onFailure(JSONObject result) {
				
			}
			
			@Override
			protected void onError(String result) {
				
			}
			
			@Override
			protected void onFinish() {
				
			}
		});
	}

}
