/*
 * Singleton hub that connects a host app to WeChat and QQ login, sharing and WeChat payment, and
 * forwards registration, login, level, role and payment events to whichever ad-attribution SDKs
 * were switched on at startup. App ids and the WeChat secret are loaded lazily from stored init
 * data, and each platform API object is created on first use and then reused. QQ calls report
 * through per-call IUiListener objects, and onActivityResult routes the login result back to them.
 * WeChat calls store one SdkListener in callback, and the app passes WeChat's returned intent to
 * handleWxIntent so onResp can finish the pending call. WeChat user info and the JS-API ticket
 * come from chained HTTP requests through SdkApiClient, with the ticket cached in memory for its
 * lifetime. The ad part needs initAdSdk or initAdSdks to run first, because the enabled flags they
 * set gate every later report.
 */
package com.melrolor.sdk.social;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.playmad.ads.gtch.google.com.playmadsdk.PlayMad;

import com.gism.sdk.GismConfig;
import com.gism.sdk.GismEventBuilder;
import com.gism.sdk.GismSDK;
import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.ApiListener;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.util.ResourceUtils;
import com.melrolor.sdk.api.util.SdkLogger;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfig;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.AppLogNewUtils;
import com.ss.android.common.lib.EventUtils;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in this one instance. WeChat operations share the single callback field, so
 * starting a new login, share or payment replaces the listener of any call still waiting for
 * onResp.
 */
public class SocialManager implements IWXAPIEventHandler, IUiListener {
   /**
    * Created by the first getInstance call and never cleared.
    */
   private static SocialManager instance = null;
   /**
    * QQ API object, created once by initQqSdk when qqAppId is known. It stays null if the id is
    * missing or creation throws.
    */
   private Tencent tencent;
   /**
    * Listener of the latest loginQq call; onActivityResult hands the QQ login activity result to
    * it.
    */
   private IUiListener qqLoginListener;
   /**
    * WeChat API object, created and registered once by initWxSdk; null until wxAppId has been
    * loaded.
    */
   private IWXAPI wxApi;
   /**
    * Filled by loadAppSettings from the app_setting object of the stored init data. wxAppSecret is
    * sent as the secret query parameter by buildAccessTokenUrl and buildClientTokenUrl.
    */
   private String wxAppId;
   private String wxAppSecret;
   private String qqAppId;
   /**
    * Listener of the pending WeChat login, share or payment. onResp reports to it and then clears
    * it, except after a successful login, where loadWxUserInfo receives it and finishes the call.
    */
   private SdkListener callback;
   /**
    * Cached JS-API ticket, reused by fetchWxJsapiTicket while ticketTime plus ticketExpiresIn has
    * not passed.
    */
   private String jsapiTicket;
   /**
    * Ticket lifetime in seconds as sent by the server, or 7200 when the response has no
    * expires_in.
    */
   private int ticketExpiresIn;
   /**
    * Wall-clock milliseconds at which the current ticket was stored.
    */
   private long ticketTime;
   /**
    * Set by initAdSdks when the stored ad setting names toutiao and its id parses. It gates every
    * TeaAgent, EventUtils and AppLogNewUtils call.
    */
   private boolean toutiaoEnabled;
   /**
    * Set by initAdSdks for the kuaishou setting; gates every TurboAgent call.
    */
   private boolean kuaishouEnabled;
   /**
    * Set only by initAdSdk from the packaged channel config; gates every GismSDK call.
    */
   private boolean ucEnabled;
   /**
    * Set by initAdSdks for the adword setting; gates the PlayMad signup and signin events.
    */
   private boolean googleAdsEnabled;

   /**
    * Private so that getInstance is the only way to obtain the manager.
    */
   private SocialManager() {
   }

   /**
    * Synchronized so two threads making the first call cannot create two instances. The other
    * members are not synchronized.
    */
   public static synchronized SocialManager getInstance() {
      if (instance == null) {
         instance = new SocialManager();
      }

      return instance;
   }

