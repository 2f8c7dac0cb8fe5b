package com.quamera.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Читает общий файл/текст, переданный системным «Поделиться», и отдаёт
 * веб-слою. Файл превращается в data:-URL (base64).
 *
 * Если файл <= 100 МБ — он отдаётся как data:-URL.
 * Если файл > 100 МБ — url не отдаётся.
 */
@CapacitorPlugin(name = "ShareReceiver")
public class ShareReceiverPlugin extends Plugin {

    // абсолютный лимит размера принимаемого файла (100 МБ)
    private static final long MAX_SHARE_BYTES = 100L * 1024 * 1024;

    /**
     * принимаем только content:// URI, и не из провайдеров самого приложения
     * (authority, начинающаяся с имени пакета, отклоняется)
     */
    private boolean isAcceptableShare(Uri uri) {
        // Only content URIs pass, so file URIs and other schemes are refused.
        if (!"content".equalsIgnoreCase(uri.getScheme())) return false;
        String auth = uri.getAuthority();
        if (auth == null || auth.isEmpty()) return false;
        int at = auth.lastIndexOf('@');
        String host = at >= 0 ? auth.substring(at + 1) : auth;
        // This is a prefix test: any authority starting with the package name is refused,
        // including longer names that merely share that prefix.
        return !host.startsWith(getContext().getPackageName());
    }

    @PluginMethod
    public void getShared(PluginCall call) {
        JSObject ret = new JSObject();
        Intent intent = getActivity() != null ? getActivity().getIntent() : null;
        // Only ACTION_SEND is handled, and any other action reports hasShare false.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) {
            ret.put("hasShare", false);
            call.resolve(ret);
            return;
        }
        String mime = intent.getType();
        ret.put("type", mime != null ? mime : "");
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        boolean hasFile = false;
        if (stream != null && isAcceptableShare(stream)) {
            try (InputStream in = getContext().getContentResolver().openInputStream(stream)) {
                // читаем ПОЛНОСТЬЮ в память: для >100 МБ это провал (OOM или
                // долгий фриз), поэтому на абсолютном лимите обрываем чтение,
                // а не копируем дальше
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                long total = 0;
                boolean tooLarge = false;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    // The limit is checked before writing, so at most 104857600 bytes are
                    // buffered, and a file of exactly that size is still accepted.
                    if (total > MAX_SHARE_BYTES) {
                        tooLarge = true;
                        break;
                    }
                    out.write(buf, 0, n);
                }
                if (!tooLarge) {
                    String m = (mime != null) ? mime : "application/octet-stream";
                    // Base64 grows data by about 4/3, so a 100 MB file yields a string of roughly
                    // 133 MB.
                    String data = "data:" + m + ";base64,"
                        + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                    ret.put("url", data);
                    hasFile = true;
                }
                // tooLarge: не отдаём url, hasFile=false
            } catch (Exception ignored) {}
        }
        // A failed read leaves hasFile false, and any text is still returned.
        if (text != null) ret.put("text", text);
        // hasShare=true и когда есть файл, и когда только текст
        ret.put("hasShare", hasFile || (text != null));
        // сбрасываем action, чтобы этот share не был отдан повторно
        intent.setAction(Intent.ACTION_MAIN);
        call.resolve(ret);
    }
}
