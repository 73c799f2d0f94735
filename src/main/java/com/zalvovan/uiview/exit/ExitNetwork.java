/*
 * Network calls behind the exit dialog, all run through HttpAsyncTask with GET.
 * requestExitViewInfo builds the info request URL from the game code, app version, market and user
 * id, and passes the response to the caller's listener. getBitmap downloads an image, saves it in
 * the app's files directory under the URL's last path segment, and then reports to a
 * GetBitmapListener. ExitDialog later loads the image from that same file name.
 */
package com.zalvovan.uiview.exit;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class ExitNetwork {

    private static final String TAG = ExitNetwork.class.getName();

    public static void requestExitViewInfo(Context context, String url, String userId, HttpAsyncTask.HttpAsyncTaskListener listener) {

        Log.d(TAG, "Request popupInfo");

        StringBuffer buffer = new StringBuffer();
        buffer.append(url);
        // Each value is appended to the query exactly as returned, together with the fixed
        // platform=NMP parameter.
        buffer.append("?gameCode=" + Configuration.getGameCode());
        buffer.append("&version=" + Utils.getAppVersion(context));
        buffer.append("&market=" + Configuration.getMarket());
        buffer.append("&userId=" + userId);
        buffer.append("&platform=NMP");

        HttpAsyncTask asyncTask = new HttpAsyncTask(buffer.toString(), "GET");
        // An empty header map; the request sends no extra headers.
        Map<String, String> header = new HashMap<String, String>();

        asyncTask.execute(header, listener);
    }

    public static void getBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
        requestBitmap(context, url, getBitmapListener);
    }

    private static void requestBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {
        HttpAsyncTask asyncTask = new HttpAsyncTask(url, "GET");
        asyncTask.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {

            @Override
            public void onReceive(Result result, Bitmap bitmap) {
                if (result.isSuccess()) {
                    int index = url.lastIndexOf('/');
                    String fileName = url.substring(index + 1);
                    saveBitmapToFile(context, fileName, bitmap);
                    // Code 0 means success and -1 means failure, in which case the bitmap is null.
                    // The listener still gets 0 if saving the file failed, because
                    // saveBitmapToFile only prints the exception.
                    getBitmapListener.onGet(0, bitmap);
                } else {
                    getBitmapListener.onGet(-1, null);
                }
            }
        });
    }

    private static void saveBitmapToFile(Context context, String fileName, Bitmap bitmap) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            // try-with-resources closes the stream even if compress throws. An existing file with
            // the same name is overwritten.
            try (OutputStream out = new FileOutputStream(file)) {
                // The image is always stored as JPEG at quality 100, whatever the file's
                // extension.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface GetBitmapListener {
        public void onGet(int code, Bitmap bitmap);
    }
}
