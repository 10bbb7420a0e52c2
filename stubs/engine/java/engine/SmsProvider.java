// Stand-in for the device's SMS provider (authority sms): content://sms itself is the message table.
package engine;

import java.util.List;

public class SmsProvider extends SqlProvider {
    public SmsProvider() {
        super("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, date_sent INTEGER,"
                + " body TEXT, type INTEGER, read INTEGER)");
    }

    @Override
    protected String[] route(List<String> segments) {
        if (segments.isEmpty()) {
            return new String[]{"sms"};
        }
        return segments.size() == 1 ? new String[]{"sms", "_id", segments.get(0)} : null;
    }
}
