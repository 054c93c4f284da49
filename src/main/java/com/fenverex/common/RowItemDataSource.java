/*
 * Reads and writes RowItem records in the table of whichever RowItemOpenHelper subclass it is
 * given, so one class serves both the favorites and the recent-recs databases. open() must run
 * first, because clear, createRowItem, deleteRowItem and getAllRowItems all use the database field
 * it sets. close() closes the helper. Writes map each RowItem field to a column by name, while
 * reads map columns back by position in allColumns. The array order and the indices in
 * cursorToRowItem must therefore change together.
 */
package com.fenverex.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.fenverex.delvvapp.RowItem;
import com.fenverex.delvvapp.Topic;

import java.util.ArrayList;
import java.util.List;

public class RowItemDataSource {

	/**
	 * Null until open() runs, and every data method dereferences it.
	 */
	private SQLiteDatabase database;
	private RowItemOpenHelper dbHelper;

	/**
	 * This is the projection for getAllRowItems, and its order fixes the indices cursorToRowItem
	 * reads. The table's own column order does not matter: keywords is index 3 here but the fifth
	 * column in CREATE TABLE.
	 */
	private String[] allColumns = new String[] {
			RowItemOpenHelper.COLUMN_ID,
			RowItemOpenHelper.COLUMN_TYPE,

			RowItemOpenHelper.COLUMN_CATEGORY,
			RowItemOpenHelper.COLUMN_KEYWORDS,
			RowItemOpenHelper.COLUMN_DESCRIPTION,
			RowItemOpenHelper.COLUMN_TOPIC,
			RowItemOpenHelper.COLUMN_NAME,
			RowItemOpenHelper.COLUMN_ORIG_NAME,
			RowItemOpenHelper.COLUMN_COMMENT,

			RowItemOpenHelper.COLUMN_ITEM_URL,
			RowItemOpenHelper.COLUMN_CACHED_IMAGE_URL,
			RowItemOpenHelper.COLUMN_IMAGE_CONTENT_BASE64,
			RowItemOpenHelper.COLUMN_IMAGE_HEIGHT,
			RowItemOpenHelper.COLUMN_IMAGE_WIDTH,
			RowItemOpenHelper.COLUMN_IMAGE_URL,
			RowItemOpenHelper.COLUMN_LAST_UPDATED,
			RowItemOpenHelper.COLUMN_FIRST_INDEXED,

			RowItemOpenHelper.COLUMN_START_TIME,
			RowItemOpenHelper.COLUMN_ADDR,
			RowItemOpenHelper.COLUMN_REFERENCE,
			RowItemOpenHelper.COLUMN_PHONE,
			RowItemOpenHelper.COLUMN_SIZE,
			RowItemOpenHelper.COLUMN_PRICE,
			RowItemOpenHelper.COLUMN_LONGITUDE,
			RowItemOpenHelper.COLUMN_LATITUDE,

			RowItemOpenHelper.COLUMN_NUM_RATINGS,
			RowItemOpenHelper.COLUMN_LIKESTATE,
			RowItemOpenHelper.COLUMN_NUMLIKES,
			RowItemOpenHelper.COLUMN_NUMSHARES,

			RowItemOpenHelper.COLUMN_COLLECTION_ID,
			RowItemOpenHelper.COLUMN_COLLECTION_NAME,
			RowItemOpenHelper.COLUMN_NUM_DOWNLOADS,
			RowItemOpenHelper.COLUMN_SCREENSHOT1,
			RowItemOpenHelper.COLUMN_SCREENSHOT2,
			RowItemOpenHelper.COLUMN_SCREENSHOT3,
			RowItemOpenHelper.COLUMN_SCREENSHOT4,
			RowItemOpenHelper.COLUMN_RATING,
			RowItemOpenHelper.COLUMN_PUBLISHER,
			RowItemOpenHelper.COLUMN_DURATION,
			RowItemOpenHelper.COLUMN_REASON_CODE,
			RowItemOpenHelper.COLUMN_REASON_EXTRA_INT,
			RowItemOpenHelper.COLUMN_REASON_EXTRA_STRING
		
	};

	/**
	 * The helper decides which database file and table every operation touches, and nothing is
	 * opened yet.
	 */
	public RowItemDataSource(Context context, RowItemOpenHelper dbhelper) {
		dbHelper = dbhelper;
	}

