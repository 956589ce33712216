/*
 * Backs a list of saved logins: each row shows a title built from the account's source, a
 * last-login time, and an icon. getView stores the row position in the icon's tag and makes the
 * adapter the icon's click listener. onClick reads that tag, and for a non-default account asks
 * for confirmation before deleting it. A confirmed delete removes the account from SdkPrefsStore
 * and from the list, then refreshes the rows.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.SdkPrefsStore;
import com.melrolor.sdk.api.ui.view.DialogContent;
import com.melrolor.sdk.api.ui.view.MessageDialog;
import com.melrolor.sdk.api.util.ResourceUtils;

import java.util.ArrayList;

public class AccountAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * The caller's list is kept as passed in and removed from directly, so the caller sees
     * deletions.
     */
    private ArrayList<UserLogin> accounts;
    /**
     * Also the source of the Context used for resource lookups and dialogs.
     */
    private LayoutInflater inflater;

    public AccountAdapter(ArrayList<UserLogin> accounts, Context context) {
        this.accounts = accounts;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return accounts == null ? 0: accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift after a removal.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A new row is inflated only when there is no recycled view. Its child views are found by
        // resource name and cached in a ViewHolder tag for reuse.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(ResourceUtils.getLayoutId(inflater.getContext(),"gz_item_account"), parent, false);
            holder.iconView = convertView.findViewById(ResourceUtils.getViewId(inflater.getContext(),"gz_item_account_iv"));
            holder.titleView = convertView.findViewById(ResourceUtils.getViewId(inflater.getContext(),"gz_item_account_tv"));
            holder.dateView = convertView.findViewById(ResourceUtils.getViewId(inflater.getContext(),"gz_item_account_tv_date"));
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        // For the first two sources checked, the title uses the nickname, with a different prefix
        // when sdkType is "ysdk". The next two use the user name with a prefix. Any other, empty
        // or null source shows the bare user name.
        UserLogin account = accounts.get(position);

        //判断用户登录类型，并设置对应显示名字框（用户账号、QQ、微信、vivo等）
        if(!ResourceUtils.isEmpty(account.getSource()) && account.getSource().equals("QQ")){
            //应用宝
            if(!ResourceUtils.isEmpty(account.getSdkType()) && account.getSdkType().equals("ysdk")){
                holder.titleView.setText("应用宝-QQ:" +account.getNickname());
            }else{
                holder.titleView.setText("QQ:" +account.getNickname());
            }
        }else if (!ResourceUtils.isEmpty(account.getSource()) && account.getSource().equals("WX")) {
            if(!ResourceUtils.isEmpty(account.getSdkType()) && account.getSdkType().equals("ysdk")){
                holder.titleView.setText("应用宝-微信:" +account.getNickname());
            }else{
                holder.titleView.setText("微信:" +account.getNickname());
            }
        }else if (!ResourceUtils.isEmpty(account.getSource()) && account.getSource().equals("VIVO")){
            holder.titleView.setText("vivo:"+account.getUserName());
        }else if (!ResourceUtils.isEmpty(account.getSource()) && account.getSource().equals("SOUGOU")){
            holder.titleView.setText("搜狗:"+account.getUserName());
        }else {
            holder.titleView.setText(account.getUserName());
        }

        holder.dateView.setText("上次登录时间:" + ResourceUtils.formatTime(account.getDateTime()));
        // Rewritten on every bind because a recycled row may still carry an older position.
        holder.iconView.setTag(position);
        holder.iconView.setOnClickListener(this);

        // The default account gets the select image; every other account gets the delete image
        // that onClick acts on.
        if (account.isDefaultLogin()) {
            holder.iconView.setImageResource(ResourceUtils.getDrawableId(inflater.getContext(),"gz_ic_select"));
        } else {
            holder.iconView.setImageResource(ResourceUtils.getDrawableId(inflater.getContext(),"gz_ic_delete_img"));
        }
        return convertView;
    }

    /**
     * Looks the string up by resource name at run time.
     */
    private String getLocalizedString(String key) {
        return inflater.getContext().getString(ResourceUtils.getStringId(inflater.getContext(),key));
    }

    @Override
    public void onClick(View v) {
        // The position comes from the tag set in getView.
        final int position = (int)v.getTag();
        UserLogin account = accounts.get(position);
        // The default login cannot be deleted, so its taps do nothing.
        if (!account.isDefaultLogin()) {
            // The left button carries the system OK label and deletes; the right button carries
            // Cancel and does nothing.
            MessageDialog messageDialog = new MessageDialog(inflater.getContext(), new DialogContent(
                    getLocalizedString("gz_dialog_msg_title_wxts"),
                    getLocalizedString("gz_fragment_account_delete_msg"),
                    inflater.getContext().getString(android.R.string.ok),
                    inflater.getContext().getString(android.R.string.cancel)
            ), new MessageDialog.OnMessageDialogClickListener() {
                @Override
                public void onLeftClick(View v) {
                    // The account is removed from the store first, then from the list by index,
                    // and the refresh rebinds every position tag.
                    SdkPrefsStore.getInstance().removeUserLogin(inflater.getContext(), accounts.get(position));
                    accounts.remove(position);
                    notifyDataSetChanged();
                }

                @Override
                public void onRightClick(View v) {
                }
            });
            messageDialog.show();
        }
    }

    /**
     * Caches a row's three views so recycled rows skip the lookups.
     */
    private class ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView dateView;
    }
}
