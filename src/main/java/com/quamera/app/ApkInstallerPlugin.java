package com.quamera.app;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Установка APK (например, обновления приложения): файл скачивается
 * в кэш приложения и открывается системным установщиком через
 * FileProvider.
 */
@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {

    @PluginMethod
    public void install(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("URL пуст");
            return;
        }
        try {
            // методы плагина выполняются не в UI-потоке, поэтому качаем синхронно
            File apk = new File(getContext().getCacheDir(), "update.apk");
            // Every install writes to the same cache file name, so a new download overwrites the
            // previous APK.
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Both streams close before disconnect runs in finally, so the file is complete when
            // the URI is built; an error status such as 404 makes getInputStream throw into the
            // catch.
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            // установщик читает файл по content:// URI с временным правом чтения
            Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(intent);
            // Only the launch is confirmed here; the result of the installation itself is never
            // reported back.
            call.resolve();
        } catch (Exception e) {
            // Exception messages may be null, so a generic text is sent instead.
            call.reject(e.getMessage() != null ? e.getMessage() : "Ошибка загрузки");
        }
    }
}