	/**
	 * Creates or opens the file through the helper, running its onCreate on first use, and can
	 * throw SQLException.
	 */
	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Removes every row because there is no where clause, but the table itself stays.
	 */
	public void clear() {
		database.delete(dbHelper.getTableName(), null, null);
	}

	/**
	 * Fills one ContentValues entry for each of the 42 columns and inserts a single row, then
	 * returns the same object it was given. The table has no key, so inserting an item whose id
	 * already exists stores a second row.
	 */
	public RowItem createRowItem(RowItem ri) {
		ContentValues values = new ContentValues();

		values.put(RowItemOpenHelper.COLUMN_ID, ri.id);
		values.put(RowItemOpenHelper.COLUMN_TYPE, ri.type);

		values.put(RowItemOpenHelper.COLUMN_CATEGORY, ri.category);
		values.put(RowItemOpenHelper.COLUMN_DESCRIPTION, ri.description);
		// The keyword list is saved as its toString text, and a null list becomes an empty string,
		// so this column is never null.
		if (ri.keywords != null) {
			values.put(RowItemOpenHelper.COLUMN_KEYWORDS, ri.keywords.toString());
		} else {
			values.put(RowItemOpenHelper.COLUMN_KEYWORDS, "");
		}
		// Only the topic's name is persisted, and a missing topic is written as an empty string.
		if (ri.assigned_topic != null) {
			values.put(RowItemOpenHelper.COLUMN_TOPIC, ri.assigned_topic.name);
		} else {
			values.put(RowItemOpenHelper.COLUMN_TOPIC, "");
		}
		values.put(RowItemOpenHelper.COLUMN_NAME, ri.name);
		values.put(RowItemOpenHelper.COLUMN_ORIG_NAME, ri.orig_name);
		values.put(RowItemOpenHelper.COLUMN_COMMENT, ri.comment);

		values.put(RowItemOpenHelper.COLUMN_ITEM_URL, ri.item_url);
		values.put(RowItemOpenHelper.COLUMN_CACHED_IMAGE_URL, ri.cached_image_url);
		values.put(RowItemOpenHelper.COLUMN_IMAGE_CONTENT_BASE64, ri.image_content_base64);
		values.put(RowItemOpenHelper.COLUMN_IMAGE_HEIGHT, ri.image_height);
		values.put(RowItemOpenHelper.COLUMN_IMAGE_WIDTH, ri.image_width);
		values.put(RowItemOpenHelper.COLUMN_IMAGE_URL, ri.image_url);
		values.put(RowItemOpenHelper.COLUMN_LAST_UPDATED, ri.last_updated);
		values.put(RowItemOpenHelper.COLUMN_FIRST_INDEXED, ri.first_indexed);

		values.put(RowItemOpenHelper.COLUMN_START_TIME, ri.start_time);
		values.put(RowItemOpenHelper.COLUMN_ADDR, ri.addr);
		values.put(RowItemOpenHelper.COLUMN_REFERENCE, ri.reference);
		
		values.put(RowItemOpenHelper.COLUMN_PHONE, ri.phone);
		values.put(RowItemOpenHelper.COLUMN_SIZE, ri.size);
		values.put(RowItemOpenHelper.COLUMN_PRICE, ri.price);
		values.put(RowItemOpenHelper.COLUMN_LONGITUDE, ri.longitude);
		values.put(RowItemOpenHelper.COLUMN_LATITUDE, ri.latitude);

		values.put(RowItemOpenHelper.COLUMN_NUM_RATINGS, ri.num_ratings);
		values.put(RowItemOpenHelper.COLUMN_LIKESTATE, ri.likeState);
		values.put(RowItemOpenHelper.COLUMN_NUMLIKES, ri.numlikes);
		values.put(RowItemOpenHelper.COLUMN_NUMSHARES, ri.numshares);

		values.put(RowItemOpenHelper.COLUMN_COLLECTION_ID, ri.collection_id);
		values.put(RowItemOpenHelper.COLUMN_COLLECTION_NAME, ri.collection_name);
		values.put(RowItemOpenHelper.COLUMN_NUM_DOWNLOADS, ri.num_downloads);
		values.put(RowItemOpenHelper.COLUMN_SCREENSHOT1, ri.screenshot1);
		values.put(RowItemOpenHelper.COLUMN_SCREENSHOT2, ri.screenshot2);
		values.put(RowItemOpenHelper.COLUMN_SCREENSHOT3, ri.screenshot3);
		values.put(RowItemOpenHelper.COLUMN_SCREENSHOT4, ri.screenshot4);
		values.put(RowItemOpenHelper.COLUMN_RATING, ri.rating);
		values.put(RowItemOpenHelper.COLUMN_PUBLISHER, ri.publisher);
		values.put(RowItemOpenHelper.COLUMN_DURATION, ri.duration);
		values.put(RowItemOpenHelper.COLUMN_REASON_CODE, ri.reason_code);
		values.put(RowItemOpenHelper.COLUMN_REASON_EXTRA_INT, ri.reason_extra_int);
		values.put(RowItemOpenHelper.COLUMN_REASON_EXTRA_STRING, ri.reason_extra_string);

		database.insert(dbHelper.getTableName(), null, values);
		return ri;
	}

