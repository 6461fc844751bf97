/*
 * Asks the server for its newest ROM and, if that version is higher than the one given and
 * downloading is enabled, fetches the ROM into a folder on external storage. The version check
 * runs asynchronously through OkHttp. The download then runs synchronously on that same callback
 * thread, and only the final notice is posted to the main thread through DownCallBack. The
 * callback must be set before a download starts, since the success path calls it directly.
 */
package com.calnerel.robot.control;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.calnerel.robot.utils.Constant;
import com.calnerel.robot.utils.ErrorCodes;
import com.calnerel.robot.utils.FileUtils;
import com.calnerel.robot.utils.LogUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 检查服务器上最新的ROM，较新时下载到 APP_PATH 目录
 */
public class UpdateControl {

    private final Context context;
    /**
     * When false, a newer ROM is only noticed and never fetched.
     */
    private final boolean download;
    private final OkHttpClient client = new OkHttpClient();
    private DownCallBack downCallBack;

    public interface DownCallBack {
        void onDeviceDownloadSuccess(String path);
    }

    public UpdateControl(Context context, boolean download) {
        this.context = context;
        this.download = download;
    }

    /**
     * Returns this so the callback can be set in the same expression as the constructor.
     */
    public UpdateControl setDownCallBack(DownCallBack downCallBack) {
        this.downCallBack = downCallBack;
        return this;
    }

    public void checkDeviceUpdates(final int romVersion) {
        Request request = new Request.Builder().url(Constant.URL_NEWEST_VERSION).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e("Checking the newest ROM failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    // The body must be JSON with an integer code; any other code ends the check
                    // after logging.
                    if (object.getInt("code") != ErrorCodes.SUCCESS) {
                        LogUtils.e("Checking the newest ROM failed, code: " + object.getInt("code"));
                        return;
                    }
                    JSONObject data = object.getJSONObject("data");
                    // With a romVersion of 123, a server version of 123 or lower is logged as
                    // newest, while 124 or higher starts a download when downloading is enabled.
                    if (data.getInt("version") <= romVersion) {
                        LogUtils.i("The ROM " + romVersion + " is the newest");
                    } else if (download) {
                        downloadRom(data.getString("url"));
                    }
                } catch (Exception e) {
                    LogUtils.e(e);
                }
            }
        });
    }

    private void downloadRom(String url) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), Constant.APP_PATH);
        // The folder is emptied first, so only the newly fetched ROM is left in it.
        FileUtils.delAllFile(dir.getPath());
        dir.mkdirs();
        final File rom = new File(dir, FileUtils.getFileNameByUrl(url));
        // A blocking call is acceptable here because this runs on OkHttp's callback thread, not
        // the main thread.
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            LogUtils.e("Downloading the ROM failed, HTTP " + response.code());
            response.close();
            return;
        }
        FileOutputStream out = new FileOutputStream(rom);
        // The whole body is read into memory before it is written to the file.
        out.write(response.body().bytes());
        out.close();
        // The notice is posted to the main looper so the callback may touch views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                downCallBack.onDeviceDownloadSuccess(rom.getPath());
            }
        });
    }
}
