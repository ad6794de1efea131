/*
 * Stands in for the storage of the phone's telephony, call-log and RCS content providers, which
 * Robolectric lacks: one SQLite database (the tables of the real providers, trimmed to the columns
 * they publish) shared by SmsProvider, MmsProvider, MmsSmsProvider, CallLogProvider and
 * RcsProvider, and the insert, query, update, delete and openFile they have in common. Bytes of a
 * row (MMS part data, RCS file transfers) are kept in files under the context's files dir.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class TableProvider extends ContentProvider {
    /** The tables of all stand-ins, in the column names and types of the real providers. */
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1,"
                + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER,"
                + " read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT,"
                + " ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER,"
                + " pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER,"
                + " tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER,"
                + " read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER,"
                + " d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                + " seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT,"
                + " cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)",
        "CREATE TABLE IF NOT EXISTS addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER,"
                + " contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
        "CREATE TABLE IF NOT EXISTS canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " address TEXT)",
        "CREATE TABLE IF NOT EXISTS threads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " date INTEGER DEFAULT 0, recipient_ids TEXT)",
        // One row per thread, its date, count and snippet taken from its newest SMS or MMS (MMS
        // dates are in seconds); a thread with no messages keeps the date it was made.
        "CREATE VIEW IF NOT EXISTS conversations AS SELECT _id, _id AS thread_id,"
                + " CASE WHEN message_count > 0 THEN MAX(sms_date, mms_date) ELSE date END AS date,"
                + " message_count, recipient_ids,"
                + " CASE WHEN mms_date > sms_date THEN mms_snippet ELSE sms_snippet END AS snippet,"
                + " 0 AS snippet_cs, unread = 0 AS read, 0 AS archived, 0 AS type, 0 AS error,"
                + " mms_count > 0 AS has_attachment FROM (SELECT t._id AS _id, t.date AS date,"
                + " t.recipient_ids AS recipient_ids,"
                + " COALESCE((SELECT MAX(date) FROM sms WHERE thread_id = t._id), 0) AS sms_date,"
                + " COALESCE((SELECT MAX(date) * 1000 FROM pdu WHERE thread_id = t._id), 0)"
                + " AS mms_date,"
                + " (SELECT body FROM sms WHERE thread_id = t._id ORDER BY date DESC LIMIT 1)"
                + " AS sms_snippet,"
                + " (SELECT sub FROM pdu WHERE thread_id = t._id ORDER BY date DESC LIMIT 1)"
                + " AS mms_snippet,"
                + " (SELECT COUNT(*) FROM pdu WHERE thread_id = t._id) AS mms_count,"
                + " (SELECT COUNT(*) FROM sms WHERE thread_id = t._id)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = t._id) AS message_count,"
                + " (SELECT COUNT(*) FROM sms WHERE thread_id = t._id AND read = 0)"
                + " + (SELECT COUNT(*) FROM pdu WHERE thread_id = t._id AND read = 0) AS unread"
                + " FROM threads t)",
        "CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " presentation INTEGER NOT NULL DEFAULT 1,"
                + " post_dial_digits TEXT NOT NULL DEFAULT '', via_number TEXT NOT NULL DEFAULT '',"
                + " date INTEGER, duration INTEGER, data_usage INTEGER, type INTEGER,"
                + " features INTEGER NOT NULL DEFAULT 0, subscription_component_name TEXT,"
                + " subscription_id TEXT, phone_account_address TEXT,"
                + " phone_account_hidden INTEGER NOT NULL DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT,"
                + " countryiso TEXT, voicemail_uri TEXT, is_read INTEGER, geocoded_location TEXT,"
                + " lookup_uri TEXT, matched_number TEXT, normalized_number TEXT,"
                + " photo_id INTEGER NOT NULL DEFAULT 0, photo_uri TEXT, formatted_number TEXT,"
                + " add_for_all_users INTEGER NOT NULL DEFAULT 1, last_modified INTEGER DEFAULT 0,"
                + " transcription TEXT, transcription_state INTEGER NOT NULL DEFAULT 0,"
                + " block_reason INTEGER NOT NULL DEFAULT 0, call_screening_component_name TEXT,"
                + " call_screening_app_name TEXT, missed_reason INTEGER NOT NULL DEFAULT 0,"
                + " priority INTEGER NOT NULL DEFAULT 0, subject TEXT, location TEXT,"
                + " composer_photo_uri TEXT, is_business_call INTEGER NOT NULL DEFAULT 0,"
                + " asserted_display_name TEXT,"
                + " is_call_log_phone_account_migration_pending INTEGER NOT NULL DEFAULT 0)",
        // RCS: the columns the app reads back from a chat row, and a file transfer's date
        "CREATE TABLE IF NOT EXISTS chat (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
                + " body TEXT, date INTEGER, type INTEGER, read INTEGER, seen INTEGER)",
        "CREATE TABLE IF NOT EXISTS ft (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER)",
    };

    private static SQLiteDatabase database;
    private static String databasePath;

    /**
     * What a Uri addresses: a table, the rows it narrows to (where, with one argument), values an
     * insert through it takes from the Uri, the Uri an inserted row is named under, and the row id
     * when it names one row.
     */
    protected static final class Target {
        final String table;
        final String where;
        final String whereArg;
        final ContentValues defaults = new ContentValues();
        final Uri itemBase;
        final String id;

        private Target(String table, String where, String whereArg, Uri itemBase, String id) {
            this.table = table;
            this.where = where;
            this.whereArg = whereArg;
            this.itemBase = itemBase;
            this.id = id;
        }

        static Target all(String table, Uri itemBase) {
            return new Target(table, null, null, itemBase, null);
        }

        static Target row(String table, String id, Uri itemBase) {
            return new Target(table, "_id = ?", id, itemBase, id);
        }

        /** The rows whose column holds value; an insert sets that column. */
        static Target narrowed(String table, String column, String value, Uri itemBase) {
            Target target = new Target(table, column + " = ?", value, itemBase, null);
            target.defaults.put(column, value);
            return target;
        }
    }

    /** The one database of all stand-ins of this application (a new test gets a new one). */
    static synchronized SQLiteDatabase database(Context context) {
        String path = context.getDatabasePath("phone-stubs.db").getPath();
        if (database == null || !database.isOpen() || !path.equals(databasePath)) {
            if (database != null && database.isOpen()) database.close();
            new File(path).getParentFile().mkdirs();
            database = SQLiteDatabase.openOrCreateDatabase(path, null);
            for (String statement : SCHEMA) database.execSQL(statement);
            databasePath = path;
        }
        return database;
    }

    static boolean isId(String segment) {
        return segment.matches("[0-9]+");
    }

    /** The Target of a Uri this provider serves, or null. */
    protected abstract Target target(Uri uri);

    /** Whether rows of the table have bytes that openFile reads and writes. */
    protected boolean hasBytes(String table) {
        return false;
    }

    /** Completes a row about to be inserted, as the real provider does. */
    protected void beforeInsert(Target target, ContentValues row) {
    }

    /** Drops what hangs on a deleted row: its bytes, and in subclasses its dependent rows. */
    protected void deleted(String table, long id) {
        file(table, id).delete();
    }

    protected SQLiteDatabase db() {
        return database(getContext());
    }

    protected File file(String table, long id) {
        return new File(getContext().getFilesDir(), "phone-stubs/" + table + "/" + id);
    }

    private Target require(Uri uri) {
        Target target = target(uri);
        if (target == null) throw new IllegalArgumentException("Unknown URI " + uri);
        return target;
    }

    /** The caller's selection first, so its numbered arguments keep their numbers. */
    private static String where(Target target, String selection) {
        if (target.where == null) return selection;
        if (selection == null || selection.isEmpty()) return target.where;
        return "(" + selection + ") AND " + target.where;
    }

    private static String[] arguments(Target target, String[] selectionArgs) {
        if (target.where == null) return selectionArgs;
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] arguments = new String[count + 1];
        if (count > 0) System.arraycopy(selectionArgs, 0, arguments, 0, count);
        arguments[count] = target.whereArg;
        return arguments;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target target = require(uri);
        return db().query(target.table, projection, where(target, selection),
                arguments(target, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target target = require(uri);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        row.putAll(target.defaults);
        beforeInsert(target, row);
        long id = db().insertOrThrow(target.table, "_id", row);
        return ContentUris.withAppendedId(target.itemBase, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = require(uri);
        return db().update(target.table, values, where(target, selection),
                arguments(target, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = require(uri);
        String where = where(target, selection);
        String[] arguments = arguments(target, selectionArgs);
        ArrayList<Long> ids = new ArrayList<>();
        try (Cursor rows = db().query(target.table, new String[] {"_id"}, where, arguments,
                null, null, null)) {
            while (rows.moveToNext()) ids.add(rows.getLong(0));
        }
        int count = db().delete(target.table, where, arguments);
        for (long id : ids) deleted(target.table, id);
        return count;
    }

    /** Opens the bytes of one row; reading bytes never written is FileNotFoundException. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target target = target(uri);
        if (target == null || target.id == null || !hasBytes(target.table)) {
            throw new FileNotFoundException("No files supported by provider at " + uri);
        }
        try (Cursor row = db().query(target.table, new String[] {"_id"}, target.where,
                new String[] {target.whereArg}, null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException("No row for " + uri);
        }
        File file = file(target.table, Long.parseLong(target.id));
        if (mode.contains("w")) {
            file.getParentFile().mkdirs();
        } else if (!file.exists()) {
            throw new FileNotFoundException("No data for " + uri);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
