// Stand-in for the native engine's SMS log results: each record or attachment it is handed is appended to the
// list that the engine keeps under the result's handle.
package engine;

import com.e1c.mobile.SMSLogImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(SMSLogImpl.class)
public class ShadowSMSLogImpl {
    @Implementation
    protected static void addRecordToResult(long ptr, String address, long date, long dateSent, String message,
                                            int messageType, int read) {
        Engine.record("SMSLogImpl.addRecordToResult", ptr, address, date, dateSent, message, messageType, read);
        Engine.<List<Object[]>>get(ptr).add(new Object[]{address, date, dateSent, message, messageType, read});
    }

    @Implementation
    protected static void addMMSRecord(long ptr, String messageId, String[] addresses, long date, long dateSent,
                                       String text, int messageType, int readed) {
        Engine.record("SMSLogImpl.addMMSRecord", ptr, messageId, addresses, date, dateSent, text, messageType, readed);
        Engine.<List<Object[]>>get(ptr).add(new Object[]{messageId, addresses, date, dateSent, text, messageType, readed});
    }

    @Implementation
    protected static void addMMSAttachment(long ptr, String mimeType, byte[] data) {
        Engine.record("SMSLogImpl.addMMSAttachment", ptr, mimeType, data);
        Engine.<List<Object[]>>get(ptr).add(new Object[]{mimeType, data});
    }
}
