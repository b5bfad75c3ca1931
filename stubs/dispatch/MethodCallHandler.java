// Stand-in for Flutter's MethodChannel.MethodCallHandler.
package dispatch;

import invocation.MethodCall;
import reply.ResultCallback;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ResultCallback result);
}
