/*
 * Holds the user record the login server returns: id, profile, game address, signatures with their
 * times and identity-card status. It flattens into a Parcel so it can travel in an Intent or
 * Bundle. writeToParcel and the Parcel constructor must handle the sixteen fields in the same
 * order, and CREATOR is how Android rebuilds the object on the receiving side. The no-argument
 * constructor leaves every field null or false until setters fill them.
 */
package com.melrolor.sdk.api.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in user as the login server returns it; travels back to the game in an Intent.
 */
public class Users implements Parcelable {
    private String user_id;
    private String nickname;
    private String headimgurl;
    private String game_url;
    private String source;
    /**
     * The only non-string field; it is parceled as a single byte.
     */
    private boolean is_register;
    private String unionid;
    private String sign;
    private String timestamp;
    private String verifytime;
    private String verifysign;
    private String idcard_status;
    private String idcard_force_verify;
    private String reg_id;
    private String qq;
    private String identify;

    public Users() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Parcel values carry no
     * names, so adding or moving a field on one side only shifts every later value into the wrong
     * field.
     */
    protected Users(Parcel in) {
        user_id = in.readString();
        nickname = in.readString();
        headimgurl = in.readString();
        game_url = in.readString();
        source = in.readString();
        // Any non-zero byte reads as true; writeToParcel only ever writes 1 or 0.
        is_register = in.readByte() != 0;
        unionid = in.readString();
        sign = in.readString();
        timestamp = in.readString();
        verifytime = in.readString();
        verifysign = in.readString();
        idcard_status = in.readString();
        idcard_force_verify = in.readString();
        reg_id = in.readString();
        qq = in.readString();
        identify = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_id);
        dest.writeString(nickname);
        dest.writeString(headimgurl);
        dest.writeString(game_url);
        dest.writeString(source);
        // Written as 1 for true and 0 for false, to pair with the readByte check in the Parcel
        // constructor.
        dest.writeByte((byte) (is_register ? 1 : 0));
        dest.writeString(unionid);
        dest.writeString(sign);
        dest.writeString(timestamp);
        dest.writeString(verifytime);
        dest.writeString(verifysign);
        dest.writeString(idcard_status);
        dest.writeString(idcard_force_verify);
        dest.writeString(reg_id);
        dest.writeString(qq);
        dest.writeString(identify);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors; every field is a string or one byte.
        return 0;
    }

    /**
     * Android looks up this public static field by name to unmarshal Users from an Intent;
     * createFromParcel hands the parcel to the protected constructor.
     */
    public static final Creator<Users> CREATOR = new Creator<Users>() {
        @Override
        public Users createFromParcel(Parcel in) {
            return new Users(in);
        }

        @Override
        public Users[] newArray(int size) {
            // Returns an array of nulls of the given size for the framework to fill.
            return new Users[size];
        }
    };

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getGame_url() {
        return game_url;
    }

    public void setGame_url(String game_url) {
        this.game_url = game_url;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * The getter keeps the field name is_register rather than the isRegister form.
     */
    public boolean is_register() {
        return is_register;
    }

    public void setIs_register(boolean is_register) {
        this.is_register = is_register;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getVerifytime() {
        return verifytime;
    }

    public void setVerifytime(String verifytime) {
        this.verifytime = verifytime;
    }

    public String getVerifysign() {
        return verifysign;
    }

    public void setVerifysign(String verifysign) {
        this.verifysign = verifysign;
    }

    public String getIdcard_status() {
        return idcard_status;
    }

    public void setIdcard_status(String idcard_status) {
        this.idcard_status = idcard_status;
    }

    public String getIdcard_force_verify() {
        return idcard_force_verify;
    }

    public void setIdcard_force_verify(String idcard_force_verify) {
        this.idcard_force_verify = idcard_force_verify;
    }

    public String getReg_id() {
        return reg_id;
    }

    public void setReg_id(String reg_id) {
        this.reg_id = reg_id;
    }

    /**
     * qq and identify have getters but no setters, so outside parceling they stay null.
     */
    public String getQq() {
        return qq;
    }

    public String getIdentify() {
        return identify;
    }

    @Override
    public String toString() {
        // Lists fourteen of the sixteen fields; qq and identify do not appear in the text.
        return "Users{" +
                "user_id='" + user_id + '\'' +
                ", nickname='" + nickname + '\'' +
                ", headimgurl='" + headimgurl + '\'' +
                ", game_url='" + game_url + '\'' +
                ", source='" + source + '\'' +
                ", is_register=" + is_register +
                ", unionid='" + unionid + '\'' +
                ", sign='" + sign + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", verifytime='" + verifytime + '\'' +
                ", verifysign='" + verifysign + '\'' +
                ", idcard_status='" + idcard_status + '\'' +
                ", idcard_force_verify='" + idcard_force_verify + '\'' +
                ", reg_id='" + reg_id + '\'' +
                '}';
    }
}
