package com.quamera.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Нативная загрузка файла через системный DownloadManager.
 * Уведомление показывается во время и после загрузки. Файл
 * сохраняется в публичный Downloads/ и появляется в списке
 * загрузок/файлов.
 */
@CapacitorPlugin(name = "FileDownload")
public class FileDownloadPlugin extends Plugin {

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String filename = call.getString("filename");
        if (url == null || url.isEmpty()) {
            call.reject("URL пуст");
            return;
        }
        if (filename == null || filename.isEmpty()) {
            filename = "quamera-file";
        }
        try {
            // DownloadManager.Request accepts only http and https URIs and throws otherwise; the
            // catch below turns that into a rejection.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // показывать уведомление во время и после загрузки
            req.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            // The title is the filename, which falls back to "quamera-file" when none is given, so
            // the notification always has a name.
            req.setTitle(filename);
            // сохраняем в публичную папку Downloads/{filename}
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            req.allowScanningByMediaScanner();
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                call.reject("DownloadManager недоступен");
                return;
            }
            // enqueue only schedules the transfer, so resolve means queued, not finished.
            dm.enqueue(req);
            call.resolve();
        } catch (Exception e) {
            // Exception messages may be null, so a generic text is sent instead.
            call.reject(e.getMessage() != null ? e.getMessage() : "Ошибка загрузки");
        }
    }
}
