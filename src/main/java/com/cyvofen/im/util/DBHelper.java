/*
 * Opens and versions one SQLite database holding chat records, settings, a health-server directory
 * and a code list, and lets callers run work on it through callbacks. executeSQL runs a callback
 * inside a transaction on the writable handle, and querySQL runs one directly on the readable
 * handle. Both go through overridden getters that return one static SQLiteDatabase while it is
 * open, so every DBHelper instance in the process shares that handle, and close shuts it for all
 * of them. toContentValues turns an object's fields into column values for inserts and updates.
 */
package com.cyvofen.im.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Date;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";
    //新建表
    private static final String CHAT_RECORD = "CREATE TABLE IF NOT EXISTS chat_record ("
            + "[type] TINYINT(4) NOT NULL,"					//消息类型，文本、语音、图片、位置等
            + "[status] TINYINT(4) NOT NULL DEFAULT 1,"		//消息所处的状态。发送中、发送失败、发送成功等
            + "[category] TINYINT(4) NOT NULL,"				//消息种类。群聊或对话
            + "[content] VARCHAR(1024)," 					//消息内容
            +"local_content Varchar(1024),"  //解密后的本地内容
            + "[sender_id] VARCHAR(32),"					//发送方用户Id
            + "[sender_name] VARCHAR(30),"					//发送方用户名称
            + "[sender_portrait] VARCHAR(255),"				//发送方头像地址
            + "[send_time] VARCHAR," 							//发送时间
            + "[receiver_id] VARCHAR(32),"					//接受方用户Id
            + "[receiver_name] VARCHAR(30),"				//接受方用户名称
            + "[receiver_portrait] VARCHAR(255),"			//接受方头像地址
            + "[is_read] BOOL,"								//消息是否阅读
            + "[unique_identification] VARCHAR(64),"		//发送方生成的标识
			+ "message_id INTEGER DEFAULT NULL," 			//服务器生成的消息id
			+ "local_id integer DEFAULT NULL," 		//本地消息编号
            + "receiver_type Varchar," //消息接收者的类型

            + "[sender_is_me] BOOL,"							//发送者是否是我自己
            +"voice_duration integer DEFAULT 0"   //语音长度
            + ");";

    //healthserver表
    private static final String AKSO_HEALTH_SERVER = "CREATE TABLE IF NOT EXISTS [akso_health_server] ("
            + "  [id] INTEGER(20) NOT NULL ON CONFLICT REPLACE, "
            + "  [person_id] VARCHAR(32) NOT NULL ON CONFLICT REPLACE, "
            + "  [org_name] CHAR(256), "
            + "  [org_dep_name] VARCHAR(256), "
            + "  [city_name] VARCHAR(256), "
            + "  [city_code] VARCHAR(128), "
            + "  [title] VARCHAR(32), "
            + "  [org_phone] VARBINARY(32), "
            + "  [professional] VARCHAR(4000), "
            + "  [introduce] VARCHAR(4000), "
            + "  [vocation] VARCHAR(32), "
            + "  [certified_photo] VARCHAR(128), "
            + "  [certified] CHAR(1), "
            + "  [expert_certified] CHAR(1), "
            + "  [priority] DECIMAL(8, 2), "
            + "  [gmt_create] TIMESTAMP, "
            + "  [gmt_modify] TIMESTAMP, "
            + "  [img] VARCHAR(128), "
            + "  [person_name] VARCHAR(32), "
            + "  CONSTRAINT [] PRIMARY KEY ([id]) ON CONFLICT REPLACE"
            + ");";


    //aksocodelist表
    private static final String  AKSO_CODE_LIST = "CREATE TABLE IF NOT EXISTS [akso_code_list] ("
            + "  [id] INTEGER(20) NOT NULL ON CONFLICT REPLACE, "
            + "  [code] VARCHAR(32), "
            + "  [name] VARCHAR(256) NOT NULL, "
            + "  [type] VARCHAR(30), "
            + "  [gmt_create] TIMESTAMP NOT NULL, "
            + "  [gmt_modify] TIMESTAMP NOT NULL, "
            + "  CONSTRAINT [] PRIMARY KEY ([id])"
            + ");";

    /**
     * Settings rows get an autoincrement id. onUpgrade never drops this table or chat_record, so
     * their rows survive a version change.
     */
    private static final String AKSO_SETTING = "CREATE TABLE IF NOT EXISTS akso_setting ("
            + "[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
            + "  [category] VARCHAR(32), "
            + "  [code] VARCHAR(32), "
            + "  [name] VARCHAR(32), "
            + "  [value] VARCHAR(32), "
            + "  [owner_id] VARCHAR(32)"
            + ");";

    private SQLCallBack callBack;

    /**
     * Schema version passed by the two-argument constructor. Opening an existing database that
     * stores a lower version runs onUpgrade.
     */
    private static final int version =121;

    /**
     * Static, so a handle opened through any instance is reused by all of them; the getters below
     * return it only while it is still open.
     */
    private static SQLiteDatabase db;

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, name, factory, version);
    }

    public DBHelper(Context context, String name) {
        this(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "create database " + db.getPath());
        db.execSQL(AKSO_SETTING);
        db.execSQL(CHAT_RECORD);
        db.execSQL(AKSO_HEALTH_SERVER);
        db.execSQL(AKSO_CODE_LIST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "upgrade database " + db.getPath());
        // Only the two reference tables are dropped and rebuilt. onCreate uses CREATE TABLE IF NOT
        // EXISTS, so chat_record and akso_setting keep their data.
        db.execSQL("DROP TABLE IF EXISTS " + "akso_health_server" + ";" );
        db.execSQL("DROP TABLE IF EXISTS " + "akso_code_list" + ";" );
        onCreate(db);


    }

    /**
     * Caches the writable handle in the shared field, then runs the callback in one transaction.
     * If the callback throws, the error is logged and the transaction ends without being marked
     * successful, so its changes roll back and null is returned; a caller cannot tell this from a
     * callback that returned null.
     */
    public Object executeSQL(SQLCallBack sqlCallBack) {
        this.callBack = sqlCallBack;
        db = this.getWritableDatabase();
        Object obj = null;
        db.beginTransaction();
        try {
            obj = callBack.execute(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "SQL callback failed", e);
        } finally {
            db.endTransaction();
        }
        return obj;
    }

    /**
     * Runs without a transaction, so an exception from the callback reaches the caller. The
     * overridden getter returns the shared handle when it is open, so this may run on the writable
     * connection.
     */
    public <T> T querySQL(SQLCallBack<T> sqlCallBack) {
        this.callBack = sqlCallBack;
        db = this.getReadableDatabase();
        return sqlCallBack.execute(db);
    }

    /**
     * Closes the helper first, then the shared static handle, which other instances may still
     * hold.
     */
    @Override
    public synchronized void close() {
        super.close();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Falls back to the framework only when no shared handle is open. The result is not stored
     * here; only executeSQL and querySQL save it into db.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        if (db != null && db.isOpen()) {
            return db;
        }
        return super.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        if (db != null && db.isOpen()) {
            return db;
        }
        return super.getWritableDatabase();
    }

    public interface SQLCallBack<T> {
        T execute(SQLiteDatabase db);
    }

    /**
     * Builds values from every field declared on the object's own class, not its superclasses,
     * keyed by field name, so field names must match column names. A Date field becomes its epoch
     * milliseconds as a string, e.g. 1000 ms gives "1000". Any other field is cast to String, so
     * it must hold a String. Null values are skipped, so an update leaves those columns as they
     * were. A field this class may not read raises IllegalAccessException; that is logged and the
     * field is left out.
     */
    public static ContentValues toContentValues(Object obj) {
        ContentValues cv = new ContentValues();
        Field[] fs = obj.getClass().getDeclaredFields();
        for (Field f : fs) {
            try {
                String val = null;
                if (f.getType() == Date.class) {
                    Date date = (Date) f.get(obj);
                    val = date == null ? null : String.valueOf(date.getTime());
                } else {
                    val = (String) f.get(obj);
                }
                if (val != null) {
                    cv.put(f.getName(), val);
                }
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return cv;
    }

}
