/*
 * Builds the ongoing notification that the monitor service shows and checks one permission for the
 * app's own process. The title and text are read from MonitorService's static fields each time a
 * notification is built, so new text needs a new build. The instance methods are empty hooks that
 * the window controllers override to hide the system bars and set how they behave.
 */
package a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.galralio.MonitorService;

/**
 * The monitor's notification and the permission check, and the base of the window controllers,
 * which override the bar methods. The base has no window, so its bar methods do nothing.
 */
public class PlatformCompat {
    /**
     * Used both to create the channel and to build the notification, so the two always match.
     */
    public static final String CHANNEL_ID = "monitor";

    /** Title and text come from MonitorService's fields, which startService and updateServiceText set. */
    public static Notification buildNotification(final Context ctx) {
        final Notification.Builder builder;
        // The channel is created on every build, and creating a channel that already exists with
        // the same values changes nothing. IMPORTANCE_LOW shows it without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            // A notification without a channel is dropped from API 26 on.
            ctx.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Monitor", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(ctx);
        }
        // Ongoing means the user cannot swipe the notification away while the service runs.
        return builder
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(MonitorService.notificationTitle)
                .setContentText(MonitorService.notificationText)
                .setOngoing(true)
                .build();
    }

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), on every API level. */
    public static int checkPermission(final Context ctx, final String permission) {
        // Passing the app's own pid and uid makes the answer reflect only what this app was
        // granted.
        return ctx.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public void hideBars() {
    }

    public void applyBarsBehavior() {
    }
}
