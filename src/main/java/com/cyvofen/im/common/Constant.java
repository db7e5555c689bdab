/*
 * Shared string constants: the remote API base address and intent action names for a download
 * service and broadcasts.
 */
package com.cyvofen.im.common;

public class Constant {
	public static final String REMOTE_API_HOST = "http://api.example/akso";
	
	public static final String DOWNLOAD_MESSAGES_SERVICE_ACTION       = "com.cyvofen.im.service.DownloadMessages";

    public static final String XKCPS_BROADCAST_ACTION                 = "com.cyvofen.im.cps";

    public static final String DOWNLOAD_DONE_BROADCAST_ACTION         = "com.cyvofen.im.download.done";
}
