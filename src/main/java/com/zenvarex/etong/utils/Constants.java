/*
 * Holds the app's fixed settings: one preferences file name, server endpoint addresses, two local
 * storage paths and an error text. It also holds mutable static fields that any code in the
 * process can read and reassign. Most endpoint URLs are built by joining the single HOST string
 * with a fixed path.
 */
package com.zenvarex.etong.utils;

public class Constants {
	public static final String PACKAGE_NAME = "com.zenvarex.etong"; // 包名

	public static final String PREFS_NAME = "default_pref";

	/**
	 * --------NetWork Parameters------------
	 * */
	public static final String HOST = "https://www.car-service.example";
	/**
	 * Each of these is HOST joined with a path, so changing HOST moves every one of them; for
	 * example, LOGIN_URL becomes HOST followed by "/api/mobile/login".
	 */
	public static final String LOGIN_URL = HOST + "/api/mobile/login";
	public static final String LOGOUT_URL = HOST + "/api/mobile/logout";
	public static final String USERINFO_SET_URL = HOST + "/api/mobile/setting";
	public static final String REGISTER_URL = HOST + "/api/mobile/reg";
	public static final String GET_CONTACT_URL = HOST + "/api/mobile/usefultel";
	public static final String NOTICE_URL = HOST + "/api/mobile/notice";
	public static final String INIT_URL = HOST + "/api/mobile/init";
	public static final String GETDATA_URL = HOST + "/api/mobile/getdata";
	public static final String SERVERMESSAGE_URL = HOST
			+ "/api/mobile/servermessage";
	public static final String CURRGPS_URL = HOST + "/api/mobile/getgps";
	public static final String SENDPOI_URL = HOST + "/api/mobile/sendpoi";
	public static final String CHANGE_ICON_URL = HOST + "/api/mobile/changeicon";
	public static final String MILEAGE_URL = HOST + "/api/mobile/drivingrecord";
	public static final String GPSLIST_URL = HOST + "/api/mobile/gpslist";
	public static final String GPSDETAIL_URL = HOST + "/api/mobile/gpsdetail";
	public static final String CHANGE_PASS_URL = HOST + "/api/mobile/changepwd";
	
	public static final String URL_MAINTAINLIST = HOST + "/api/mobile/maintainlist";
	public static final String URL_SERVICELIST = HOST + "/api/mobile/servicelist";
	public static final String URL_CARDATA = HOST + "/api/mobile/cardata";
	public static final String URL_INSURANCELIST = HOST + "/api/mobile/insurancelist";
	/**
	 * Unlike the others, this is the bare HOST with no path added.
	 */
	public static final String URL_IMAGEPATH = HOST;
	/**
	 * The trailing slash lets a file name be appended directly without adding a separator.
	 */
	public static final String URL_MESSAGE_IMAGEPATH = HOST + "/data/uploads/";
	
	public static final String URL_INSURANCE = Constants.HOST + "/api/mobile/insurance";
	
	/**
	 * This is the same directory as IMAGE_PATH, written as a file URL.
	 */
	public static final String BASE_URL = "file:///sdcard/carknowledge/";
	
	public static final String IMAGE_PATH = "/sdcard/carknowledge/";
	
	public static final String RET_NETWORK_ERROR = "network error";

	/***************** WebServer Response Parameter ************************/

	public static String token = "";
	/**
	 * These fields are not final, so they start as empty strings or false and keep whatever value
	 * was last assigned.
	 */
	public static String serviceNumber = "";

	public static boolean isDownloading = false;
	public static String v = "";
	public static String tel = "";
	public static String host = "";
	// 上传图标设置是否成功
	public static boolean isIconSetupSuccessed = false;
	public static boolean isCalled = false;
	public static boolean hasCallToServer = false;

	/**
	 * Neither of these URLs is built from HOST, so changing HOST leaves them unchanged.
	 */
	public static final String URL_UPDATE = "http://www.app-portal.example/discuzx/lc_interface/interface.php";
	public static final String URL_MANAGE = "http://www.app-portal.example/discuzx/lc_appstore/appstore_manage.php?page=1";

}
