// Stand-in for androidx's ProfileInstallerInitializer: at launch it starts the app's profile
// start-up (StartupTask mode 1) on the main thread, as the library does after the first frame.
package androidx.profileinstaller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.bridge.StartupTask;

public final class ProfileInstallerInitializer {
    public void create(Context context) {
        // Posted at once, whereas androidx waits for the first frame.
        new Handler(Looper.getMainLooper()).post(new StartupTask(this, context));
    }
}
