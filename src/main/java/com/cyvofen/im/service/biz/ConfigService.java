/*
 * Stores and reads app settings as rows of the akso_setting table, each keyed by category, code
 * and owner id, through one shared instance backed by the helper from BaseService. Account values
 * such as the user id and auth token are looked up by category and code only. Per-user flags and
 * notice settings are scoped to the current user id, which is itself read from the same table
 * first. Writes replace a row by deleting its key and then inserting, and setContext must be
 * called before any read or write because the helper is built lazily from that context.
 */
package com.cyvofen.im.service.biz;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyvofen.im.model.ConfigInfo;
import com.cyvofen.im.service.BaseService;
import com.cyvofen.im.util.DBHelper;
import com.cyvofen.im.util.DBUtil;

import java.io.Serializable;

public class ConfigService extends BaseService implements Serializable {

    /**
     * Private so the instance comes only from the holder; the database name is fixed here, before
     * any helper is built.
     */
    private ConfigService() {
        dbName = DBUtil.defaultDBName();
    }

    /**
     * The holder class is initialised on first call, so the instance is created lazily and once by
     * class loading.
     */
    public static ConfigService getInstance() {
        return ConfigService.ServiceHolder.instance;
    }

    /**
     * Makes deserialisation return the shared instance instead of a second copy.
     */
    private Object readResolve() {
        return getInstance();
    }

    public String currentUserId() {
        return getValue("USER", "userId");
    }

    public boolean hasFamily() {
        // Only the presence of the row counts, not its value; hasFamily(false) deletes the row
        // rather than storing another value.
        Object flag = getValue("USER", "hasFamily", currentUserId());
        return flag != null;
    }

    public String token() {
        return getValue("USER", "authToken");
    }

    public ConfigInfo getConfig(final String category, final String code) {
        return getDBHelper().querySQL(new DBHelper.SQLCallBack<ConfigInfo>() {
            @Override
            public ConfigInfo execute(SQLiteDatabase db) {
                // Columns are named in the query, so each getColumnIndex below finds its column;
                // with no owner filter, rows for several owners can match and only the first one
                // returned is read.
                Cursor c = db.rawQuery("SELECT category,code,name,value,owner_id FROM akso_setting WHERE category = ? and code = ?", new String[] { category, code });
                ConfigInfo configInfo = null;
                if (c.moveToNext()) {
                    configInfo = new ConfigInfo();
                    configInfo.setCategory(c.getString(c.getColumnIndex("category")));
                    configInfo.setCode(c.getString(c.getColumnIndex("code")));
                    configInfo.setName(c.getString(c.getColumnIndex("name")));
                    configInfo.setValue(c.getString(c.getColumnIndex("value")));
                    configInfo.setOwnerId(c.getString(c.getColumnIndex("owner_id")));
                }
                // Closed on both the found and the empty path; null is returned when no row
                // matched.
                c.close();
                return configInfo;
            }
        });
    }

    public ConfigInfo getConfig(final String category, final String code, final String ownerId) {
        return getDBHelper().querySQL(new DBHelper.SQLCallBack<ConfigInfo>() {
            @Override
            public ConfigInfo execute(SQLiteDatabase db) {
                // Same read as the two-argument version, narrowed to rows of one owner.
                Cursor c = db.rawQuery(
                        "SELECT category,code,name,value,owner_id FROM akso_setting WHERE category = ? and code = ? and owner_id = ?",
                        new String[] { category, code, ownerId });
                ConfigInfo configInfo = null;
                if (c.moveToNext()) {
                    configInfo = new ConfigInfo();
                    configInfo.setCategory(c.getString(c.getColumnIndex("category")));
                    configInfo.setCode(c.getString(c.getColumnIndex("code")));
                    configInfo.setName(c.getString(c.getColumnIndex("name")));
                    configInfo.setValue(c.getString(c.getColumnIndex("value")));
                    configInfo.setOwnerId(c.getString(c.getColumnIndex("owner_id")));
                }
                c.close();
                return configInfo;
            }
        });
    }

    private String getValue(final String category, final String code) {
        ConfigInfo ci = getConfig(category, code);
        return ci != null ? ci.getValue() : null;
    }

