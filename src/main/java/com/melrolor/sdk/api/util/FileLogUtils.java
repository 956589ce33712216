/*
 * Keeps SDK files under a gzyx folder on external storage, creating each sub-folder when it is
 * first requested. readFile and writeToFile do all the I/O and return null or false instead of
 * throwing; the other methods build JSON around them. A download is tracked by a record file that
 * lists segment files, each holding one thread's byte range and progress, all named from the MD5
 * of the URL. createSegmentFile and saveRecords write what getDownloadEntities reads back and what
 * deleteRecords removes.
 */
package com.melrolor.sdk.api.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.melrolor.sdk.api.bean.UserLogin;
import com.melrolor.sdk.api.network.download.DownloadEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Files on external storage kept across reinstalls: the log folder (log_gzyx.log, log_all.log, .log_set,
 * the crash log), login backups, downloaded games and their segment records.
 */
public class FileLogUtils {

    private static File getRootDir() {
        return new File(Environment.getExternalStorageDirectory(), "gzyx");
    }

    private static File getDir(String name) {
        File dir = new File(getRootDir(), name);
        // The result of mkdirs is not checked, so the folder returned may still be missing, for
        // example without storage access; writeToFile then returns false.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** 日志目录：.log_set、log_all.log、log_gzyx.log 和异常日志都在这里 */
    public static File getLogDir() {
        return getDir("log");
    }

    /** 异常日志文件 */
    public static File getCrashLogFile(Context context) {
        // The package name is in the file name, so each app using the SDK on a device keeps its
        // own crash log in the shared folder.
        return new File(getLogDir(), "crash_" + context.getPackageName() + ".log");
    }

    /** 读取整个文件，文件不存在或读取失败时返回null */
    public static String readFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads 4 KB chunks until end of stream and decodes the whole as UTF-8; a missing file
            // or an I/O error gives null.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /** 写入文件，append为false时覆盖原内容 */
    public static synchronized boolean writeToFile(String content, File file, boolean append) {
        // Static synchronized means only one write runs at a time across all files, so concurrent
        // appends cannot interleave; null content or a null file returns false without touching
        // storage.
        if (content == null || file == null) {
            return false;
        }
        File parent = file.getParentFile();
        // Parent folders are created first, since FileOutputStream does not create them.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closing in finally releases the stream even when the write fails.
            close(out);
        }
    }

    /** 将登录信息备份到文件中，文件名为key */
    public static void writeUserLogin(String key, UserLogin userLogin) {
        // An empty key or a null login writes nothing; otherwise the key is the file name in the
        // user folder, and a later write with the same key overwrites it.
        if (TextUtils.isEmpty(key) || userLogin == null) {
            return;
        }
        try {
            JSONObject jo = new JSONObject();
            jo.put("user_name", userLogin.getUserName());
            jo.put("openid", userLogin.getOpenid());
            jo.put("unionid", userLogin.getUnionid());
            jo.put("nickname", userLogin.getNickname());
            jo.put("sex", userLogin.getSex());
            jo.put("country", userLogin.getCountry());
            jo.put("province", userLogin.getProvince());
            jo.put("headimgurl", userLogin.getHeadimgurl());
            jo.put("source", userLogin.getSource());
            jo.put("date_time", userLogin.getDateTime());
            jo.put("sdk_type", userLogin.getSdkType());
            writeToFile(jo.toString(), new File(getDir("user"), key), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** 下载地址对应的本地文件，地址为空时返回null */
    public static File getDownloadFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The same URL always maps to the same MD5 file name, so a restarted download finds its
        // earlier file.
        return new File(getDir("download"), ResourceUtils.md5(url) + ".apk");
    }

    private static File getRecordFile(String url) {
        // The record sits beside the APK under the same MD5, told apart by the leading dot and the
        // .rec suffix.
        return new File(getDir("download"), "." + ResourceUtils.md5(url) + ".rec");
    }

    /** 保存分段记录 [{threadId, file}] */
    public static void saveRecords(String url, JSONArray records) {
        writeToFile(records.toString(), getRecordFile(url), false);
    }

    /** 写入（或更新）一个分段的进度记录，返回记录文件，失败时返回null */
    public static File createSegmentFile(DownloadEntity entity) {
        // There is one file per URL and thread id, rewritten whole on each call so it always holds
        // the latest finishedLength.
        File file = new File(getDir("download"), "." + ResourceUtils.md5(entity.getUrl()) + "_" + entity.getThreadId() + ".seg");
        try {
            JSONObject jo = new JSONObject();
            jo.put("filePath", entity.getFilePath());
            jo.put("url", entity.getUrl());
            jo.put("startIndex", entity.getStartIndex());
            jo.put("endIndex", entity.getEndIndex());
            jo.put("threadId", entity.getThreadId());
            jo.put("finishedLength", entity.getFinishedLength());
            jo.put("totalLength", entity.getTotalSize());
            // The file is returned only when the write succeeded, so null tells the caller that
            // progress was not saved.
            if (writeToFile(jo.toString(), file, false)) {
                return file;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 读取保存的分段进度，没有记录时返回null */
    public static ArrayList<DownloadEntity> getDownloadEntities(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String content = readFile(getRecordFile(url));
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONArray records = new JSONArray(content);
            // An empty array counts as no record, the same as a missing or empty file.
            if (records.length() == 0) {
                return null;
            }
            ArrayList<DownloadEntity> entities = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                String segment = readFile(new File(records.getJSONObject(i).getString("file")));
                // If any one segment file is missing or empty the whole list is dropped, so a
                // download resumes only when every segment's progress is known.
                if (TextUtils.isEmpty(segment)) {
                    return null;
                }
                JSONObject jo = new JSONObject(segment);
                // Keys must match those written in createSegmentFile; the totalLength key there is
                // filled from getTotalSize.
                entities.add(new DownloadEntity(jo.getString("filePath"), jo.getString("url"),
                        jo.getLong("startIndex"), jo.getLong("endIndex"), jo.getInt("threadId"),
                        jo.getLong("finishedLength"), jo.getLong("totalLength")));
            }
            return entities;
        } catch (JSONException e) {
            // Malformed JSON in the record or in any segment also gives null.
            e.printStackTrace();
            return null;
        }
    }

    /** 删除分段记录及其进度文件 */
    public static void deleteRecords(String url) {
        File recordFile = getRecordFile(url);
        String content = readFile(recordFile);
        // Segment files listed in the record are deleted first and the record last; with no
        // readable record, only the record file itself is removed.
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray records = new JSONArray(content);
                for (int i = 0; i < records.length(); i++) {
                    new File(records.getJSONObject(i).getString("file")).delete();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        recordFile.delete();
    }

    private static void close(java.io.Closeable closeable) {
        // Close errors are printed and swallowed, so they never replace the result of the read or
        // write.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
