/*
 * Stand-in for the device's calendar provider (authority "com.android.calendar"), which
 * Robolectric lacks. It keeps calendars and events in its own in-memory SQLite tables. Inserts go
 * to "calendars" or "events"; an event's startDay (Julian day) and startMinute are worked out
 * from its begin in the device's time zone. Queries answer "calendars" (its columns as named from API level 14 on), and "instances/when/BEGIN/END" with the
 * events that overlap that span, joined to their calendar as "Calendars" so that the caller's
 * selection and order apply.
 */
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.TimeZone;

public class CalendarProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id integer primary key autoincrement, calendar_displayName text, visible integer)");
		db.execSQL("CREATE TABLE events (_id integer primary key autoincrement, calendar_id integer, title text, \"begin\" integer, \"end\" integer, allDay integer, eventLocation text, description text, startDay integer, startMinute integer)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("calendars")) {
			return db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
		}
		// instances/when/BEGIN/END
		String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection))
				+ " FROM events JOIN calendars AS Calendars ON events.calendar_id = Calendars._id"
				+ " WHERE events.\"begin\" < ? AND events.\"end\" > ?"
				+ (selection == null ? "" : " AND (" + selection + ")")
				+ (sortOrder == null ? "" : " ORDER BY " + sortOrder);
		return db.rawQuery(sql, new String[]{path.get(3), path.get(2)});
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		if (table.equals("events")) {
			long begin = values.getAsLong("begin");
			long local = begin + TimeZone.getDefault().getOffset(begin);
			values.put("startDay", local / 86400000 + 2440588);  // Julian day
			values.put("startMinute", (local % 86400000) / 60000);
		}
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	/**
	 * getType gives null for every URI, unlike the real provider, which names a MIME type for its
	 * URIs.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Deleting always throws in this stub, unlike the device's calendar provider, which deletes
	 * the matching calendars or events.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Updating always throws here too, while the real provider updates the matching rows.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
