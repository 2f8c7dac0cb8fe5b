/*
 * Sets up the app's single activity, which registers the native plugins, asks for microphone and
 * camera permissions at launch, and answers the WebView's camera and microphone requests. It also
 * keeps the activity's intent current, so that ShareReceiverPlugin.getShared reads the latest
 * share.
 */
package com.quamera.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, where the bridge is built.
    registerPlugin(CalendarIntentPlugin.class);
    registerPlugin(ShareReceiverPlugin.class);
    registerPlugin(ApkInstallerPlugin.class);
    registerPlugin(FileDownloadPlugin.class);
    super.onCreate(savedInstanceState);
    // Запрос разрешений RECORD_AUDIO (микрофон) и CAMERA при запуске
    List<String> permissionsNeeded = new ArrayList<>();
    String[] requiredPerms = { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };
    for (String perm : requiredPerms) {
      if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
        permissionsNeeded.add(perm);
      }
    }
    // Only permissions not yet granted are asked for, so when both are already granted no dialog
    // appears.
    if (!permissionsNeeded.isEmpty()) {
      ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), 100);
    }
    // Запросы камеры и микрофона из WebView (например, getUserMedia({video,audio}))
    // подтверждаются автоматически, но только для страниц самого приложения.
    getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        runOnUiThread(() -> {
          Uri app = Uri.parse(getBridge().getAppUrl());
          Uri origin = request.getOrigin();
          List<String> allowed = new ArrayList<>();
          for (String resource : request.getResources()) {
            if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                || resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
              allowed.add(resource);
            }
          }
          if (origin != null && app.getScheme().equals(origin.getScheme())
              && app.getHost().equals(origin.getHost()) && app.getPort() == origin.getPort()
              && !allowed.isEmpty()) {
            request.grant(allowed.toArray(new String[0])); // только камера и микрофон
          } else {
            request.deny();
          }
        });
      }
    });
  }

  // Когда приложение получает новый intent (например, пользователь шарит
  // файл в уже запущенное приложение) — обновляем intent, чтобы плагин
  // мог его прочесть.
  @Override
  protected void onNewIntent(Intent intent) {
    // setIntent runs before super, so a later getIntent sees the new share instead of the launch
    // intent.
    setIntent(intent);
    super.onNewIntent(intent);
  }
}
