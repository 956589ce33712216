/*
 * Binds a list of DownloadModel rows to recycled views and forwards status-button clicks to a
 * listener together with the row's model. Each row's button carries its current position as a tag,
 * refreshed on every bind, so one shared OnClickListener can find the model. Icons are fetched
 * over HTTP in an AsyncTask and kept in a static LruCache shared by every adapter. The ImageView's
 * tag holds the URL last requested for it, so a late result is not drawn into a recycled row.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolor.sdk.api.network.download.HttpRequester;
import com.melrolor.sdk.api.util.ResourceUtils;

import java.util.List;

import okhttp3.Response;

/**
 * Rows of the download centre: icon, name, subtitle, size, progress and a status button.
 */
public class DownloadAdapter extends BaseAdapter implements View.OnClickListener {

    /** 下载按钮的点击监听 */
    public interface OnDownloadClickListener {
        void onDownloadClick(DownloadModel model);
    }

    /**
     * With the default size of one per entry, this holds at most 32 bitmaps.
     */
    private static final LruCache<String, Bitmap> ICONS = new LruCache<>(32);

    private List<DownloadModel> models;
    private LayoutInflater inflater;
    private OnDownloadClickListener listener;

    public DownloadAdapter(List<DownloadModel> models, Context context, OnDownloadClickListener listener) {
        this.models = models;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return models == null ? 0 : models.size();
    }

    @Override
    public Object getItem(int position) {
        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            Context context = inflater.getContext();
            holder = new ViewHolder();
            convertView = inflater.inflate(ResourceUtils.getLayoutId(context, "gz_item_download"), parent, false);
            holder.iconView = convertView.findViewById(ResourceUtils.getViewId(context, "gz_item_download_iv_icon"));
            holder.nameView = convertView.findViewById(ResourceUtils.getViewId(context, "gz_item_download_tv_name"));
            holder.subtitleView = convertView.findViewById(ResourceUtils.getViewId(context, "gz_item_download_tv_subtitle"));
            holder.sizeView = convertView.findViewById(ResourceUtils.getViewId(context, "gz_item_download_tv_size"));
            holder.progressBar = convertView.findViewById(ResourceUtils.getViewId(context, "gz_item_download_pb"));
            holder.statusButton = convertView.findViewById(ResourceUtils.getViewId(context, "gz_item_download_btn"));
            // Set once per inflated view; the click handler reads the position from the tag
            // instead of capturing it.
            holder.statusButton.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DownloadModel model = models.get(position);
        holder.nameView.setText(model.getName());
        holder.subtitleView.setText(model.getSubtitle());
        holder.sizeView.setText(model.getSize());
        holder.progressBar.setProgress(model.getProgress());
        // INVISIBLE rather than GONE keeps the row height the same whether or not a download has
        // started.
        holder.progressBar.setVisibility(model.getProgress() > 0 ? View.VISIBLE : View.INVISIBLE);
        holder.statusButton.setText(model.getStatusText());
        holder.statusButton.setTag(position);
        loadIcon(holder.iconView, model.getIcon());
        return convertView;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        // The bound position may be stale if the list shrank since the row was drawn, so it is
        // checked against the current size.
        if (listener != null && position < models.size()) {
            listener.onDownloadClick(models.get(position));
        }
    }

    // 加载游戏图标
    private void loadIcon(final ImageView imageView, final String url) {
        // 同一图标已显示或正在加载
        if (imageView.getTag() != null && imageView.getTag().equals(url)) {
            return;
        }
        // Tagged before loading, so onPostExecute can tell whether the view has since been bound
        // to another URL.
        imageView.setTag(url);
        // LruCache rejects a null key, so a null or empty URL skips the lookup and ends with the
        // placeholder below.
        Bitmap cached = ResourceUtils.isEmpty(url) ? null : ICONS.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(ResourceUtils.getDrawableId(inflater.getContext(), "gz_download_icon_default"));
        if (ResourceUtils.isEmpty(url)) {
            return;
        }
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                try {
                    // Runs on a background thread. The response is closed in the finally block
                    // whether decoding succeeds or not, and any exception yields null.
                    Response response = HttpRequester.OKHTTP.executeGet(params[0]);
                    try {
                        if (response.isSuccessful() && response.body() != null) {
                            return BitmapFactory.decodeStream(response.body().byteStream());
                        }
                    } finally {
                        response.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A failed fetch, or an image BitmapFactory cannot decode, leaves the placeholder
                // in place and caches nothing.
                if (bitmap == null) {
                    return;
                }
                // Cached even when the view has moved on, so the next row showing this URL gets
                // the icon without a fetch.
                ICONS.put(url, bitmap);
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute(url);
    }

    private static class ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView subtitleView;
        TextView sizeView;
        ProgressBar progressBar;
        Button statusButton;
    }
}
