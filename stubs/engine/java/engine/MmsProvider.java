// Stand-in for the device's MMS provider (authority mms): messages, their addresses and their parts, whose
// bytes are the file named in the part's _data.
package engine;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.util.List;

public class MmsProvider extends SqlProvider {
    public MmsProvider() {
        super("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, date INTEGER, date_sent INTEGER, msg_box INTEGER,"
                        + " read INTEGER)",
                "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT)",
                "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, _data TEXT, text TEXT)");
    }

    /** mms, mms/#, mms/part, mms/part/#, and mms/#/addr or mms/#/part for the rows of one message. */
    @Override
    protected String[] route(List<String> segments) {
        if (segments.isEmpty()) {
            return new String[]{"pdu"};
        }
        if (segments.get(0).equals("part")) {
            return tableOrRow(segments, "part");
        }
        if (segments.size() == 1) {
            return new String[]{"pdu", "_id", segments.get(0)};
        }
        if (segments.size() == 2 && (segments.get(1).equals("addr") || segments.get(1).equals("part"))) {
            return new String[]{segments.get(1), segments.get(1).equals("addr") ? "msg_id" : "mid", segments.get(0)};
        }
        return null;
    }

    /** mms/part/#: opens the file in the part's _data. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openFileHelper(uri, mode);
    }
}
