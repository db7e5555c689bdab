/*
 * Base for services that hold an Android context and a database name; subclasses must set both
 * before the database helper is first requested.
 */
package com.cyvofen.im.service;

import android.content.Context;

import com.cyvofen.im.util.DBHelper;

public abstract class BaseService {

    protected Context context;

    protected String dbName;

    private DBHelper dbHelper;

    public abstract void setContext(Context context);

    /**
     * Builds the helper once, from the context and dbName in place at first call, and returns that
     * same helper afterwards; synchronized so concurrent first calls share one helper.
     */
    public synchronized DBHelper getDBHelper() {
        if (dbHelper == null) {
            dbHelper = new DBHelper(context, dbName);
        }
        return dbHelper;
    }

    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

}
