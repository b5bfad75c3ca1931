// Stand-in for androidx's ServiceCompat.startForeground with a service type (API 29+).
package C;

import android.app.Notification;
import android.app.Service;

public final class ForegroundStarter {
    public static void start(Service service, Notification notification, int foregroundServiceType) {
        service.startForeground(1, notification, foregroundServiceType);
    }
}
