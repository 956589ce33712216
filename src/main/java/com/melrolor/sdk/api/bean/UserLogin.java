/*
 * Carries one login's data: account name with password or verify code, or a QQ/WeChat openid,
 * unionid, token and profile fields, plus device, source and SDK type. Each instance stamps its
 * creation time into dateTime. Other fields stay null or false until set, and toString renders
 * every field as text.
 */
package com.melrolor.sdk.api.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One login record (account/password or QQ/WeChat openid), as sent to the login server and saved in the account list.
 */
public class UserLogin {
    private String userName;
    /**
     * password and userPassword are separate fields with separate accessors; nothing here copies
     * one into the other.
     */
    private String password;
    private String userPassword;
    private String verifyCode;
    /**
     * isLogin is a String, not a boolean, so callers compare text; it is null until set.
     */
    private String isLogin;
    private String openid;
    private String unionid;
    private String accessToken;
    private String nickname;
    private String sex;
    private String country;
    private String province;
    private String city;
    private String headimgurl;
    private String source;
    /**
     * Set by the constructor, so it shows when the object was made, not when it was sent, unless
     * setDateTime overwrites it.
     */
    private String dateTime;
    private String sdkType;
    private String qq;
    private String deviceId;
    /**
     * Both flags start false, as Java booleans do, until their setters run.
     */
    private boolean defaultLogin;
    private boolean autoLogin;

    public UserLogin() {
        // The pattern gives a 19-character local time string; the fixed locale keeps the digits
        // and separators the same whatever the device language is.
        dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA).format(new Date());
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public String getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(String isLogin) {
        this.isLogin = isLogin;
    }

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * city, qq and deviceId have setters but no getters here, so outside this class they are
     * readable only through toString.
     */
    public void setCity(String city) {
        this.city = city;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getSdkType() {
        return sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * isDefaultLogin and isAutoLogin follow the boolean getter naming, so bean tools see the
     * properties defaultLogin and autoLogin.
     */
    public boolean isDefaultLogin() {
        return defaultLogin;
    }

    public void setDefaultLogin(boolean defaultLogin) {
        this.defaultLogin = defaultLogin;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    @Override
    public String toString() {
        // Renders all 21 fields. String fields are quoted and a null field shows as null; the
        // password, verify code and token appear as plain text.
        return "UserLogin{" +
                "userName='" + userName + '\'' +
                ", password='" + password + '\'' +
                ", userPassword='" + userPassword + '\'' +
                ", verifyCode='" + verifyCode + '\'' +
                ", isLogin='" + isLogin + '\'' +
                ", openid='" + openid + '\'' +
                ", unionid='" + unionid + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", nickname='" + nickname + '\'' +
                ", sex='" + sex + '\'' +
                ", country='" + country + '\'' +
                ", province='" + province + '\'' +
                ", city='" + city + '\'' +
                ", headimgurl='" + headimgurl + '\'' +
                ", source='" + source + '\'' +
                ", dateTime='" + dateTime + '\'' +
                ", sdkType='" + sdkType + '\'' +
                ", qq='" + qq + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", defaultLogin=" + defaultLogin +
                ", autoLogin=" + autoLogin +
                '}';
    }
}
