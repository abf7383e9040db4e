/*
 * Runs the widget provider the way a home screen would and prints the results instead of asserting
 * them. Two widgets are placed, and their text, picture and next refresh are printed. Then the
 * scheduled alarm is delivered and the same state is printed again.
 */
package com.callanix.kanade.kanadeclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Date;

/** Does the launcher's part: places two widgets, then delivers the alarm they scheduled. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    final Context context = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    int[] ids;

    @Test
    public void start() {
        ids = host.createWidgets(KanadeClock.class, R.layout.kanade_clock, 2);
        print();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm's broadcast is handled only when the main looper is idled, so this must run
        // before the second print.
        shadowOf(Looper.getMainLooper()).idle();
        print();
    }

    void print() {
        for (int id : ids) {
            TextView text = host.getViewFor(id).findViewById(R.id.textView);
            ImageView image = host.getViewFor(id).findViewById(R.id.imageView);
            System.out.println("widget " + id + ": " + text.getText() + " "
                    + context.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId()));
        }
        // Date prints the trigger time in the default zone, showing when the next redraw is set.
        System.out.println("next refresh: " + new Date(alarms.peekNextScheduledAlarm().triggerAtTime));
    }
}
