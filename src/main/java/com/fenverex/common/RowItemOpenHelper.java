/*
 * Abstract SQLiteOpenHelper that defines one flat, keyless table for row items and the column-name
 * constants that RowItemDataSource uses for both writes and reads. Each subclass supplies a
 * database file name and a table name. onCreate runs the CREATE statement when a database file is
 * first opened. onUpgrade drops the table and rebuilds it empty, so a version change loses all
 * stored rows.
 */
package com.fenverex.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

abstract public class RowItemOpenHelper extends SQLiteOpenHelper {

    /**
     * Each constant must match a column name in TABLE_CREATE, because ContentValues keys and the
     * query projection refer to columns by these names.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_KEYWORDS = "keywords";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_TOPIC = "assigned_topic";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ORIG_NAME = "orig_name";
    public static final String COLUMN_COMMENT = "comment";


    public static final String COLUMN_ITEM_URL = "item_url";
    public static final String COLUMN_CACHED_IMAGE_URL = "cached_image_url";
    public static final String COLUMN_IMAGE_CONTENT_BASE64 = "image_content_base64";
    public static final String COLUMN_IMAGE_HEIGHT = "image_height";
    public static final String COLUMN_IMAGE_WIDTH = "image_width";
    public static final String COLUMN_IMAGE_URL = "image_url";
    public static final String COLUMN_LAST_UPDATED = "last_updated";
    public static final String COLUMN_FIRST_INDEXED = "first_indexed";

    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_ADDR = "addr";
    public static final String COLUMN_REFERENCE = "reference";
    
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_LATITUDE = "latitude";

    public static final String COLUMN_NUM_RATINGS = "num_ratings";
    public static final String COLUMN_LIKESTATE = "likeState";
    public static final String COLUMN_NUMLIKES = "numlikes";
    public static final String COLUMN_NUMSHARES = "numshares";

    public static final String COLUMN_COLLECTION_ID = "collection_id";
    public static final String COLUMN_COLLECTION_NAME = "collection_name";    
    public static final String COLUMN_NUM_DOWNLOADS = "num_downloads";
    public static final String COLUMN_SCREENSHOT1 = "screenshot1";
    public static final String COLUMN_SCREENSHOT2 = "screenshot2";
    public static final String COLUMN_SCREENSHOT3 = "screenshot3";
    public static final String COLUMN_SCREENSHOT4 = "screenshot4";
    public static final String COLUMN_RATING = "rating";
    public static final String COLUMN_PUBLISHER = "publisher";
    public static final String COLUMN_DURATION = "duration";

    public static final String COLUMN_REASON_CODE = "reason_code";
    public static final String COLUMN_REASON_EXTRA_INT = "reason_extra_int";
    public static final String COLUMN_REASON_EXTRA_STRING = "reason_extra_string";

    /**
     * Built during instance field initialization, which calls the abstract getTableName() before
     * any subclass constructor body runs. The subclasses work because they return static fields.
     * Every column is nullable, and nothing constrains id.
     */
    private final String TABLE_CREATE = "CREATE TABLE " + getTableName()
            + " (id TEXT, type TEXT, category TEXT, description TEXT, "
            + "keywords TEXT, name TEXT, orig_name TEXT, assigned_topic TEXT, comment TEXT, "
            + "item_url TEXT, cached_image_url TEXT, image_content_base64 TEXT, "
            + "image_height integer, image_width integer, image_url TEXT, "
            + "last_updated TEXT, first_indexed TEXT, "
            + "start_time TEXT, addr TEXT, "
            + "reference TEXT, phone TEXT, size TEXT, price TEXT, longitude real, latitude real, "
            + "num_ratings integer, likeState integer, "
            + "numlikes integer, numshares integer, "
            + "collection_id integer, collection_name TEXT, "
            + "num_downloads TEXT, "
            + "screenshot1 TEXT, screenshot2 TEXT, screenshot3 TEXT, screenshot4 TEXT, "
            + "rating real, "
            + "publisher TEXT, duration TEXT, "
            + "reason_code TEXT, reason_extra_int integer, reason_extra_string TEXT"
            + ")";

    /**
     * Raising this number makes the next open of an existing file call onUpgrade, which wipes that
     * table.
     */
    private static final int DATABASE_VERSION = 1;

    // the version argument is ignored; DATABASE_VERSION is always used
    RowItemOpenHelper(Context context, String database_name, SQLiteDatabase.CursorFactory factory,
    		int version) {
        // No file is opened here. SQLiteOpenHelper creates or opens it on the first
        // getWritableDatabase or getReadableDatabase call.
        super(context, database_name, factory, DATABASE_VERSION);
    }

    /**
     * Must return a fixed name that does not depend on subclass instance fields, since it runs
     * while the object is still being constructed. It is also used by onCreate, onUpgrade and
     * every RowItemDataSource operation.
     */
    abstract String getTableName();

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The framework calls this once, for a file that has no schema yet.
        database.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(RowItemOpenHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");

        // IF EXISTS keeps the drop from failing when the table is absent, and onCreate then
        // recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + getTableName());
        onCreate(db);
    }
}
