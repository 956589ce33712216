/*
 * Backs a popup list of saved logins that works like the account list, but with its own row layout
 * and a different rule for deletion. Each row shows a source-based title, the last-login time and
 * a delete icon whose tag holds the row position. Rows for "ysdk" accounts hide that icon, and
 * onClick ignores taps on them. Any other account can be deleted after confirmation. A confirmed
 * delete removes it from SdkPrefsStore and from the shared list, then refreshes.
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

public class EditPopAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * The caller's list is kept as passed in, so deletions here also change it.
     */
    private ArrayList<UserLogin> accounts;
    /**
     * Also provides the Context for resource lookups and the confirmation dialog.
     */
    private LayoutInflater inflater;

    public EditPopAdapter(ArrayList<UserLogin> accounts, Context context) {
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
        // Fresh rows inflate the popup item layout and cache their views, found by resource name,
        // in a ViewHolder tag.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(ResourceUtils.getLayoutId(inflater.getContext(),"gz_item_edit_pop_window"), parent, false);
            holder.iconView = convertView.findViewById(ResourceUtils.getViewId(inflater.getContext(),"gz_item_editpop_iv"));
            holder.titleView = convertView.findViewById(ResourceUtils.getViewId(inflater.getContext(),"gz_item_editpop_tv"));
            holder.dateView = convertView.findViewById(ResourceUtils.getViewId(inflater.getContext(),"gz_item_editpop_tv_date"));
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
                holder.titleView.setText("应用宝-QQ:" + account.getNickname());
            }else{
                holder.titleView.setText("QQ:" +account.getNickname());
            }
        }else if (!ResourceUtils.isEmpty(account.getSource()) && account.getSource().equals("WX")) {
            if(!ResourceUtils.isEmpty(account.getSdkType()) && account.getSdkType().equals("ysdk")){
                holder.titleView.setText("应用宝-微信:" + account.getNickname());
            }else{
                holder.titleView.setText("微信:" + account.getNickname());
            }
        }else if (!ResourceUtils.isEmpty(account.getSource()) && account.getSource().equals("VIVO")){
            holder.titleView.setText("vivo:"+account.getUserName());
        }else if (!ResourceUtils.isEmpty(account.getSource()) && account.getSource().equals("SOUGOU")){
            holder.titleView.setText("搜狗:"+account.getUserName());
        }else {
            holder.titleView.setText(account.getUserName());
        }

        holder.dateView.setText("上次登录时间:"+ ResourceUtils.formatTime(account.getDateTime()));
        // Reset on each bind since a recycled row may hold a stale position.
        holder.iconView.setTag(position);
        holder.iconView.setOnClickListener(this);

        // INVISIBLE hides the icon but keeps its space, so rows stay aligned. VISIBLE must be
        // restored because a recycled row may have been hidden.
        if(!ResourceUtils.isEmpty(account.getSdkType()) && account.getSdkType().equals("ysdk")){
            holder.iconView.setVisibility(View.INVISIBLE);
        }else{
            holder.iconView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private String getLocalizedString(String key) {
        return inflater.getContext().getString(ResourceUtils.getStringId(inflater.getContext(),key));
    }

    @Override
    public void onClick(View v) {
        // The position is read from the tag set in getView.
        final int position = (int)v.getTag();
        UserLogin account = accounts.get(position);

        // Accounts of sdkType "ysdk" cannot be deleted here. Unlike the account list, there is no
        // default-login check.
        if(!ResourceUtils.isEmpty(account.getSdkType()) && account.getSdkType().equals("ysdk")){

        }else{
            // The left button uses the system OK label and deletes; the right button uses Cancel
            // and does nothing.
            MessageDialog messageDialog = new MessageDialog(inflater.getContext(), new DialogContent(
                    getLocalizedString("gz_dialog_msg_title_wxts"),
                    getLocalizedString("gz_fragment_account_delete_msg"),
                    inflater.getContext().getString(android.R.string.ok),
                    inflater.getContext().getString(android.R.string.cancel)
            ), new MessageDialog.OnMessageDialogClickListener() {
                @Override
                public void onLeftClick(View v) {
                    // The account is removed from the store first, then from the list by index,
                    // and notifyDataSetChanged rebinds the position tags.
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
     * Holds a row's icon, title and date views for reuse when rows are recycled.
     */
    private class ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView dateView;
    }
}
