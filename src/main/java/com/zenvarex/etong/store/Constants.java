/*
 * Gathers the store client's shared settings as static fields: preference file and key names,
 * server addresses, the local folder for temporary files, query offsets, database markers and the
 * request code of each server call. Most are compile-time constants. ROOT_URL and the two start
 * positions are plain static fields, so any code may change them and every reader sees the change.
 */
package com.zenvarex.etong.store;

import android.os.Environment;

public class Constants {
	
	/**存放sharedtoken标记的配置文件 */	
	public static final String PREFS_NAME = "ZenvaRexStorePrefsFile";
	
	/**获取Token值 */
	public static final String PREFS_ZENVAREX_TOKEN = "ZenvaRexStoreToken";
	
	/**loginserver服务器地址 */
	public static final String PREFS_SERVERURL = "ZenvaRexStoreServerUrl";
	
	public static final String HTTP_ROOT = "http://appstore.example/store/config.asp";  
	public static final String HTTP_KEY = "YOUR_HTTP_KEY";
	public static final String REG_IP = "10.10.10.10";
	
	//存放临时文件的根目录
	public static final String APP_STORE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ZenvarexETong/";

	/**
	 * Not final, so it can be pointed elsewhere at runtime; the new value lasts only as long as
	 * the process.
	 */
	public static String ROOT_URL = "http://community.example/discuzx/lc_interface/interface.php";
	
	public static final int EACHPAGE = 8;

	/**DB标示软件ID */
	public static final String FAVORITY_SOFT = "appstoreid"; 

	/**DB标示博客ID */
	public static final String FAVORITY_BLOG = "blogid"; 
	
	//查询开始位置
	public static int STARTPOS_SOFT = 0;
	/**
	 * Both offsets are mutable statics shared across the whole process, so code that advances one
	 * affects every other reader until it is reset.
	 */
	public static int STARTPOS_COMMEND = 0;
	
	//编辑完成离线标记
	public static final int CONECT_REFUSED_STATE = 99;
	
	/**接口号 */
	public static final String INTERFACE_LOGIN_NUMBER = "120001"; //登陆
	/**
	 * Each code selects one server operation, named by the comment beside it.
	 */
	public static final String INTERFACE_CATEGE_LIST_NUMBER = "210001"; //获取类别列表
	public static final String INTERFACE_SOFT_LISTBYCATEGE_NUMBER = "210002"; //获取制定类型软件列表
	public static final String INTERFACE_SOFT_DETAIL_NUMBER = "210003"; //根据软件ID,获取软件详情
	public static final String INTERFACE_SOFT_FAVORITE_NUMBER = "210006"; //根据用户ID,获取其收藏软件列表
	public static final String INTERFACE_SOFT_FAVORITE_TOTAL_NUMBER = "2100061"; //根据用户ID,获取其收藏软件列表 个数
	public static final String INTERFACE_ADD_FAVORITE_NUMBER = "210005"; //添加收藏
	public static final String INTERFACE_COMMEND_SOFT_NUMBER = "210008"; //获取推荐软件列表
	public static final String INTERFACE_COMMEND_SOFT_TOTAL_NUMBER = "2100081"; //获取推荐软件列表 个数
	public static final String INTERFACE_SELF_UPDATE_NUMBER = "210009"; //获取应用软件自身版本信息
	public static final String INTERFACE_FEEDBACK_LIST_NUMBER = "210010"; //获取应用软件留言列表
	public static final String INTERFACE_ADD_FEEDBACK_NUMBER = "210011"; //添加应用软件留言
	
	public static final String INTERFACE_REGISTER_NUMBER = "120003"; //注册	
	public static final String INTERFACE_UPDATE_SOFT_NUMBER = "310002"; //更新软件信息(rating,thrumb,download) 	
	public static final String INTERFACE_SEARCH_SOFT_NUMBER = "310003"; //搜索	
}
