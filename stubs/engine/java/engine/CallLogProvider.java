// Stand-in for the device's call log provider (authority call_log): the calls table.
package engine;

import java.util.List;

public class CallLogProvider extends SqlProvider {
    public CallLogProvider() {
        super("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER,"
                + " duration INTEGER, logtype INTEGER)");
    }

    @Override
    protected String[] route(List<String> segments) {
        return tableOrRow(segments, "calls");
    }
}