   /**
    * Does anything only while the QQ or the WeChat id is empty, so after one full load it is a
    * no-op. If the stored data is null or lacks app_setting, the fields keep their old values. The
    * keys are read in order, so a JSONException keeps the values read before it: a missing
    * wx_appid leaves qqAppId set and wxAppId unchanged.
    */
   private void loadAppSettings(Context context) {
      if (TextUtils.isEmpty(this.qqAppId) || TextUtils.isEmpty(this.wxAppId)) {
         JSONObject json = SdkPrefsStore.getInstance().getDynamicInitData(context);
         if (json != null && !json.isNull("app_setting")) {
            try {
               this.qqAppId = json.getJSONObject("app_setting").getString("qq_appid");
               this.wxAppId = json.getJSONObject("app_setting").getString("wx_appid");
               this.wxAppSecret = json.getJSONObject("app_setting").getString("wx_appsecret");
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }

   }

   /**
    * Each call may reload the settings, but wxApi is built and registered only once. While wxAppId
    * is null the API stays null, and callers report an init failure. The id is logged on every
    * call.
    */
   private void initWxSdk(Context context) {
      this.loadAppSettings(context);
      if (this.wxApi == null && this.wxAppId != null) {
         this.wxApi = WXAPIFactory.createWXAPI(context, this.wxAppId);
         this.wxApi.registerApp(this.wxAppId);
      }

      SdkLogger.log("初始化微信SDK=" + this.wxAppId);
   }

   /**
    * Unlike initWxSdk, skips the settings load and the log once wxApi exists.
    */
   private IWXAPI getWxApi(Context context) {
      if (this.wxApi == null) {
         this.initWxSdk(context);
      }

      return this.wxApi;
   }

   /**
    * Same pattern as initWxSdk for QQ. An exception from createInstance is only printed and leaves
    * tencent null, which loginQq and shareToQq report as an init failure.
    */
   private void initQqSdk(Context context) {
      this.loadAppSettings(context);
      if (this.tencent == null && this.qqAppId != null) {
         try {
            this.tencent = Tencent.createInstance(this.qqAppId, context);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      SdkLogger.log("初始化QQSDK=" + this.qqAppId);
   }

   /**
    * Forwards only when QQ is initialised and the request code is 11101, using the listener saved
    * by the latest loginQq; any other result is ignored here. This is how a QQ login result
    * reaches that listener, so the host activity passes its own onActivityResult arguments
    * through.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (this.tencent != null && requestCode == 11101) {
         Tencent.onActivityResultData(requestCode, resultCode, data, this.qqLoginListener);
      }

   }

   /**
    * Walks every installed package and stops at the first of four QQ client package names. It
    * returns false when the list is null or nothing matches.
    */
   public boolean isQqInstalled(Context context) {
      boolean ret = false;
      List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
      if (pinfo != null) {
         for(int i = 0; i < pinfo.size(); ++i) {
            String pn = pinfo.get(i).packageName;
            if (pn.equals("com.tencent.mobileqq") || pn.equals("com.tencent.tim") || pn.equals("com.tencent.mobileqqi") || pn.equals("com.tencent.minihd.qq")) {
               ret = true;
               break;
            }
         }
      }

      return ret;
   }

   /**
    * Logs out any valid session first, so each call starts a fresh login. On ret 0, the openid,
    * token and expiry are stored on the Tencent object, and fetchQqUserInfo reads them back
    * through getQQToken and reports the final result. For any JSON response, listener.onResult
    * fires before the ret check. A non-JSON reply, a parse error or onError gives a generic
    * failure, and cancel gives onFailure(null). listener is used without a null check.
    */
   public void loginQq(final Activity activity, final SdkListener listener) {
      this.initQqSdk(activity.getApplicationContext());
      if (this.tencent == null) {
         listener.onFailure("QQ的SDK初始化失败");
      } else {
         if (this.tencent.isSessionValid()) {
            this.tencent.logout(activity.getApplicationContext());
         }

         IUiListener loginListener = new IUiListener() {
            public void onComplete(Object response) {
               if (response instanceof JSONObject) {
                  try {
                     listener.onResult();
                     JSONObject values = (JSONObject)response;
                     if (values.getInt("ret") == 0) {
                        String openId = values.getString("openid");
                        String token = values.getString("access_token");
                        String expires = values.getString("expires_in");
                        SocialManager.this.tencent.setOpenId(openId);
                        SocialManager.this.tencent.setAccessToken(token, expires);
                        SocialManager.this.fetchQqUserInfo(activity.getApplicationContext(), listener);
                     } else if (!values.isNull("msg")) {
                        listener.onFailure(values.getString("msg"));
                     } else {
                        listener.onFailure("未知异常，请重试");
                     }

                     // The return skips the generic failure below, which is reached only for a
                     // non-JSON response or when parsing threw.
                     return;
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
               }

               listener.onFailure("未知异常，请重试");
            }

            public void onError(UiError uiError) {
               listener.onFailure("未知异常，请重试");
            }

            public void onCancel() {
               listener.onFailure(null);
            }
         };
         // Saved so onActivityResult can pass the login result to this same listener.
         this.qqLoginListener = loginListener;
         this.tencent.login(activity, "all", loginListener, true);
      }

   }

   /**
    * Requests the profile with the token stored by loginQq. On ret 0, openid and access_token are
    * added into the profile JSON before it is passed on as a string, so the caller gets identity
    * and profile in one object. A non-zero ret gives the server msg or a fixed message, onError
    * gives the SDK's errorMessage, and cancel gives null.
    */
   private void fetchQqUserInfo(Context context, final SdkListener listener) {
      final QQToken qqToken = this.tencent.getQQToken();
      UserInfo userInfo = new UserInfo(context, qqToken);
      userInfo.getUserInfo(new IUiListener() {
         public void onComplete(Object response) {
                     if (response instanceof JSONObject) {
                        try {
                           JSONObject values = (JSONObject)response;
                           if (values.getInt("ret") == 0) {
                              values.put("openid", qqToken.getOpenId());
                              values.put("access_token", qqToken.getAccessToken());
                              listener.onSuccess(values.toString());
                           } else if (!values.isNull("msg")) {
                              listener.onFailure(values.getString("msg"));
                           } else {
                              listener.onFailure("获取用户信息失败，请重试");
                           }

                           return;
                        } catch (JSONException e) {
                           e.printStackTrace();
                        }
                     }

                     listener.onFailure("获取用户信息失败，请重试");
                  }

                  public void onError(UiError uiError) {
                     listener.onFailure(uiError.errorMessage);
                  }

                  public void onCancel() {
                     listener.onFailure(null);
                  }
      });
   }

   /**
    * Sends a link share with title, summary, image and target URL. listener may be null because
    * every callback checks it. ret 0 gives onSuccess and a non-zero ret with msg gives that msg. A
    * non-JSON reply or parse error gives a generic failure, onError passes the SDK message, and
    * cancel gives onFailure(null).
    */
   public void shareToQq(Activity activity, String title, String summary, String imageUrl, String targetUrl, final SdkListener listener) {
      this.initQqSdk(activity.getApplicationContext());
      if (this.tencent == null) {
         if (listener != null) {
            listener.onFailure("QQ的SDK初始化失败");
         }

      } else {
         Bundle params = new Bundle();
         params.putInt("req_type", 1);
         params.putString("title", title);
         params.putString("summary", summary);
         params.putString("imageUrl", imageUrl);
         params.putString("targetUrl", targetUrl);
         this.tencent.shareToQQ(activity, params, new IUiListener() {
            public void onComplete(Object values) {
                       if (listener != null) {
                          if (values instanceof JSONObject) {
                             try {
                                JSONObject json = (JSONObject)values;
                                if (json.getInt("ret") == 0) {
                                   listener.onSuccess("分享成功");
                                } else if (!json.isNull("msg")) {
                                   listener.onFailure(json.getString("msg"));
                                }

                                return;
                             } catch (JSONException e) {
                                e.printStackTrace();
                             }
                          }

                          listener.onFailure("未知异常,请重试");
                       }

                    }

                    public void onError(UiError uiError) {
                       if (listener != null) {
                          listener.onFailure(uiError.errorMessage);
                       }

                    }

                    public void onCancel() {
                       if (listener != null) {
                          listener.onFailure(null);
                       }

                    }
         });
      }
   }

   /**
    * Lazily creates the WeChat API and lets it read the intent, with this object as handler so a
    * result reaches onResp. Returns false when WeChat cannot be initialised.
    */
   public boolean handleWxIntent(Context context, Intent intent) {
      IWXAPI wxApi = this.getWxApi(context);
      return wxApi == null ? false : wxApi.handleIntent(intent, this);
   }

   /**
    * Runs initWxSdk each time, which only builds the API once, and returns false when it is still
    * null.
    */
   public boolean isWxInstalled(Context context) {
      this.initWxSdk(context);
      return this.wxApi == null ? false : this.wxApi.isWXAppInstalled();
   }

   /**
    * Stores listener before init so onResp can report the authorization result. A successful reply
    * continues in onResp and then loadWxUserInfo. Only a refused sendReq is reported here, and the
    * stored callback stays set in that case.
    */
   public void loginWx(Context context, SdkListener listener) {
      this.callback = listener;
      this.initWxSdk(context);
      if (this.wxApi == null) {
         listener.onFailure("微信初始化失败，请选择其他方式");
      } else {
         SendAuth.Req req = new SendAuth.Req();
         req.openId = this.wxAppId;
         req.scope = "snsapi_userinfo";
         req.state = "wechat_sdk_demo_test";
         boolean sendOK = this.wxApi.sendReq(req);
         if (!sendOK && listener != null) {
            listener.onFailure("调用微信失败，请检查微信是否正常");
         }

      }
   }

   /**
    * Starts DiffDevOAuth authorization for the stored app id. The nonce is "str" plus an integer
    * in 1000..10999: a random value of 0.25 gives 2500 + 1000, i.e. "str3500". The sign string
    * lists appid, noncestr, sdk_ticket and timestamp in alphabetical key order before
    * ResourceUtils.sign. wxAppId is read as it stands with no settings load, so an earlier init
    * call must have loaded it.
    */
   public void authWxDiff(String sdkTicket, OAuthListener authListener) {
      String nonceStr = "str" + String.valueOf((int)(Math.random() * 10000.0D) + 1000);
      String timestamp = ResourceUtils.getTimestamp();
      String signStr = "appid=" + this.wxAppId + "&noncestr=" + nonceStr + "&sdk_ticket=" + sdkTicket + "&timestamp=" + timestamp;
      String signature = ResourceUtils.sign(signStr);
      DiffDevOAuthFactory.getDiffDevOAuth().auth(this.wxAppId, "snsapi_userinfo", nonceStr, timestamp, signature, authListener);
   }

   /**
    * Stops a running DiffDevOAuth authorization and removes all its listeners, so the listener
    * given to authWxDiff gets no further callbacks.
    */
   public void stopWxAuth() {
      DiffDevOAuthFactory.getDiffDevOAuth().stopAuth();
      DiffDevOAuthFactory.getDiffDevOAuth().removeAllListeners();
   }

   /**
    * Returns the JS-API ticket and reuses the cached one while it is valid. Otherwise it chains
    * two GETs: an app access token with client_credential, then the ticket for that token. Every
    * outcome reaches listener with code 0. The new ticket, its lifetime and the time it arrived
    * are cached for later calls.
    */
   public void fetchWxJsapiTicket(Context ctx, final ApiListener listener) {
      this.initWxSdk(ctx);
      if (this.wxApi == null) {
         listener.onFailure(0, "微信初始化失败，请选择其他方式");
      } else {
         // With the default lifetime of 7200 s, the ticket is reused for 7,200,000 ms after
         // ticketTime. ticketExpiresIn * 1000 is computed in int before widening, so it is exact
         // only for lifetimes up to 2,147,483 s.
         long now = System.currentTimeMillis();
         // Reuse the cached ticket until it expires
         if (!ResourceUtils.isEmpty(this.jsapiTicket) && now < this.ticketTime + this.ticketExpiresIn * 1000) {
            SdkLogger.log("wx_sdk_ticket没有过期");
            listener.onSuccess(0, this.jsapiTicket);
         } else {
            SdkLogger.log("wx_sdk_ticket过期" + now + "|" + this.ticketTime + "|" + this.ticketExpiresIn);
            // First step: the app-level access token, requested with the app id and secret.
            SdkApiClient.API.getUrl(this.buildClientTokenUrl(), new ApiCallback() {
               protected Object parse(JSONObject json) {
                  return parseJson(json);
               }

               protected void onSuccess(Object result) {
                  handleJson((JSONObject)result);
               }

               // Reads the raw body here and hands it to ApiCallback.handleResult as a JSONObject.
               // An empty body, an IO error and unparsable JSON all end in the same handleFailure
               // message.
               protected void onResponse(Response response) {
                  try {
                     String body = response.body().string();
                     if (SdkLogger.debug) {
                        SdkLogger.log(response.request().url().encodedPath() + "请求结果");
                     }

                     if (!TextUtils.isEmpty(body)) {
                        try {
                           handleResult(new JSONObject(body));
                           return;
                        } catch (JSONException e) {
                           e.printStackTrace();
                        }
                     }
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  handleFailure("服务器返回数据异常，请重试");
               }

               protected JSONObject parseJson(JSONObject json) {
                  return null;
               }

               // An absent or null access_token ends the chain with a failure. Otherwise the token
               // goes into buildTicketUrl and the second request is chained from inside this
               // callback.
               protected void handleJson(JSONObject json) {
                  if (json.isNull("access_token")) {
                     listener.onFailure(0, "微信access_token获取失败");
                  } else {
                     try {
                        String ticketUrl = SocialManager.this.buildTicketUrl(json.getString("access_token"));
                        // Second step. This callback repeats the body handling of the first one,
                        // and its own handleJson stores the ticket.
                        SdkApiClient.API.getUrl(ticketUrl, new ApiCallback() {
                           protected Object parse(JSONObject json) {
                              return parseJson(json);
                           }

                           protected void onSuccess(Object result) {
                              handleJson((JSONObject)result);
                           }

                           protected void onResponse(Response response) {
                              try {
                                 String body = response.body().string();
                                 if (SdkLogger.debug) {
                                    SdkLogger.log(response.request().url().encodedPath() + "请求结果");
                                 }

                                 if (!TextUtils.isEmpty(body)) {
                                    try {
                                       handleResult(new JSONObject(body));
                                       return;
                                    } catch (JSONException e) {
                                       e.printStackTrace();
                                    }
                                 }
                              } catch (IOException e) {
                                 e.printStackTrace();
                              }

                              handleFailure("服务器返回数据异常，请重试");
                           }

                           protected JSONObject parseJson(JSONObject json) {
                              return null;
                           }

                           protected void handleJson(JSONObject json) {
                              // expires_in is stored first, the ticket next and the time last.
                              // ticketTime is taken when the reply is handled, not when the
                              // request was sent.
                              if (!json.isNull("ticket")) {
                                 try {
                                    if (!json.isNull("expires_in")) {
                                       SocialManager.this.ticketExpiresIn = json.getInt("expires_in");
                                    } else {
                                       // Fallback lifetime used when the server omits expires_in.
                                       SocialManager.this.ticketExpiresIn = 7200;
                                    }

                                    SocialManager.this.jsapiTicket = json.getString("ticket");
                                    SocialManager.this.ticketTime = System.currentTimeMillis();
                                    listener.onSuccess(0, SocialManager.this.jsapiTicket);
                                 } catch (JSONException e) {
                                    e.printStackTrace();
                                    listener.onFailure(0, "微信ticket获取失败");
                                 }
                              } else {
                                 listener.onFailure(0, "微信ticket获取失败");
                              }

                           }

                           protected void onFailure(JSONObject json) {
                           }

                           // Transport errors from either step reach the caller's listener with
                           // code 0 and the error text.
                           protected void onError(String errMsg) {
                              listener.onFailure(0, errMsg);
                           }

                           protected void onFinish() {
                           }
                        });
                     } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(0, "微信access_token获取失败");
                     }
                  }

               }

               protected void onFailure(JSONObject json) {
               }

               protected void onError(String errMsg) {
                  listener.onFailure(0, errMsg);
               }

               protected void onFinish() {
               }
            });
         }
      }

   }

   /**
    * Appends "key=value&" for each entry and then drops the last character. For example, {a=1,
    * b=2} gives "url?a=1&b=2&", which becomes "url?a=1&b=2", and an empty map leaves "url?" as
    * "url". Values are appended as given with no encoding, a null value becomes the text "null",
    * and the HashMap iteration order sets the order of the parameters.
    */
   private static String buildUrl(String url, Map<String, String> params) {
      StringBuffer result = new StringBuffer();
      result.append(url).append("?");
      Iterator<String> keys = params.keySet().iterator();

      while(keys.hasNext()) {
         String key = keys.next();
         result.append(key).append("=").append(params.get(key)).append("&");
      }

      result = new StringBuffer(result.toString().substring(0, result.toString().length() - 1));
      return result.toString();
   }

   /**
    * URL that trades a login code for a user access token; the app id and secret travel as query
    * parameters.
    */
   public String buildAccessTokenUrl(String code) {
      Map<String, String> param = new HashMap<>();
      param.put("appid", this.wxAppId);
      param.put("secret", this.wxAppSecret);
      param.put("code", code);
      param.put("grant_type", "authorization_code");
      return buildUrl("https://api.weixin.qq.com/sns/oauth2/access_token", param);
   }

   /**
    * Returns null for a null input, for a reply that carries errcode, and when openid or
    * access_token is missing. loadWxUserInfo treats null as a failure. lang is fixed at zh-CN.
    */
   public String buildUserInfoUrl(JSONObject json) {
      String url = null;
      if (json != null) {
         try {
            if (json.isNull("errcode")) {
               Map<String, String> param = new HashMap<>();
               param.put("openid", json.getString("openid"));
               param.put("access_token", json.getString("access_token"));
               param.put("lang", "zh-CN");
               url = buildUrl("https://api.weixin.qq.com/sns/userinfo", param);
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      return url;
   }

   /**
    * URL for an app-level token with grant_type client_credential, the first step of
    * fetchWxJsapiTicket.
    */
   public String buildClientTokenUrl() {
      Map<String, String> param = new HashMap<>();
      param.put("appid", this.wxAppId);
      param.put("secret", this.wxAppSecret);
      param.put("grant_type", "client_credential");
      return buildUrl("https://api.weixin.qq.com/cgi-bin/token", param);
   }

   /**
    * URL for the ticket of the given token with type 2, the second step of fetchWxJsapiTicket.
    */
   public String buildTicketUrl(String accessToken) {
      Map<String, String> param = new HashMap<>();
      param.put("type", "2");
      param.put("access_token", accessToken);
      return buildUrl("https://api.weixin.qq.com/cgi-bin/ticket/getticket", param);
   }

   /**
    * Shares a web page into a WeChat chat (WXSceneSession), with thumb passed as given. The
    * outcome arrives in onResp through the stored callback, and only a refused send is reported
    * here. listener may be null.
    */
   public void shareWebpage(Context context, String webUrl, String title, String desc, byte[] thumb, SdkListener listener) {
      this.callback = listener;
      this.initWxSdk(context);
      if (this.wxApi == null) {
         if (listener != null) {
            listener.onFailure("微信初始化失败，请检查微信是否正常");
         }

      } else {
         WXWebpageObject webpage = new WXWebpageObject();
         webpage.webpageUrl = webUrl;
         WXMediaMessage msg = new WXMediaMessage(webpage);
         msg.title = title;
         msg.description = desc;
         msg.thumbData = thumb;
         SendMessageToWX.Req req = new SendMessageToWX.Req();
         // The current millisecond count after "webpage" gives each request its own transaction
         // id.
         req.transaction = "webpage" + System.currentTimeMillis();
         req.message = msg;
         req.scene = SendMessageToWX.Req.WXSceneSession;
         boolean sendOK = this.wxApi.sendReq(req);
         if (!sendOK && listener != null) {
            listener.onFailure("调用微信失败");
         }

      }
   }

   /**
    * Builds a PayReq from an order JSON with the keys appid, partnerid, prepayid, noncestr,
    * timestamp, package and sign. A missing key aborts with a parameter failure before anything is
    * sent. The final payment result arrives later through onResp.
    */
   public void payWx(Context context, JSONObject payMessage, SdkListener listener) {
      // Checked before callback is stored, so a null order leaves any earlier pending listener in
      // place.
      if (payMessage == null) {
         listener.onFailure("支付参数异常");
      } else {
         SdkLogger.log("调用微信支付" + payMessage.toString());
         this.callback = listener;
         this.initWxSdk(context);
         if (this.wxApi == null) {
            listener.onFailure("微信初始化失败，请检查微信是否正常");
         } else {
            try {
               PayReq request = new PayReq();
               request.appId = payMessage.getString("appid");
               request.partnerId = payMessage.getString("partnerid");
               request.prepayId = payMessage.getString("prepayid");
               request.nonceStr = payMessage.getString("noncestr");
               request.timeStamp = payMessage.getString("timestamp");
               request.packageValue = payMessage.getString("package");
               request.sign = payMessage.getString("sign");
               boolean sendOK = this.wxApi.sendReq(request);
               if (!sendOK && listener != null) {
                  listener.onFailure("调用微信失败");
               }

            } catch (JSONException e) {
               e.printStackTrace();
               listener.onFailure("微信支付参数有误");
            }
         }
      }
   }

   /**
    * Requests coming from WeChat get no handling here.
    */
   public void onReq(BaseReq req) {
   }

   /**
    * Does nothing when no call is pending. onResult fires first, then the outcome. For payment,
    * ERR_OK, ERR_COMM and ERR_USER_CANCEL get specific messages. For other types, unsupported,
    * denied and cancel become failures, and ERR_OK means login continuation or success. Every
    * branch clears callback except a successful SendAuth.
    */
   public void onResp(BaseResp baseResp) {
      if (this.callback != null) {
         this.callback.onResult();
         if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
               this.callback.onSuccess("支付成功");
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_COMM) {
               this.callback.onFailure("配置错误");
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
               this.callback.onFailure("已取消支付");
            } else {
               this.callback.onFailure("未知异常");
            }

            // Cleared so a later response with no new call behind it is ignored.
            this.callback = null;
         } else {
            switch(baseResp.errCode) {
            case BaseResp.ErrCode.ERR_UNSUPPORT:
               this.callback.onFailure("不支持的错误");
               this.callback = null;
               break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
               this.callback.onFailure("已拒绝");
               this.callback = null;
               break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
               this.callback.onFailure(null);
               this.callback = null;
               break;
            case BaseResp.ErrCode.ERR_OK:
               // A successful login reply carries the authorization code, which loadWxUserInfo
               // trades for the user's profile.
               if (baseResp instanceof SendAuth.Resp) {
                  switch(baseResp.errCode) {
                  case BaseResp.ErrCode.ERR_AUTH_DENIED:
                     this.callback.onFailure("用户拒绝授权");
                     this.callback = null;
                     break;
                  case BaseResp.ErrCode.ERR_USER_CANCEL:
                     this.callback.onFailure("已取消授权");
                     this.callback = null;
                     break;
                  case BaseResp.ErrCode.ERR_OK:
                     // The field stays set here; loadWxUserInfo reports to the listener passed in,
                     // not to the field.
                     this.loadWxUserInfo(((SendAuth.Resp)baseResp).code, this.callback);
                     break;
                  default:
                     this.callback.onFailure(null);
                     this.callback = null;
                  }
               } else if (baseResp instanceof SendMessageToWX.Resp) {
                  // Share replies carry no payload, so success is reported with a fixed message.
                  this.callback.onSuccess("微信分享成功");
                  this.callback = null;
               } else {
                  this.callback.onSuccess("成功");
                  this.callback = null;
               }
               break;
            default:
               this.callback.onFailure(null);
               this.callback = null;
            }
         }
      }

   }

   /**
    * These IUiListener methods take no action; QQ login and share report through their own
    * listener objects.
    */
   public void onComplete(Object response) {
   }

   public void onError(UiError uiError) {
   }

   public void onCancel() {
   }

   /**
    * Two chained GETs: the code becomes an access token through buildAccessTokenUrl, then the
    * token and openid become a profile through buildUserInfoUrl. The token from the first reply is
    * added to the profile JSON before it is passed on as a string. A first reply with errcode or
    * without openid or access_token gives a null URL and a failure. HTTP errors pass their message
    * through.
    */
   public void loadWxUserInfo(String code, final SdkListener listener) {
      String url = this.buildAccessTokenUrl(code);
      SdkApiClient.API.getUrl(url, new ApiCallback() {
         protected Object parse(JSONObject json) {
            return parseJson(json);
         }

         protected void onSuccess(Object result) {
            handleJson((JSONObject)result);
         }

         // Same body handling as the ticket requests: an empty body, an IO error or bad JSON ends
         // in handleFailure.
         protected void onResponse(Response response) {
            try {
               String body = response.body().string();
               if (!TextUtils.isEmpty(body)) {
                  try {
                     handleResult(new JSONObject(body));
                     return;
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
               }
            } catch (IOException e) {
               e.printStackTrace();
            }

            handleFailure("服务器返回数据异常，请重试");
         }

         protected JSONObject parseJson(JSONObject json) {
            return null;
         }

         protected void handleJson(JSONObject json) {
            // Captured now because the second reply replaces json. optString cannot throw, and a
            // missing token already makes buildUserInfoUrl return null.
            final String accessToken = json.optString("access_token");
            String url = SocialManager.this.buildUserInfoUrl(json);
            if (TextUtils.isEmpty(url)) {
               listener.onFailure("获取微信用户信息失败，请重试");
            } else {
               SdkApiClient.API.getUrl(url, new ApiCallback() {
                  protected Object parse(JSONObject json) {
                     return parseJson(json);
                  }

                  protected void onSuccess(Object result) {
                     handleJson((JSONObject)result);
                  }

                  protected void onResponse(Response response) {
                     try {
                        String body = response.body().string();
                        if (!TextUtils.isEmpty(body)) {
                           try {
                              handleResult(new JSONObject(body));
                              return;
                           } catch (JSONException e) {
                              e.printStackTrace();
                           }
                        }
                     } catch (IOException e) {
                        e.printStackTrace();
                     }

                     handleFailure("服务器返回数据异常，请重试");
                  }

                  protected JSONObject parseJson(JSONObject json) {
                     return null;
                  }

                  protected void handleJson(JSONObject json) {
                     try {
                        // put returns the same object, so the profile is sent with access_token
                        // merged in.
                        listener.onSuccess(json.put("access_token", accessToken).toString());
                     } catch (JSONException e) {
                        listener.onFailure("获取微信用户信息失败，请重试");
                     }
                  }

                  protected void onFailure(JSONObject json) {
                  }

                  protected void onError(String errMsg) {
                     listener.onFailure(errMsg);
                  }

                  protected void onFinish() {
                  }
               });
            }

         }

         protected void onFailure(JSONObject json) {
         }

         protected void onError(String errMsg) {
            listener.onFailure(errMsg);
         }

         protected void onFinish() {
         }
      });
   }

   /**
    * Reads the channel metadata packaged with the app through PackagedConfigReader. ad_sdk_setting
    * is split on '|'. With at least three parts and "uc" first, GismSDK starts with part 1 as app
    * id, part 2 as app name and channel_id_value as channel: "uc|1001|Demo" gives id 1001 and name
    * Demo. Any exception is printed and leaves ucEnabled unchanged.
    */
   public void initAdSdk(Application app) {
      try {
         com.example.mappedbytes.PackagedConfig channelInfo = com.example.mappedbytes.PackagedConfigReader.read(app);
         if (channelInfo != null) {
            Map<String, String> metaData = channelInfo.getValues();
            String channelId = metaData.get("channel_id_value");
            String option = metaData.get("ad_sdk_setting");
            if (!ResourceUtils.isEmpty(option)) {
               // split takes a regular expression, so the bar is escaped to match a literal '|'.
               String[] values = option.split("\\|");
               if (values.length > 2 && values[0].equals("uc")) {
                  GismSDK.init(GismConfig.newBuilder(app).appID(values[1]).appName(values[2]).appChannel(channelId).build());
                  this.ucEnabled = true;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Starts at most one of three SDKs from the stored settings array, chosen by element 0. toutiao
    * and kuaishou need at least three elements (name, id, app name), while adword needs only the
    * name. For example, {"toutiao", "1234", "Demo"} starts TeaAgent with aid 1234. toutiao and
    * kuaishou both take the stored channel_id as channel.
    */
   public void initAdSdks(Context ctx) {
      String[] option = SdkPrefsStore.getInstance().getAdSdkSettings(ctx);
      if (option != null) {
         if (option[0].equals("toutiao") && option.length > 2) {
            try {
               // A non-numeric id throws before TeaAgent.init, so toutiaoEnabled stays unchanged
               // and the catch only prints.
               int aid = Integer.parseInt(option[1]);
               TeaConfig config = TeaConfigBuilder.create(ctx).setAppName(option[2]).setChannel(SdkPrefsStore.getInstance().getString(ctx, "channel_id")).setAid(aid).createTeaConfig();
               TeaAgent.init(config);
               this.toutiaoEnabled = true;
               SdkLogger.log("使用了头条广告统计*************" + option[0] + "=" + option[1] + "=" + option[2]);
            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
         } else if (option[0].equals("kuaishou") && option.length > 2) {
            TurboConfig config = TurboConfig.TurboConfigBuilder.create(ctx).setAppId(option[1]).setAppName(option[2]).setAppChannel(SdkPrefsStore.getInstance().getString(ctx, "channel_id")).setEnableDebug(false).build();
            TurboAgent.init(config);
            this.kuaishouEnabled = true;
            // onAppActive is sent right after init on every call that takes this branch.
            TurboAgent.onAppActive();
            SdkLogger.log("使用了快手广告统计*************" + option[0] + "=" + option[1] + "=" + option[2]);
         } else if (option[0].equals("adword")) {
            PlayMad.getInstance().init(ctx).sendOpenEvent();
            this.googleAdsEnabled = true;
            SdkLogger.log("使用了国内谷歌统计SDK************" + option[0]);
         }
      }

   }

   /**
    * Acts only after initAdSdk has enabled GismSDK.
    */
   public void onAppLaunch() {
      if (this.ucEnabled) {
         GismSDK.onLaunchApp();
         SdkLogger.log("调用了uc----onLaunchApp");
      }

   }

   /**
    * Resume is forwarded only when TeaAgent was started.
    */
   public void onActivityResume(Activity activity) {
      if (this.toutiaoEnabled) {
         TeaAgent.onResume(activity);
         SdkLogger.log("头条sdk调用了onResume***************");
      }

   }

   /**
    * Pause also needs a non-null activity before it reaches TeaAgent.
    */
   public void onActivityPause(Activity activity) {
      if (this.toutiaoEnabled && activity != null) {
         TeaAgent.onPause(activity);
         SdkLogger.log("头条sdk调用了onPause***************");
      }

   }

   /**
    * A successful registration with a non-null activity reports register with role level and role
    * id "-1", which reportRegisterAndLevel treats as the registration-time call, plus the PlayMad
    * signup. Every other call, including a successful one with a null activity, is reported as a
    * login.
    */
   public void onRegister(Activity activity, String userId, String registerType, boolean isSuccess) {
      if (isSuccess && activity != null) {
         SdkLogger.log("注册成功====******************" + registerType);
         this.reportRegisterAndLevel(activity.getApplicationContext(), userId, registerType, true, "-1", "-1");
         this.reportAdRegister(activity);
      } else {
         SdkLogger.log("登录成功====*******************" + registerType);
         this.reportAdLogin();
      }

   }

   /**
    * Delegates with verify fixed at 1.
    */
   public void onPay(Activity activity, String orderId, boolean paySuccess, int payAmount, String payMessage) {
      this.reportPay(activity, 1, orderId, paySuccess, payAmount, payMessage);
   }

   /**
    * Only successful payments are reported, once to each enabled SDK. payMessage must be JSON with
    * order_id, which goes to reportConvertLog with 2 as the event argument when activity is
    * non-null. Each SDK event is sent before payMessage is parsed, so a bad payMessage still
    * records the purchase but skips that conversion log.
    */
   private void reportPay(Activity activity, int verify, String orderId, boolean paySuccess, int payAmount, String payMessage) {
      if (paySuccess) {
         if (this.toutiaoEnabled) {
            try {
               EventUtils.setPurchase(null, null, null, verify, orderId, null, true, payAmount);
               SdkLogger.log("调用了头条支付事件setPurchase******" + orderId + payAmount + payMessage);
               if (activity != null) {
                  SdkApiClient.API.reportConvertLog(activity.getApplicationContext(), "toutiao", 2, (new JSONObject(payMessage)).getString("order_id"));
               }
            } catch (JSONException e) {
               e.printStackTrace();
               SdkLogger.log("上报头条支付事件失败******" + orderId + payAmount + payMessage);
            }
         }

         if (this.kuaishouEnabled) {
            try {
               TurboAgent.onPay(payAmount);
               SdkLogger.log("调用了快手支付事件setPurchase******" + orderId + payAmount + payMessage);
               if (activity != null) {
                  SdkApiClient.API.reportConvertLog(activity.getApplicationContext(), "kuaishou", 2, (new JSONObject(payMessage)).getString("order_id"));
               }
            } catch (JSONException e) {
               e.printStackTrace();
               SdkLogger.log("上报快手支付事件失败******" + orderId + payAmount + payMessage);
            }
         }

         if (this.ucEnabled) {
            GismSDK.onEvent(GismEventBuilder.onPayEvent().isPaySuccess(true).payAmount(payAmount).build());

            try {
               SdkLogger.log("调用了UC广告SDK支付统计");
               if (activity != null) {
                  SdkApiClient.API.reportConvertLog(activity.getApplicationContext(), "uc", 2, (new JSONObject(payMessage)).getString("order_id"));
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }

      }
   }

   /**
    * Only TeaAgent receives role creation, as a create_gamerole event that carries roleId; userId
    * is not sent.
    */
   public void onCreateRole(Context context, String userId, String roleId) {
      if (this.toutiaoEnabled) {
         try {
            JSONObject params = new JSONObject();
            params.put("gamerole_id", roleId);
            AppLogNewUtils.onEventV3("create_gamerole", params);
            SdkLogger.log("头条上报了用户创建角色------");
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Each enabled SDK re-reads the stored settings. If they name that SDK and have a fourth
    * element, that element is the minimum level. Registration is reported when roleLevel reaches
    * it and isUserRegisterReported returns true: minimum "10" and roleLevel "12" report, while
    * "-1" from onRegister does not. A non-numeric level or minimum is printed and skips that SDK's
    * report.
    */
   public void reportRegisterAndLevel(Context ctx, String userId, String registerType, boolean isSuccess, String roleLevel, String roleId) {
      String[] option;
      if (this.toutiaoEnabled) {
         option = SdkPrefsStore.getInstance().getAdSdkSettings(ctx);
         if (option != null) {
            if (option[0].equals("toutiao") && option.length > 3) {
               try {
                  SdkLogger.log("使用了头条注册等级限定统计*************" + option[0] + "=" + option[1] + "=" + option[2] + "=" + option[3]);
                  int registerLevel = Integer.parseInt(option[3]);
                  int curLevel = Integer.parseInt(roleLevel);
                  if (curLevel >= registerLevel && SdkPrefsStore.getInstance().isUserRegisterReported(ctx, userId)) {
                     EventUtils.setRegister(registerType, isSuccess);
                     SdkLogger.log("等级符合调用了头条注册事件setRegister******当前等级=" + curLevel);
                     SdkApiClient.API.reportConvertLog(ctx, "toutiao", 1, null);
                  } else {
                     SdkLogger.log("等级不符合或已上报---头条注册事件******当前等级=" + curLevel);
                  }

                  // A fifth element is a second level target, 0 when absent. The current level is
                  // sent whenever both are positive, and gamerole_meet_level when curLevel reaches
                  // the target and isRoleLevelReported returns true. A non-numeric fifth element
                  // throws after the register step above has already run.
                  int meetLevel = option.length > 4 ? Integer.parseInt(option[4]) : 0;
                  if (meetLevel > 0 && curLevel > 0) {
                     EventUtils.setUpdateLevel(curLevel);
                     SdkLogger.log("上报了用户等级" + roleLevel);
                     if (curLevel >= meetLevel && SdkPrefsStore.getInstance().isRoleLevelReported(ctx, userId)) {
                        try {
                           SdkLogger.log("用户等级达标-上报了这次---" + roleLevel);
                           JSONObject params = new JSONObject();
                           params.put("gamerole_id", roleId);
                           AppLogNewUtils.onEventV3("gamerole_meet_level", params);
                        } catch (JSONException e) {
                           e.printStackTrace();
                        }
                     }
                  }
               } catch (NumberFormatException e) {
                  e.printStackTrace();
                  SdkLogger.log("头条等级转换错误=" + roleLevel);
               }
            } else if (roleLevel.equals("-1")) {
               EventUtils.setRegister(registerType, isSuccess);
               SdkLogger.log("调用了头条注册事件setRegister******" + registerType);
               SdkApiClient.API.reportConvertLog(ctx, "toutiao", 1, null);
            }
         }
      }

      // Same level rule as above for TurboAgent, with no second level target.
      if (this.kuaishouEnabled) {
         option = SdkPrefsStore.getInstance().getAdSdkSettings(ctx);
         if (option != null) {
            if (option[0].equals("kuaishou") && option.length > 3) {
               try {
                  SdkLogger.log("使用了快手注册等级限定统计*************" + option[0] + "=" + option[1] + "=" + option[2] + "=" + option[3]);
                  int registerLevel = Integer.parseInt(option[3]);
                  int curLevel = Integer.parseInt(roleLevel);
                  if (curLevel >= registerLevel && SdkPrefsStore.getInstance().isUserRegisterReported(ctx, userId)) {
                     TurboAgent.onRegister();
                     SdkLogger.log("等级符合调用了快手注册事件setRegister******当前等级=" + curLevel);
                     SdkApiClient.API.reportConvertLog(ctx, "kuaishou", 1, null);
                  } else {
                     SdkLogger.log("等级不符合或已上报---快手注册事件******当前等级=" + curLevel);
                  }
               } catch (NumberFormatException e) {
                  e.printStackTrace();
                  SdkLogger.log("快手等级转换错误=" + roleLevel);
               }
            } else if (roleLevel.equals("-1")) {
               TurboAgent.onRegister();
               SdkLogger.log("调用了快手注册事件TurboAgent.onRegister******");
               SdkApiClient.API.reportConvertLog(ctx, "kuaishou", 1, null);
            }
         }
      }

      // ucEnabled comes from the packaged config read in initAdSdk, but this level rule reads the
      // stored settings, so it applies only when those also name uc.
      if (this.ucEnabled) {
         option = SdkPrefsStore.getInstance().getAdSdkSettings(ctx);
         if (option != null) {
            if (option[0].equals("uc") && option.length > 3) {
               try {
                  SdkLogger.log("使用了UC广告注册等级限定统计*************" + option[0] + "=" + option[1] + "=" + option[2] + "=" + option[3]);
                  int registerLevel = Integer.parseInt(option[3]);
                  int curLevel = Integer.parseInt(roleLevel);
                  if (curLevel >= registerLevel && SdkPrefsStore.getInstance().isUserRegisterReported(ctx, userId)) {
                     GismSDK.onEvent(GismEventBuilder.onRegisterEvent().isRegisterSuccess(true).registerType(registerType).build());
                     SdkApiClient.API.reportConvertLog(ctx, "uc", 1, null);
                     SdkLogger.log("等级符合调用了UC广告注册事件setRegister******当前等级=" + curLevel);
                  } else {
                     SdkLogger.log("等级不符合或已上报---UC广告注册事件******当前等级=" + curLevel);
                  }
               } catch (NumberFormatException e) {
                  e.printStackTrace();
                  SdkLogger.log("UC广告等级转换错误=" + roleLevel);
               }
            } else if (roleLevel.equals("-1")) {
               GismSDK.onEvent(GismEventBuilder.onRegisterEvent().isRegisterSuccess(true).registerType(registerType).build());
               SdkApiClient.API.reportConvertLog(ctx, "uc", 1, null);
               SdkLogger.log("调用了UC广告SDK注册统计");
            }
         }
      }

   }

   /**
    * Tells GismSDK the app is exiting, if initAdSdk started it.
    */
   public void onExit() {
      if (this.ucEnabled) {
         GismSDK.onExitApp();
      }

   }

   /**
    * PlayMad signup, plus a conversion log with 1 as the event argument when activity is non-null.
    */
   private void reportAdRegister(Activity activity) {
      if (this.googleAdsEnabled) {
         PlayMad.getInstance().sendSignupEvent();
         SdkLogger.log("调用了国内谷歌注册事件******");
         if (activity != null) {
            SdkApiClient.API.reportConvertLog(activity.getApplicationContext(), "adword", 1, null);
         }
      }

   }

   /**
    * PlayMad signin only; unlike registration, no conversion log is sent.
    */
   private void reportAdLogin() {
      if (this.googleAdsEnabled) {
         PlayMad.getInstance().sendSigninEvent();
         SdkLogger.log("调用了国内谷歌登录事件******");
      }

   }
}
