// Stand-in for the device's contacts provider (authority com.android.contacts): raw contacts, their data rows and display photos.
package engine;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * route() names only raw_contacts and data, so the contacts rows filled by the trigger are not a
 * routed table here, unlike on a device. A display photo is served read-only from the photo row's
 * data15 blob whatever the mode. The device's provider keeps full-size display photos apart from
 * that thumbnail column and lets them be written.
 */
public class ContactsProvider extends SqlProvider {
    public ContactsProvider() {
        super("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT,"
                        + " account_type TEXT, aggregation_mode INTEGER, deleted INTEGER DEFAULT 0)",
                // Nothing is aggregated here: each raw contact is its own contact. Contacts are numbered apart
                // from raw contacts (here from 1001), as on a device, where one contact joins several raw contacts.
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)",
                "INSERT INTO sqlite_sequence (name, seq) VALUES ('contacts', 1000)",
                "CREATE TRIGGER raw_contact_added AFTER INSERT ON raw_contacts BEGIN INSERT INTO contacts VALUES (NULL);"
                        + " UPDATE raw_contacts SET contact_id=last_insert_rowid() WHERE _id=new._id; END",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
                        + " data8 TEXT, data9 TEXT, data10 TEXT, data14 TEXT, data15 BLOB, photo_id INTEGER)",
                "CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN"
                        + " DELETE FROM data WHERE raw_contact_id=old._id; END");
    }

    @Override
    protected String[] route(List<String> segments) {
        return tableOrRow(segments, "raw_contacts", "data");
    }

    /** contacts/#/display_photo and raw_contacts/#/display_photo: the bytes of the photo row, with their length. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 || !ContactsContract.Contacts.Photo.DISPLAY_PHOTO.equals(segments.get(2))) {
            throw new FileNotFoundException(uri.toString());
        }
        String by = segments.get(0).equals("contacts") ? "contact_id" : "_id";
        byte[] photo = null;
        try (Cursor cursor = db.rawQuery("SELECT data15 FROM data WHERE mimetype=? AND data15 IS NOT NULL"
                        + " AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + by + "=?)",
                new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, segments.get(1)})) {
            if (cursor.moveToFirst()) {
                photo = cursor.getBlob(0);
            }
        }
        if (photo == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            File file = File.createTempFile("display_photo", null, getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return new AssetFileDescriptor(fd, 0, photo.length);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }
}
