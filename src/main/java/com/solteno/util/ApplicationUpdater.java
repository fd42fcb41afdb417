package com.solteno.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.galdavex.netcab.BuildConfig;
import com.galdavex.netcab.R;
import com.solteno.SendMessageTask;
import com.solteno.requests.GetNewestAppVersion;
import com.solteno.responses.GetNewestAppVersionResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Admin-mode "update app" menu item: asks the server for the newest published version; when it is
 * newer than this build, its package is downloaded into external storage and handed to the
 * system's installer. The package is stored before it is installed, so the write permission is
 * asked first with REQUEST_CODE_WRITE; MainActivity calls checkForUpdate again when the answer
 * comes, whatever it is.
 */
public class ApplicationUpdater {

    private static final int REQUEST_CODE_WRITE = 1341;

    private Activity activity;
    /**
     * The permission is asked once, so a refusal does not ask again from the answer's callback.
     */
    private boolean writePermissionAsked = false;

    public ApplicationUpdater(Activity activity) {
        this.activity = activity;
    }

    public void checkForUpdate() {
        if (!writePermissionAsked && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            writePermissionAsked = true;
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_WRITE);
            return;
        }

        SendMessageTask task = new SendMessageTask((request, response) -> {
            if (!(response instanceof GetNewestAppVersionResponse) || response.getResponse() != 0) {
                Toast.makeText(activity, R.string.app_update_failed, Toast.LENGTH_LONG).show();
            } else if (((GetNewestAppVersionResponse) response).VersionCode > BuildConfig.VERSION_CODE) {
                download(((GetNewestAppVersionResponse) response).FileName);
            } else {
                Toast.makeText(activity, R.string.app_up_to_date, Toast.LENGTH_LONG).show();
            }
        }, activity.getApplicationContext());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GetNewestAppVersion());
    }

    /**
     * Downloads the package from the server's /app/ folder into the external downloads folder,
     * then starts the installer on it.
     */
    private void download(String fileName) {
        new Thread(() -> {
            File file = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), fileName);
            Request request = new Request.Builder().url("https://" + AppSettings.getHost() + "/app/" + fileName).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful())
                    throw new java.io.IOException("HTTP " + response.code());
                file.getParentFile().mkdirs();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
                activity.runOnUiThread(() -> install(file));
            } catch (Exception e) {
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.app_update_failed, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void install(File file) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
