/*
 * Shows a swipe-refresh list of downloadable games and mirrors download progress broadcasts onto
 * its rows. onRefresh sets pageIndex to 0, and loadNextPage increments it before requesting, so
 * the first request is page 1. DownloadListCallback builds each item's status from install state
 * and any local file, then fills or replaces the shared list. Tapping an item with a URL starts
 * DownloadService. A receiver registered in initViews matches progress broadcasts to rows by URL
 * and redraws the visible ones. onDestroy cancels requests and unregisters the receiver.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.melrolor.sdk.api.network.ApiCallback;
import com.melrolor.sdk.api.network.SdkApiClient;
import com.melrolor.sdk.api.network.download.DownloadEntity;
import com.melrolor.sdk.api.network.download.DownloadService;
import com.melrolor.sdk.api.ui.adapter.DownloadAdapter;
import com.melrolor.sdk.api.ui.adapter.DownloadModel;
import com.melrolor.sdk.api.util.AppSignature;
import com.melrolor.sdk.api.util.FileLogUtils;
import com.melrolor.sdk.api.util.ResourceUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>文件描述：下载页面<p>
 */
public class DownloadFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, DownloadAdapter.OnDownloadClickListener {

    /** 下拉刷新 */
    private SwipeRefreshLayout refreshLayout;

    private ListView listView;

    private List<DownloadModel> downloadList;

    private DownloadAdapter adapter;

    /**
     * 0 before the first load; the callbacks compare it to 1 to treat a response as a fresh first
     * page.
     */
    private int pageIndex;

    /** 获取当前的UI实例 */
    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    protected View createView() {
        // 加载布局文件
        View root = inflateLayout("gz_fragment_download");
        refreshLayout = root.findViewById(getViewId("gz_download_srl"));
        listView = root.findViewById(getViewId("gz_download_lv"));
        refreshLayout.setOnRefreshListener(this);
        // Colors cycled by the refresh spinner while a load is running.
        refreshLayout.setColorSchemeResources(android.R.color.holo_orange_light,
                android.R.color.holo_green_light, android.R.color.holo_red_light,
                android.R.color.holo_blue_bright);
        return root;
    }

