/*
 * Shows a WeChat QR code for scan login and turns a successful scan into an account login.
 * initViews hides the QR area and calls requestQrcode, which fetches a jsapi ticket and starts a
 * diff-device auth with this fragment as the OAuthListener; the code image then arrives in
 * onAuthGotQrcode. When auth finishes OK, the auth code is exchanged for user info, which is
 * copied into a UserLogin with source WX and sent to authLogin with a LoginCallback. An auth
 * error, a user-info failure or a parse error each call requestQrcode again for a fresh code, and
 * leaving the view stops the auth.
 */
package com.melrolor.sdk.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.ui.fragment.BaseFragment;
import com.melrolor.sdk.api.ui.fragment.LoginCallback;
import com.melrolor.sdk.api.util.SdkLogger;
import com.melrolor.sdk.social.SdkListener;
import com.melrolor.sdk.social.SocialManager;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WxQrcodeFragment extends BaseFragment implements OAuthListener {

	private View qrcodeContainer;
	private ImageView qrcodeImage;
	private TextView qrcodeText;

	public static WxQrcodeFragment newInstance() {
		return new WxQrcodeFragment();
	}

	@Override
	protected View createView() {
		View view = inflateLayout("gz_fragment_wx_qrcode");
		qrcodeContainer = view.findViewById(getViewId("gz_wx_qrcode_cv"));
		qrcodeImage = view.findViewById(getViewId("gz_wx_qrcode_iv"));
		qrcodeText = view.findViewById(getViewId("gz_wx_qrcode_tv"));
		return view;
	}

	@Override
	protected void initViews() {
		setTitle(getStringId("gz_fragment_wxqrcode_title"));
		qrcodeContainer.setVisibility(View.GONE);
		qrcodeText.setVisibility(View.GONE);
		requestQrcode();
	}

	private void requestQrcode() {
		// Without an attached activity nothing is requested and no loading is shown; otherwise
		// loading stays up until a code arrives or the ticket fetch fails.
		if (getActivity() != null) {
			callback.showLoading();
			SocialManager.getInstance().fetchWxJsapiTicket(getActivity().getApplicationContext(), new ApiListener() {
				@Override
				public void onSuccess(int code, String msg) {
					// The success msg is used as the ticket for the diff-device auth.
					SocialManager.getInstance().authWxDiff(msg, WxQrcodeFragment.this);
				}

				@Override
				public void onFailure(int code, String msg) {
					callback.hideLoading();
					callback.showToast(msg);
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		// Stops the auth started by requestQrcode before the views it updates are torn down.
		SocialManager.getInstance().stopWxAuth();
		super.onDestroyView();
	}

	@Override
	public void onAuthGotQrcode(String path, byte[] data) {
		SdkLogger.log("onAuthGotQrcode--");
		callback.hideLoading();
		// data holds the image bytes from the auth SDK; the container and hint hidden in initViews
		// become visible only once the bitmap is set.
		Bitmap buffer =  BitmapFactory.decodeByteArray(data, 0, data.length);
		qrcodeImage.setImageBitmap(buffer);
		qrcodeContainer.setVisibility(View.VISIBLE);
		qrcodeText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onQrcodeScanned() {
		SdkLogger.log("onQrcodeScanned--");
	}

	@Override
	public void onAuthFinish(OAuthErrCode errCode, String authCode) {
		SdkLogger.log("onAuthFinish--" + authCode + "|");
		// Any code other than OK, such as a timeout or cancel, goes straight to a new QR request.
		if (errCode == OAuthErrCode.WechatAuth_Err_OK) {
			if (callback != null) {
				callback.showLoading();
				SocialManager.getInstance().loadWxUserInfo(authCode, new SdkListener() {
					@Override
					public void onResult() {
					}

					@Override
					public void onSuccess(String result) {
						SdkLogger.log("微信扫码登录成功" + result);
						try {
							// Every field read below is required; a missing one throws, which
							// hides loading and requests a fresh code. A null result or a detached
							// activity only logs, leaving loading shown.
							if (result != null && getActivity() != null) {
								JSONObject jsonObject = new JSONObject(result);
								UserLogin userlogin =new UserLogin();
								userlogin.setOpenid(jsonObject.getString("openid"));
								userlogin.setUnionid(jsonObject.getString("unionid"));
								userlogin.setNickname(jsonObject.getString("nickname"));
								userlogin.setSex( jsonObject.getString("sex"));
								userlogin.setCountry(jsonObject.getString("country"));
								userlogin.setProvince(jsonObject.getString("province"));
								userlogin.setHeadimgurl(jsonObject.getString("headimgurl"));
								userlogin.setAccessToken(jsonObject.getString("access_token"));
								userlogin.setSource("WX");
								SdkApiClient.API.authLogin(getActivity().getApplicationContext(), userlogin, new LoginCallback(
										callback, userlogin));
							} else {
								SdkLogger.log("kong-----"+getActivity());
							}
						} catch (JSONException e) {
							e.printStackTrace();
							callback.hideLoading();
							requestQrcode();
						}
					}

					@Override
					public void onFailure(String error) {
						callback.hideLoading();
						SdkLogger.log("微信扫码登录失败" + error);
						if (!TextUtils.isEmpty(error)) {
							callback.showToast(error);
						}
						// A new QR code is requested after every failure, whether or not an error
						// text was shown.
						requestQrcode();
					}
				});
			}
		} else {
			requestQrcode();
		}
	}
}
