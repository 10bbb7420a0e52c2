// Stand-in for the device's media store (authority media): content://media/external/<kind>/media is
// the table of that kind (images, video, audio), .../media/<id> one row; _data is the file's path.
package engine;

import java.util.Arrays;
import java.util.List;

public class MediaProvider extends SqlProvider {
    public MediaProvider() {
        super("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT)",
                "CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT)",
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT)");
    }

    @Override
    protected String[] route(List<String> segments) {
        if (segments.size() < 3 || !segments.get(0).equals("external") || !segments.get(2).equals("media")
                || !Arrays.asList("images", "video", "audio").contains(segments.get(1))) {
            return null;
        }
        if (segments.size() == 3) {
            return new String[]{segments.get(1)};
        }
        return segments.size() == 4 ? new String[]{segments.get(1), "_id", segments.get(3)} : null;
    }
}
