/*
 * Robolectric tests for three launch-time paths: the monitor service started through the native
 * channel, the home-screen widget with its manifest entry, and the delayed profile start-up. Each
 * test drives the app the way Dart or the system would, through the Dart helper or Robolectric's
 * builders. It then checks what the Android shadows recorded: started intents, foreground
 * notifications and types, views and logs. The service test also reads the newest event type the
 * Dart helper received, to see which state the service reported last.
 */
package com.galralio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.startup.InitializationProvider;
import app.bridge.StartupTask;

@RunWith(RobolectricTestRunner.class)
public class ServiceWidgetStartupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Extras hold a CharSequence; String.valueOf turns a missing key into the text "null" instead
     * of throwing, so a failed assertion shows it plainly.
     */
    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /**
     * Indexes types() by the size of events, so the two lists must line up one to one.
     */
    private String lastType(Dart dart) {
        return (String) dart.types().get(dart.events.size() - 1);
    }

    @Test
    public void monitorServiceRunsInTheForegroundWithTheGivenTexts() {
        Dart dart = new Dart();
        Map<String, Object> texts = new HashMap<>();
        texts.put("title", "Ride");
        texts.put("text", "GPS on");
        // startService only answers true and queues the intent; Robolectric does not run started
        // services, so the service is built by hand from that intent below.
        assertEquals(true, dart.value("startService", texts));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());

        MonitorService service = Robolectric.buildService(MonitorService.class, started).create().get();
        // Creating the service does not go to the foreground; onStartCommand with start id 1 does,
        // and it must not ask to be restarted.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(started, 0, 1));
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ride", text(shown, Notification.EXTRA_TITLE));
        assertEquals("GPS on", text(shown, Notification.EXTRA_TEXT));
        // Without the fine-location grant, only the connected-device type is requested.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, service.getForegroundServiceType());
        assertEquals("fgs_ready", lastType(dart));

        // After the grant, a second start command on the same instance adds the location type,
        // OR-ed with connected-device.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service.onStartCommand(started, 0, 2);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
                service.getForegroundServiceType());

        // The same map is reused; updateServiceText reposts the notification under id 1 through
        // NotificationManager, with no new start command.
        texts.put("text", "GPS lost");
        dart.call("updateServiceText", texts);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("GPS lost", text(shadowOf(nm).getNotification(1), Notification.EXTRA_TEXT));

        // Removing the task from recents must reach Dart as task_removed.
        service.onTaskRemoved(null);
        assertEquals("task_removed", lastType(dart));

        // A fresh instance whose startForeground throws SecurityException, as the platform can
        // when a type is not allowed, must report fgs_failed and stop itself rather than crash.
        MonitorService failing = Robolectric.buildService(MonitorService.class, started).create().get();
        shadowOf(failing).setThrowInStartForeground(new SecurityException("no type allowed"));
        failing.onStartCommand(started, 0, 1);
        assertEquals("fgs_failed", lastType(dart));
        assertTrue(shadowOf(failing).isStoppedBySelf());
    }

    @Test
    public void widgetOpensTheAppAndTheManifestRegistersIt() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(widget2.class, 0x7f090009);
        View view = shadowOf(widgets).getViewFor(id);
        // performClick returns true only when the view has a click handler, so an unwired view
        // fails here before the intent check.
        assertTrue(view.findViewById(0x7f07002e).performClick());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // GET_META_DATA is required, or activityInfo.metaData would be null; the first matching
        // receiver in this package must be widget2, pointing at R.xml.widget2_info.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(widget2.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals(R.xml.widget2_info, receivers.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
    }

    @Test
    public void profileStartUpWaitsFiveToSixSecondsThenWritesInTheBackground() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The system creates the manifest's start-up provider at launch; Robolectric leaves that to tests.
        Robolectric.buildContentProvider(InitializationProvider.class).create();
        // idle() runs the tasks due now, so the initializer's post runs and StartupTask schedules
        // its delayed step; example: a step due 5,400 ms after now gives delay 5400, which passes.
        main.idle();
        long delay = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue(String.valueOf(delay), delay >= 5000 && delay < 6000);

        // Advancing by the delay runs that step; its log line can come from another thread, so the
        // loop polls up to 500 × 10 ms, about 5 s.
        main.idleFor(Duration.ofMillis(delay));
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("ProfileInstaller").isEmpty(); i++) Thread.sleep(10);
        assertFalse(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty());

        // Mode 3 hands the writer the direct executor: its report is there when run() returns.
        ShadowLog.clear();
        new StartupTask(app, 3).run();
        // Exactly one line, right after clearing, shows the diagnostics ran once before run()
        // returned.
        assertEquals(1, ShadowLog.getLogsForTag("ProfileInstaller").size());
    }
}
