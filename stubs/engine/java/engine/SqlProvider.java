// Stand-in base for the device's content providers: each table is a URI path over an in-memory SQLite database.
package engine;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public abstract class SqlProvider extends ContentProvider {
    protected SQLiteDatabase db;
    private final String[] ddl;

    protected SqlProvider(String... ddl) {
        this.ddl = ddl;
    }

    /**
     * Which rows a URI names, from its path segments (the query part is ignored): {table} for the
     * whole table, or {table, column, value} for the rows whose column holds value.
     */
    protected abstract String[] route(List<String> segments);

    /** The usual routes: "table" for the table, "table/#" for one row by _id, for each of tables. */
    protected static String[] tableOrRow(List<String> segments, String... tables) {
        for (String table : tables) {
            if (segments.size() == 1 && segments.get(0).equals(table)) {
                return new String[]{table};
            }
            if (segments.size() == 2 && segments.get(0).equals(table)) {
                return new String[]{table, "_id", segments.get(1)};
            }
        }
        return null;
    }

    private String[] target(Uri uri) {
        String[] target = route(uri.getPathSegments());
        if (target == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return target;
    }

    private static String where(String[] target, String selection) {
        if (target.length == 1) {
            return selection;
        }
        return selection == null ? target[1] + "=?" : target[1] + "=? AND (" + selection + ")";
    }

    private static String[] args(String[] target, String[] selectionArgs) {
        if (target.length == 1) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = target[2];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String statement : ddl) {
            db.execSQL(statement);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] target = target(uri);
        // SQLiteDatabase.query takes sortOrder as it is, so "date DESC LIMIT 1" passes.
        return db.query(target[0], projection, where(target, selection), args(target, selectionArgs), null, null, sortOrder);
    }

    /** Returns the URI (without its query part) with the new row's id appended, or null on failure. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] target = target(uri);
        ContentValues row = new ContentValues(values);
        if (target.length > 1) {
            row.put(target[1], target[2]);
        }
        long id = db.insert(target[0], null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        return db.update(target[0], values, where(target, selection), args(target, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] target = target(uri);
        return db.delete(target[0], where(target, selection), args(target, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
