// Stand-in for androidx's ProfileInstaller.writeProfile and its diagnostics. This host has no ART
// profile to install, so the writer only reports that result, through the executor it is given,
// as the library reports its results.
package androidx.profileinstaller;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.function.IntConsumer;

public final class ProfileInstaller {
    public static final int RESULT_NOT_WRITABLE = 4;

    /** Diagnostics that log each result. */
    public static final IntConsumer LOG_DIAGNOSTICS = code -> Log.d("ProfileInstaller", "profile result " + code);

    public static void writeProfile(Context context, Executor executor, IntConsumer diagnostics, boolean forceWriteProfile) {
        // forceWriteProfile is ignored here, unlike androidx, where it skips the already-installed
        // check.
        executor.execute(() -> diagnostics.accept(RESULT_NOT_WRITABLE));
    }
}