    private String getValue(final String category, final String code, final String ownerId) {
        ConfigInfo ci = getConfig(category, code, ownerId);
        return ci != null ? ci.getValue() : null;
    }

    /**
     * Code and value both hold the receiver id; the existence check skips the write when the
     * current user already has this flag.
     */
    public void addFreeChatFlag(String receiverId) {
        if (!freeChatFlag(receiverId)) {
            final ConfigInfo flagInfo = new ConfigInfo();
            flagInfo.setCategory("FREE_CHAT");
            flagInfo.setOwnerId(currentUserId());
            flagInfo.setCode(receiverId);
            flagInfo.setValue(receiverId);
            addConfig(flagInfo);
        }
    }

    public void hasFamily(boolean hasFamily) {
        // Cleared first so that true leaves exactly one row and false leaves none, which
        // hasFamily() then reads as false.
        delete("USER", "hasFamily", currentUserId());
        if (hasFamily) {
            final ConfigInfo flagInfo = new ConfigInfo();
            flagInfo.setCategory("USER");
            flagInfo.setOwnerId(currentUserId());
            flagInfo.setCode("hasFamily");
            flagInfo.setValue("1");
            addConfig(flagInfo);
        }
    }

    public boolean freeChatFlag(String receiverId) {
        Object flag = getValue("FREE_CHAT", receiverId, currentUserId());
        return flag != null;
    }

    public void addConfig(final ConfigInfo configInfo) {
        // Delete then insert keeps one row per category, code and owner; the two steps run as
        // separate helper calls.
        delete(configInfo.getCategory(), configInfo.getCode(), configInfo.getOwnerId());
        getDBHelper().executeSQL(new DBHelper.SQLCallBack<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                ContentValues cv = new ContentValues();
                cv.put("category", configInfo.getCategory());
                cv.put("code", configInfo.getCode());
                cv.put("name", configInfo.getName());
                cv.put("value", configInfo.getValue());
                cv.put("owner_id", configInfo.getOwnerId());
                db.insert("akso_setting", null, cv);
                return null;
            }
        });
    }

    public void delete(final String category, final String code, final String ownerId) {
        getDBHelper().executeSQL(new DBHelper.SQLCallBack<Object>() {
            @Override
            public Object execute(SQLiteDatabase db) {
                db.delete(
                        "akso_setting",
                        "category = ? and code = ? and owner_id = ?",
                        new String[] { category, code, ownerId });
                return null;
            }
        });
    }


    //------------------------------ 通知设置 -------------------------------------------------
    /**
     * 功能描述：是否震动
     */
    public boolean vibrate() {
        ConfigInfo vibrateConfig = getConfig("NOTICE_SETTING", "shock", currentUserId());
        // A missing row counts as enabled; a stored row enables only with the value "1", so "0" or
        // "true" both read as disabled.
        return vibrateConfig == null || "1".equals(vibrateConfig.getValue());
    }

    /**
     * 功能描述：是否响铃
     */
    public boolean ring() {
        // Same rule as vibrate: no row means on, otherwise only "1" means on.
        ConfigInfo ringConfig = getConfig("NOTICE_SETTING", "sound", currentUserId());
        return ringConfig == null || "1".equals(ringConfig.getValue());
    }

    /**
     * 功能描述：是否消息提示
     */
    public boolean notified() {
        // Same rule as vibrate, applied to the notify code.
        ConfigInfo notifiedConfig = getConfig("NOTICE_SETTING", "notify", currentUserId());
        return notifiedConfig == null || "1".equals(notifiedConfig.getValue());
    }

    /**
     * 功能描述: 获取康大夫ID
     */
    public String getDoctorKangId() {
        // Read without an owner id, so one stored value serves every user.
        ConfigInfo configInfo = getConfig("KANG_DOCTOR", "ID");
        return configInfo == null ? null : configInfo.getValue();
    }

    @Override
    public void setContext(Context context) {
        // Must run before any other call on this instance, since getDBHelper builds its helper
        // from this context.
        this.context = context;
    }

    /**
     * Holds the single instance so it is created only when getInstance first touches this class.
     */
    private static class ServiceHolder {
        final static ConfigService instance = new ConfigService();
    }

}
