// Stand-in for the native engine's call log results: each call it is handed is appended to the list that the
// engine keeps under the result's handle.
package engine;

import com.e1c.mobile.CallLogImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(CallLogImpl.class)
public class ShadowCallLogImpl {
    @Implementation
    protected static void addRecordToResult(long result, String number, long date, int callType, int duration) {
        Engine.record("CallLogImpl.addRecordToResult", result, number, date, callType, duration);
        Engine.<List<Object[]>>get(result).add(new Object[]{number, date, callType, duration});
    }
}
