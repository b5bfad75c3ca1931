// Stand-in for androidx's HandlerCompat.createAsync (API 28+).
package o;

import android.os.Handler;
import android.os.Looper;

public final class i_2 {
    public static Handler a(Looper looper) {
        return Handler.createAsync(looper);
    }
}
