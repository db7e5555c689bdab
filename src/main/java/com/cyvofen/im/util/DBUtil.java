package com.cyvofen.im.util;

public class DBUtil {

    /**
     * The file name of the database that the chat and settings services share.
     */
    public static String defaultDBName() {
        return "cyvofen_im.db";
    }
}
