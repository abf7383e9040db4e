/*
 * A home screen clock widget that shows the current time as HH:mm and swaps among four images as
 * the minute changes. Each redraw is followed by a one-shot alarm for the start of the next
 * minute. That alarm's broadcast comes back to onReceive, which redraws every instance and sets
 * the next alarm, so the refresh keeps going without any service.
 */
package com.callanix.kanade.kanadeclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class KanadeClock extends AppWidgetProvider {

    static final String ACTION_NAME = "KanadeClock.Update";
    static final String CLICK_ACTION_NAME = "KanadeClock.Click";
    static int[] widgetIds = null;
    static  AppWidgetManager widgetManager = null;

    //第一次放置或新增小工具时被呼叫
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int count = appWidgetIds.length;
        widgetIds = appWidgetIds;
        widgetManager = appWidgetManager;
        SetAlarm(context);
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < count; i++) {
            int appWidgetId = appWidgetIds[i];

            // To update a label

            updateAppWidget(context, appWidgetManager, appWidgetId, this);
        }
    }

    //第一次放置或新增小工具時被呼叫
    @Override
    public void onEnabled(Context context) {
    }

    //日後最後一個小工具被移除時被呼叫
    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class hands standard widget broadcasts on to onUpdate and the other callbacks.
        // The code below then redraws for every broadcast, whatever its action.
        super.onReceive(context, intent);
        ComponentName thisWidget = new ComponentName(context, KanadeClock.class);
        // Asking the manager for the ids each time means an alarm-driven redraw reaches every
        // placed instance, not only those passed to onUpdate.
        int[] allWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
        if(allWidgetIds != null) {
            for (int widgetId : allWidgetIds) {
                updateAppWidget(context, AppWidgetManager.getInstance(context), widgetId, this);
            }
        }
        SetAlarm(context);
    }

    public void SetAlarm(Context context)
    {
        Log.d("KanadeClock_D","setalarm");
        Intent myIntent = new Intent(context, KanadeClock.class);
        myIntent.setAction(ACTION_NAME);

        // The request code and intent are the same on every call, so set replaces any pending
        // alarm rather than adding another one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent,0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Schedule the next refresh at the start of the next minute
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // At 10:37:42, clearing the seconds gives 10:37:00, and adding a minute gives a trigger at
        // 10:38:00.
        calendar.set(Calendar.SECOND,0);

        calendar.add(Calendar.MINUTE,1);

        // RTC does not wake a sleeping device; a missed alarm is delivered on wake, and onReceive
        // schedules the next one.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(),pendingIntent);
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, KanadeClock provider) {

        Calendar c= Calendar.getInstance();
        // HOUR_OF_DAY gives 24-hour time, so 9:05 pm shows as "21:05".
        CharSequence widgetText = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.kanade_clock);
        views.setTextViewText(R.id.textView, widgetText);
        // Minute 37 gives index 1, yumir_kanade_1. The image changes every minute and repeats
        // every four minutes.
        int imageIndex = c.get(Calendar.MINUTE)%4;
        switch (imageIndex)
        {
            case 0:
                views.setImageViewResource(R.id.imageView, R.drawable.yumir_kanade);
            break;
            case 1:
                views.setImageViewResource(R.id.imageView, R.drawable.yumir_kanade_1);
                break;
            case 2:
                views.setImageViewResource(R.id.imageView, R.drawable.yumir_kanade3);
                break;
            case 3:
                views.setImageViewResource(R.id.imageView, R.drawable.yumir_kanade2);
                break;
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

    }

}
