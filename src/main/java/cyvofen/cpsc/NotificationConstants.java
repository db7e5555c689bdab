/*
 * Holds process-wide constants and shared static state for the push client: broadcast action
 * names, intent extra keys, preference names, protocol codes, and the list of server hosts with a
 * port. The fields that are not final are plain statics shared by every reader. These are the
 * service reference, the heartbeat interval, the run and bound flags, the chosen host and the
 * port.
 */
package cyvofen.cpsc;

public class NotificationConstants {
	

	public static final String XKCPS_RECEIPT_ACTION = "cyvofen.cpsc.ReceiptReceiver";
	public static final String XKCPS_HEARTBEAT_ACTION = "cyvofen.cpsc.arui.alarm.action";
	public static final String XKCPS_BOOT_COMPLETED_ACTION = "cyvofen.cpsc.BOOT_COMPLETED";
	
	public static NotificationService xmppManager; 
	/**
	 * 60000 ms is one minute. The field is not final, so the interval can be changed at run time.
	 */
	public static int HEARTBEAT_INTERVAL = 60000; //心跳时间，单位毫秒

	// false不会中奖通讯服务
	// true会重新于中奖通讯服务连接
	public static boolean IS_CPS_SERVICE_RUN = false;

	public static final String	DEVICE_PACKAGENAME			= "com.cyvofen.cloudpush"; // 智能设备包名
	public static final String	ACTION_APP_NOTIFICATION	= "com.cyvofen.cps.app.cdpm.";	// 应用自定义广播

	/**
	 * Each extra key's value is the same text as its constant name.
	 */
	public static final String						NOTIFICATION_TIMESTAMP	= "NOTIFICATION_TIMESTAMP";		// 消息时间戳
	public static final String						NOTIFICATION_APPID			= "NOTIFICATION_APPID";			// 应用编号
	public static final String						NOTIFICATION_PHRCODE		= "NOTIFICATION_PHRCODE";			// 指标编号
	public static final String						NOTIFICATION_ID			= "NOTIFICATION_ID";  			//验证码
	public static final String						NOTIFICATION_NO			= "NOTIFICATION_NO";  			//消息Id
	public static final String						NOTIFICATION_SUMMARY	= "NOTIFICATION_SUMMARY";			// 消息摘要
	public static final String						NOTIFICATION_BODY			= "NOTIFICATION_BODY";			// 消息内容

	public static final String BIND_RESULT_NOTIFICATION = "com.cyvofen.bind.result";//绑定结果广播
	public static final String BIND_ERROR_NOTIFICATION = "com.cyvofen.bind.error";//绑定出错广播
	public static final String UNBIND_RESULT_NOTIFICATION = "com.cyvofen.unbind.result";//解绑定结果广播
	public static final String UNBIND_ERROR_NOTIFICATION = "com.cyvofen.unbind.error";//解绑定出错广播
	
	public static final String	KEY							= "cyvofen";
	public static final String	VERSION						= "10001";// 版本号
	public static final String	TERMTYPE						= "1001";	// 终端类型
	
	public static final String SHARED_PREFERENCE_NAME  = "CHRONIC_DISEASES_PLATFORM_MOBILE";
	public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";
	
	/**
	 * Starts false and is a plain mutable static flag.
	 */
	public static boolean isBound = false;
	

	public static String XMPPHOST = "";
	/**
	 * Production host first and development host second, per their comments. Several later entries
	 * repeat, so different indices can name the same host. XMPPHOST starts empty.
	 */
	public static String[] XMPPHOSTS = {
		"push.pushsvc.example",//正式环境服务器地址
         "dlpush.pushsvc.example",//开发环境服务器地址
			"10.10.13.26",
			"10.10.18.232",//互联网环境服务器地址
            "10.10.18.236",//互联网环境服务器地址
            "10.10.18.232",//互联网环境服务器地址
            "10.10.18.232"//互联网环境服务器地址
	};
	/**
	 * 5222 is the standard XMPP client port. The field is not final.
	 */
	public static int XMPPPORT = 5222;//正式环境服务器端口
}
