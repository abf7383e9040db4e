/*
 * Robolectric tests drive the KanadeClock widget provider in three ways: widgets being placed, its
 * scheduled alarm firing, and a broadcast of its action with no widgets. Each test runs its step
 * inside inOneMinute so the expected minute cannot drift. assertDrawnAndScheduled then checks
 * every placed widget's time text and picture against that minute, and requires exactly one RTC
 * alarm just after the next minute. Tests change the JVM default time zone, and restoreZone puts
 * it back after each one.
 */
package com.callanix.kanade.kanadeclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.TimeZone;
import java.util.function.LongConsumer;

@RunWith(RobolectricTestRunner.class)
public class KanadeClockTest {

    /**
     * Indexed by the displayed minute modulo 4, so minutes 00, 04 and 08 all expect the first
     * drawable.
     */
    static final int[] PICTURES = {R.drawable.yumir_kanade, R.drawable.yumir_kanade_1, R.drawable.yumir_kanade3, R.drawable.yumir_kanade2};

    final TimeZone zone = TimeZone.getDefault();
    final Context context = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    /**
     * Stays empty until a test places widgets, so the per-widget checks are skipped in the
     * broadcast-only case.
     */
    int[] ids = {};

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void placingDrawsAndSchedules() {
        assertDrawnAndScheduled(inOneMinute(m -> ids = host.createWidgets(KanadeClock.class, R.layout.kanade_clock, 2)));
    }

    @Test
    public void alarmRedrawsAndReschedules() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        ids = host.createWidgets(KanadeClock.class, R.layout.kanade_clock, 2);
        // The zone changes after placing, so the check fails unless the alarm redraw reads the
        // zone again, because %tR formats in the current default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        assertDrawnAndScheduled(inOneMinute(m -> fireAlarm()));
    }

    @Test
    public void picturesByMinuteAndNoWidget() {
        assertDrawnAndScheduled(inOneMinute(m -> {
            context.sendBroadcast(new Intent(context, KanadeClock.class).setAction(KanadeClock.ACTION_NAME));
            shadowOf(Looper.getMainLooper()).idle();
        }));
        ids = host.createWidgets(KanadeClock.class, R.layout.kanade_clock, 1);
        for (int i = 0; i < 4; i++) {
            int remainder = i;
            inOneMinute(m -> {
                // Shifts local time by 0 to 3 minutes so that the local minute modulo 4 equals i;
                // m % 4 = 3 and i = 0 give offset 1, that is GMT+00:01.
                TimeZone.setDefault(TimeZone.getTimeZone("GMT+00:0" + (remainder - m % 4 + 4) % 4));
                fireAlarm();
            });
            assertEquals(PICTURES[i], picture(ids[0]));
        }
    }

    /** Repeats the step until no minute turns over during it; returns that epoch minute. */
    static long inOneMinute(LongConsumer step) {
        long minute;
        do {
            minute = System.currentTimeMillis() / 60000;
            step.accept(minute);
        } while (minute != System.currentTimeMillis() / 60000);
        return minute;
    }

    void fireAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The broadcast sent by the alarm is only handled once the paused main looper is idled, so
        // views must not be read before this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int picture(int id) {
        ImageView image = host.getViewFor(id).findViewById(R.id.imageView);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    void assertDrawnAndScheduled(long minute) {
        String time = String.format("%tR", minute * 60000);
        for (int id : ids) {
            assertEquals(time, ((TextView) host.getViewFor(id).findViewById(R.id.textView)).getText().toString());
            assertEquals(PICTURES[Integer.parseInt(time.substring(3)) % 4], picture(id));
        }
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().type);
        // The trigger must fall within one second after the next minute boundary; minute 100 gives
        // a boundary of 6,060,000 ms, so a trigger at 6,060,250 is 250 ms late.
        long late = alarms.peekNextScheduledAlarm().triggerAtTime - (minute + 1) * 60000;
        assertTrue(late + " ms after the next minute", late >= 0 && late < 1000);
    }
}
