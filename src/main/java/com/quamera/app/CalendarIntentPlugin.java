/*
 * Opens the calendar app's new-event screen, prefilled from the call's options. addEvent requires
 * a non-empty title and adds description, location, start and end as extras only when each one is
 * present. It then starts ACTION_INSERT on Events.CONTENT_URI. Nothing is written to the calendar
 * here; the call resolves once the screen opens and rejects if it cannot be launched.
 */
package com.quamera.app;

import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Добавление события в календарь через системный экран нового
 * события. Сохраняет событие сам пользователь в приложении календаря.
 */
@CapacitorPlugin(name = "CalendarIntent")
public class CalendarIntentPlugin extends Plugin {

    @PluginMethod
    public void addEvent(PluginCall call) {
        String title = call.getString("title");
        if (title == null || title.isEmpty()) {
            call.reject("Название пусто");
            return;
        }
        // The title is the only required field, so a call with just a title still opens a valid
        // form.
        Intent intent = new Intent(Intent.ACTION_INSERT, Events.CONTENT_URI).putExtra(Events.TITLE, title);
        // необязательные поля передаём, только если они заданы
        String description = call.getString("description");
        if (description != null) intent.putExtra(Events.DESCRIPTION, description);
        String location = call.getString("location");
        if (location != null) intent.putExtra(Events.EVENT_LOCATION, location);
        // start и end — миллисекунды с начала эпохи
        Long start = call.getLong("start");
        // Unboxing stores the extras as long values; end is not checked against start, and both
        // are passed through unchanged.
        if (start != null) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.longValue());
        Long end = call.getLong("end");
        if (end != null) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.longValue());
        try {
            // Starting the activity is the only step that can fail after validation, so it alone
            // sits in the try.
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // ActivityNotFoundException, когда нет приложения календаря
            call.reject(e.getMessage() != null ? e.getMessage() : "Календарь недоступен");
        }
    }
}