    @Override
    protected void initViews() {
        setTitle(getStringId("gz_fragment_download_title"));
        // The adapter reads this same list instance, so the callbacks change it in place and then
        // call notifyDataSetChanged.
        downloadList = new ArrayList<>();
        adapter = new DownloadAdapter(downloadList,getActivity(), this);
        listView.setAdapter(adapter);
        // 加载数据
        onRefresh();
        // 注册当前的广播
        IntentFilter filter = new IntentFilter();
        // Only broadcasts with this action reach DownloadReceiver.
        filter.addAction("com.melrolor.sdk.api.ui.fragment.DownloadReceiver");
        receiver = new DownloadReceiver();
        ResourceUtils.registerAppReceiver(getActivity(), receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Requests are cancelled before super.onDestroy.
        SdkApiClient.API.cancelAll();
        super.onDestroy();
        // 取消消息接收
        if (receiver != null) {
            // The field is cleared after unregistering, so a later call does not unregister the
            // same receiver twice.
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onViewClick(int viewId) { }

    /**
     * 加载下一页数据
     */
    private void loadNextPage() {
        // Incremented before the request, so the callbacks see the page number that was asked for.
        pageIndex++;
        SdkApiClient.API.gameDownload(getActivity().getApplicationContext(),
                pageIndex,new DownloadListCallback(this));
    }

    /**
     * 满足下拉刷新的条件时会调用此函数
     */
    @Override
    public void onRefresh() {
        // The spinner is turned off in DownloadListCallback.onFinish after every response.
        refreshLayout.setRefreshing(true);
        pageIndex = 0;
        loadNextPage();
    }

    // 当前的广播
    private DownloadReceiver receiver;

    // 下载相关页面的监听
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            int type = intent.getIntExtra("KEY_DOWNLOAD_TYPE", 0);
            // A missing type extra reads as 0 and is ignored.
            if (type == 0) return;
            String url = intent.getStringExtra("KEY_DOWNLOAD_URL");
            int progress = intent.getIntExtra("KEY_DOWNLOAD_PROGRESS", 0);
            updateProgress(type,url,progress);
        }
    }

    @Override
    public void onDownloadClick(DownloadModel model) {
        // An empty URL means the game has no download yet, so no service is started.
        if (TextUtils.isEmpty(model.getDownloadUrl())) {
            if (callback != null)
                callback.showToast("当前游戏暂未开放下载");
            return;
        }
        Intent intent = new Intent(getActivity(), DownloadService.class);
        intent.putExtra("SERVICE_TYPE", 0);
        intent.putExtra("DOWNLOAD_MODEL", model);
        getActivity().startService(intent);
    }

    // 更新当前的下载进度
    private void updateProgress(int type, String url, int progress) {
        if (adapter == null) return;
        // Every item whose URL matches is updated; there is no break after the first match.
        for (int j = 0; j < downloadList.size(); j++) {
            DownloadModel model = downloadList.get(j);
            if (model.getDownloadUrl().equals(url)) {
                // Types 1, 2, 4 and 6 change only the label; type 3 also sets the progress bar and
                // a percent label; type 5 resets the bar to 0 and labels the item for install.
                if (type == 1)
                    model.setStatusText("等待中");
                else if (type == 2)
                    model.setStatusText("连接中");
                else if (type == 3) {
                    model.setProgress(progress);
                    model.setStatusText(progress + "%");
                }
                else if (type == 4)
                    model.setStatusText("继续");
                else if (type == 5) {
                    model.setProgress(0);
                    model.setStatusText("安装");
                }
                else if (type == 6)
                    model.setStatusText("重试");
                // 更新进度条
                int firstPosition = listView.getFirstVisiblePosition();
                int lastPosition = listView.getLastVisiblePosition();
                // 仅更新可视区域的Item
                if (j < firstPosition || j > lastPosition)
                    continue;
                View view = listView.getChildAt(j - firstPosition);
                // Rebinds the existing row view in place instead of notifying the whole list.
                adapter.getView(j, view, listView);
            }
        }
    }

    // 获取下载列表的回调
    private static class DownloadListCallback extends ApiCallback {
        private WeakReference<DownloadFragment> fragmentRef;

        DownloadListCallback(DownloadFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Object parse(JSONObject response) {
            // parse builds the models before onSuccess receives them as an ArrayList.
            return parseDownloadList(response);
        }

        @Override
        protected void onFailure(JSONObject errInfo) {
            try {
                if (fragmentRef == null || fragmentRef.get() == null)
                    return;
                DownloadFragment fragment = fragmentRef.get();
                // A JSON-null err_msg becomes null, and only a non-empty message is shown.
                String errMsg = errInfo.isNull("err_msg") ? null : errInfo.getString("err_msg");
                if (!TextUtils.isEmpty(errMsg))
                    fragment.callback.showToast(errMsg);
                // A failed first page shows the empty state; a failed later page keeps the items
                // already listed.
                if (fragment.pageIndex == 1)
                    fragment.showEmptyState();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(String errInfo) {
            if (fragmentRef == null || fragmentRef.get() == null)
                return;
            DownloadFragment fragment = fragmentRef.get();
            if (!TextUtils.isEmpty(errInfo))
                fragment.callback.showToast(errInfo);
            if (fragment.pageIndex == 1)
                fragment.showEmptyState();
        }

        @Override
        protected void onSuccess(Object response) {
            showList((ArrayList<DownloadModel>) response);
        }

        @Override
        protected void onFinish() {
            if (fragmentRef == null || fragmentRef.get() == null)
                return;
            DownloadFragment fragment = fragmentRef.get();
            if (fragment.refreshLayout.isRefreshing())
                fragment.refreshLayout.setRefreshing(false);
        }

        // 解析列表数据
        protected ArrayList<DownloadModel> parseDownloadList(JSONObject response) {
            ArrayList<DownloadModel> models = new ArrayList<>();
            try {
                // An empty list is returned when data is null or the fragment or activity is gone;
                // showList treats that as an empty first page.
                if (response.isNull("data") || fragmentRef == null ||
                        fragmentRef.get() == null || fragmentRef.get().getActivity() == null)
                    return models;
                Context context = fragmentRef.get().getActivity()
                        .getApplicationContext();
                JSONArray array = response.getJSONArray("data");
                for (int j = 0; j < array.length(); j++) {
                    DownloadModel model = new DownloadModel();
                    JSONObject jsonObject = array.getJSONObject(j);
                    // A missing key throws JSONException and ends the loop, so the items parsed
                    // before it are still returned.
                    model.setIcon(jsonObject.getString("icon"));
                    model.setName(jsonObject.getString("name"));
                    model.setSubtitle(jsonObject.getString("subtitle"));
                    model.setGameType(jsonObject.getString("game_type"));
                    model.setSize(jsonObject.getString("size"));
                    model.setDownloadUrl(jsonObject.getString("download_url"));
                    model.setGamePackage(jsonObject.getString("game_package"));
                    model.setGameVersion(jsonObject.getString("game_version"));
                    model.setFileMd5(jsonObject.getString("file_md5"));
                    // 设置当前的显示文本
                    model.setStatusText("下载");
                    File file = FileLogUtils.getDownloadFile(model.getDownloadUrl());
                    if (file != null)
                        model.setFilePath(file.getPath());
                    // 是否安装
                    if (!TextUtils.isEmpty(model.getGamePackage()) &&
                            AppSignature.isInstalled(context, model.getGamePackage())) {
                        // 已安装
                        model.setStatusText("打开");
                    } else {
                        // 是否下载
                        if (file != null && file.exists()) {
                            // 已下载
                            if (AppSignature.isApkInstallable(context, file)) {
                                model.setStatusText("安装");
                            } else {
                                // 未完全下载
                                try {
                                    ArrayList<DownloadEntity> entities = FileLogUtils.getDownloadEntities(model.getDownloadUrl());
                                    if (entities != null) {
                                        model.setStatusText("继续");
                                        // 计算当前的下载进度
                                        long downloadSize = 0;
                                        for (int k = 0; k < entities.size(); k++) {
                                            downloadSize += entities.get(k).getFinishedLength();
                                        }
                                        // 计算当前的整体进度
                                        float progress = (float) downloadSize / entities.get(0).getTotalSize();
                                        // English symbols guarantee a '.' decimal point, which
                                        // Float.parseFloat needs.
                                        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                                        float roundedProgress = Float.parseFloat(df.format(progress));
                                        model.setProgress((int) (roundedProgress * 100));
                                    } else {
                                        file.delete();
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    models.add(model);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return models;
        }

        // 显示列表数据
        protected void showList(ArrayList<DownloadModel> models) {
            if (fragmentRef == null || fragmentRef.get() == null)
                return;
            DownloadFragment fragment = fragmentRef.get();
            // A non-empty first page replaces the old items (a refresh); later pages are appended.
            if (models.size() > 0) {
                fragment.hideEmptyState();
                if (fragment.pageIndex == 1)
                    fragment.downloadList.clear();
                fragment.downloadList.addAll(models);
                fragment.adapter.notifyDataSetChanged();
            } else if (fragment.pageIndex == 1) {
                fragment.showEmptyState();
            }
        }

    }

}