	/**
	 * Removes every row whose id equals ri.id, which can be more than one row, since ids are not
	 * unique.
	 */
	public void deleteRowItem(RowItem ri) {
		String id = ri.id;
		System.out.println("Comment deleted with id: " + id);
		// a null id matches no row
		if (id != null) {
			database.delete(dbHelper.getTableName(), RowItemOpenHelper.COLUMN_ID + " = ?", new String[] { id });
		}
	}

	/**
	 * No order is requested, so rows come back in whatever order SQLite returns them. On an empty
	 * table moveToFirst finds nothing, isAfterLast is already true, and an empty list is returned.
	 */
	public List<RowItem> getAllRowItems() {
		List<RowItem> rowitems = new ArrayList<RowItem>();

		Cursor cursor = database.query(dbHelper.getTableName(), allColumns, null, null,
				null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			RowItem ri = cursorToRowItem(cursor);
			rowitems.add(ri);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return rowitems;
	}

	/**
	 * Indices follow allColumns: 0 is id, 3 is keywords, 41 is reason_extra_string. Inserting a
	 * column in allColumns shifts every later index here.
	 */
	private RowItem cursorToRowItem(Cursor cursor) {
		RowItem ri = new RowItem();
		ri.id = cursor.getString(0);
		ri.type = cursor.getString(1);

		ri.category = cursor.getString(2);
		// keywords are stored as text and not read back
		ri.keywords = new ArrayList<String>();
		// Index 3 is skipped, so description comes from index 4 and not 3.
		ri.description = cursor.getString(4);
		// A Topic is always created. A row saved without a topic therefore returns a Topic whose
		// name is the empty string, not a null topic.
		ri.assigned_topic = new Topic();
		ri.assigned_topic.name = cursor.getString(5);
		ri.name = cursor.getString(6);
		ri.orig_name = cursor.getString(7);
		ri.comment = cursor.getString(8);

		ri.item_url = cursor.getString(9);
		ri.cached_image_url = cursor.getString(10);
		ri.image_content_base64 = cursor.getString(11);
		// Image sizes come back as ints, matching their integer columns.
		ri.image_height = cursor.getInt(12);
		ri.image_width = cursor.getInt(13);
		ri.image_url = cursor.getString(14);
		ri.last_updated = cursor.getString(15);
		ri.first_indexed = cursor.getString(16);

		ri.start_time = cursor.getString(17);
		ri.addr = cursor.getString(18);
		ri.reference = cursor.getString(19);
		
		ri.phone = cursor.getString(20);
		ri.size = cursor.getString(21);
		ri.price = cursor.getString(22);
		// Coordinates are read as doubles from the real columns.
		ri.longitude = cursor.getDouble(23);
		ri.latitude = cursor.getDouble(24);

		ri.num_ratings = cursor.getInt(25);
		ri.likeState = cursor.getInt(26);
		ri.numlikes = cursor.getInt(27);
		ri.numshares = cursor.getInt(28);

		ri.collection_id = cursor.getInt(29);
		ri.collection_name = cursor.getString(30);
		ri.num_downloads = cursor.getString(31);
		ri.screenshot1 = cursor.getString(32);
		ri.screenshot2 = cursor.getString(33);
		ri.screenshot3 = cursor.getString(34);
		ri.screenshot4 = cursor.getString(35);
		// Rating is read as a float from a real column, so a stored double is narrowed.
		ri.rating = cursor.getFloat(36);
		ri.publisher = cursor.getString(37);
		ri.duration = cursor.getString(38);

		ri.reason_code = cursor.getString(39);
		ri.reason_extra_int = cursor.getInt(40);
		ri.reason_extra_string = cursor.getString(41);
		
		return ri;
	}
}
