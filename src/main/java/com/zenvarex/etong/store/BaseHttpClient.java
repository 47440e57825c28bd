/*
 * Static helpers that call a store server over HTTP and turn its JSON replies into model objects
 * such as CategInfo, AppSoft, Feedback and ValidateInfo. Most calls fill a parameter map whose
 * "number" entry selects the server interface, send it through httpRequest (GET query string) or
 * httpPost (form body), and both add a sign hashed from the joined pairs plus SIGN_KEY. A reply
 * equal to CONECT_REFUSED means the request failed; many callers then send
 * Constants.CONECT_REFUSED_STATE to a caller-supplied Handler instead of parsing. loginVerify,
 * registerVerify and saveFeedback read the static userInfo or feedback fields, so those must be
 * set before the call.
 */
package com.zenvarex.etong.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseHttpClient {

	private static final String LOG_TAG = "BaseHttpClient";
	/**
	 * Sentinel returned by httpRequest, httpPost and getCurrentUrl in place of a body when the
	 * request fails; callers compare with equals, so a server body of exactly this text is read as
	 * a failure too.
	 */
	private static final String CONECT_REFUSED = "Connection refused";
	// 请求签名使用的密钥
	private static final String SIGN_KEY = "YOUR_SIGN_KEY";
	/**
	 * Input for loginVerify and registerVerify; it must be assigned before either runs, or reading
	 * its fields throws NullPointerException.
	 */
	public static UserInfo userInfo;
	/**
	 * Input for saveFeedback, which reads every field it sends from this object.
	 */
	public static Feedback feedback;
	
    /**
     * 检测网络的可用性
     * @param context
     * @return 网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {

        // Any exception from the lookup, including a null context, is caught and reported as no
        // network.
        boolean isNetworkOK = false;
        try {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mi = conn.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, so both checks
            // are needed.
            if (null != mi && mi.isConnected()) {
                isNetworkOK = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isNetworkOK;
    }
	
	/**
	 * Sends a GET whose query is the params joined as key=value plus a sign; it returns the first
	 * line of a 200 reply trimmed, "" for an empty reply, and CONECT_REFUSED for any other status.
	 */
	public static String httpRequest(String urlString,HashMap<String, String> params) throws IOException{
		String result = "";
		try {
			String sign = "";
			StringBuffer paraStr = new StringBuffer();
			// With null params the query stays empty and sign stays "", so the URL ends in
			// "?&sign=".
			if (null != params) 
			{
				// Values go in raw, so callers pass free text through Util.encodeString first; the
				// order is the HashMap's iteration order.
				for (String _key : params.keySet()) 
				{
					paraStr.append("&").append(_key).append("=")
					.append(params.get(_key));
				}
				// Drops the leading "&": {number=1, uid=5} gives "number=1&uid=5", then the sign
				// is taken over "number=1&uid=5&key=" plus SIGN_KEY. A non-null empty map makes
				// this throw StringIndexOutOfBoundsException.
				paraStr.deleteCharAt(0);
				// 签名：参数串加上密钥后取MD5
				sign = Util.getMD5String(paraStr.toString() + "&key=" + SIGN_KEY);				

			}
			URL url = new URL(urlString+"?"+paraStr.toString()+"&sign="+sign);
			// Only the base URL is logged, not the query with its sign.
			Log.v(LOG_TAG, "url:"+urlString);

			HttpURLConnection  httpUc = (HttpURLConnection)url.openConnection();//其实是 openconnection的实现是协议的自动选择的  

			//设置一个请求的超时时间
			httpUc.setConnectTimeout(30000);

			//根据响应获取服务器返回过来的内容
			if(httpUc.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				result = CONECT_REFUSED;
			}
			else
			{
				InputStream content = httpUc.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(content,"UTF-8"));
				// Only the first line of the body is kept, so a reply spread over several lines is
				// cut to its first line.
				String line = in.readLine();

				in.close();
				if("".equals(line)||null==line){
					result = "";
				}
				else
				{
					result = line.trim();	
				}
			}

		} catch (MalformedURLException e) {
			Log.v(LOG_TAG, "The Request is  timed out...");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Logs in with the static userInfo; success is signalled by a non-null "username" key in the
	 * reply rather than by a retcode.
	 */
	public static ValidateInfo loginVerify() throws IOException, JSONException{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_LOGIN_NUMBER);
		map.put("username", Util.encodeString(userInfo.userName));
		map.put("password", Util.encodeString(userInfo.psw));
		String returnStr = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);
		ValidateInfo ret = new ValidateInfo();
		
		// An empty reply or the CONECT_REFUSED text is not JSON, so this throws JSONException to
		// the caller.
		JSONObject reply = new JSONObject(returnStr);
		if(reply!=null)
		{
			if(!reply.isNull("username"))
			{
				// The user id comes from "uid", while the name is copied from userInfo rather than
				// from the reply.
				ret.id = reply.getInt("uid");
				ret.name = userInfo.userName;
				ret.verifyCode = ValidateInfo.VERIFY_SUCCESS;
			}
			else
			{
				ret.verifyCode = ValidateInfo.VERIFY_ERROR;
				ret.verifyMessage = reply.getString("retmessage");
			}
			
		}
		else
		{
			ret.verifyCode = ValidateInfo.VERIFY_ERROR;
		}

		return ret;
	}

	/**
	 * Registers the static userInfo; a retcode of 200 means success, and any other code copies the
	 * server's retmessage into the result.
	 */
	public static ValidateInfo registerVerify() throws IOException, JSONException{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_REGISTER_NUMBER);
		map.put("username", Util.encodeString(userInfo.userName));
		map.put("password", Util.encodeString(userInfo.psw));
		map.put("email", Util.encodeString(userInfo.mail));
		map.put("ip", Constants.REG_IP);
		String returnStr = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);
		ValidateInfo ret = new ValidateInfo();
		JSONObject reply = new JSONObject(returnStr);
		if(reply.getInt("retcode") != 200)
		{
			ret.verifyCode = ValidateInfo.VERIFY_ERROR;
			ret.verifyMessage = reply.getString("retmessage");
		}
		else
		{
			ret.id = reply.getInt("uid");
			ret.name = userInfo.userName;
			ret.verifyMessage = "注册成功！";
			ret.verifyCode = ValidateInfo.VERIFY_SUCCESS;
		}
		
		return ret;
	}
	
	/**
	 * Fetches the category list; a failed request leaves the returned list empty and posts
	 * CONECT_REFUSED_STATE, so mHandler must not be null then.
	 */
	public static ArrayList<CategInfo> getCategLstByJson(int upid,Handler mHandler) throws IOException, JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_CATEGE_LIST_NUMBER);
		ArrayList<CategInfo> ret = new ArrayList<CategInfo>();
		String jsonString = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);
		if(jsonString.equals(CONECT_REFUSED)){
			Message msg = new Message();
			msg.what = Constants.CONECT_REFUSED_STATE;
			mHandler.sendMessage(msg);
		}else{
			// The reply is one or more objects separated by commas, so it is wrapped in brackets:
			// '{"classid":1,...},{"classid":2,...}' becomes a two-element array, and a single
			// object becomes a one-element array.
			JSONArray array = new JSONArray("[" + jsonString + "]");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject json = array.getJSONObject(i);
				ret.add(json2CategInfo(json));
			}
		}
		return ret;
	}

	/**
	 * Maps one category object; "icon" and "softlist" may be absent or null and become "", while a
	 * missing required key throws JSONException.
	 */
	public static CategInfo json2CategInfo(JSONObject json) throws JSONException{
		CategInfo categ = new CategInfo();
		
		categ.id = json.getInt("classid");
		categ.name = json.getString("name");
		categ.icon = json.isNull("icon")?"":json.getString("icon");			
		categ.msg = json.isNull("softlist")?"":json.getString("softlist");
		categ.count = json.getInt("softnumber");
		categ.pId = json.getInt("upid");
		
		return categ;
	}
// 推荐
	public static ArrayList<AppSoft> getCommendAppSoftByJson(int startpos, Handler mhandle) throws IOException, JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_COMMEND_SOFT_NUMBER);
		map.put("startpos", String.valueOf(startpos));
		map.put("eachpage", String.valueOf(Constants.EACHPAGE));
		ArrayList<AppSoft> ret = new ArrayList<AppSoft>();
		String jsonString = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);
		if(jsonString.equals(CONECT_REFUSED)){
			Message msg = new Message();
			msg.what = Constants.CONECT_REFUSED_STATE;
			mhandle.sendMessage(msg);
		}else{
			JSONArray array = new JSONArray("[" + jsonString + "]");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject json = array.getJSONObject(i);
				ret.add(json2AppSoft(json));
			}
		}
		
		return ret;
	}
	/**
	 * Every listed key is required; status is set to 0 for list entries, whereas
	 * detailJson2AppSoft sets 2.
	 */
	public static AppSoft json2AppSoft(JSONObject json) throws JSONException{
		AppSoft appSoft = new AppSoft();

		appSoft.id = json.getInt("appid");
		appSoft.name = json.getString("name");
		appSoft.icon = json.getString("icon");
		appSoft.author = json.getString("author");
		appSoft.version = json.getString("version");
		appSoft.downtime = json.getInt("downtime");
		appSoft.description = json.getString("description");
		appSoft.pay = json.getInt("pay");
		appSoft.status = 0;

		return appSoft;
	}

// 分类
	//获取应用软件列表
	public static ArrayList<AppSoft> getAppSoftForClassByJson(int classId, int startpos, Handler mhandle) throws IOException, JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_SOFT_LISTBYCATEGE_NUMBER);
		map.put("startpos", String.valueOf(startpos));
		map.put("eachpage", String.valueOf(Constants.EACHPAGE));
		map.put("classid", String.valueOf(classId));
		
		ArrayList<AppSoft> ret = new ArrayList<AppSoft>();
		String jsonString = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);
		if(jsonString.equals(CONECT_REFUSED)){
			Message msg = new Message();
			msg.what = Constants.CONECT_REFUSED_STATE;
			mhandle.sendMessage(msg);
		}else{
			JSONArray array = new JSONArray("[" + jsonString + "]");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject json = array.getJSONObject(i);
				ret.add(json2AppSoft(json));
			}
		}
		return ret;
	}
	
	// 我的收藏
	public static AppSoft favoriteJson2AppSoft(JSONObject json) throws JSONException{
		AppSoft appSoft = new AppSoft();

		appSoft.id = json.getInt("id");
		appSoft.name = json.getString("name");
		appSoft.icon = json.getString("icon");
		appSoft.author = json.getString("author");
		appSoft.version = json.getString("version");
		appSoft.downtime = json.getInt("downtime");
		appSoft.description = json.getString("description");
		appSoft.pay = json.getInt("pay");
		appSoft.status = 0;

		return appSoft;
	}
	
	/**
	 * Maps the full detail reply, including contact fields, the parsed refresh time and the
	 * screenshot list.
	 */
	public static AppSoft detailJson2AppSoft(JSONObject json) throws JSONException{
		AppSoft appSoft = new AppSoft();

		appSoft.id = json.getInt("appid");
		appSoft.name = json.getString("name");
		appSoft.pname = json.getString("packagename");
		appSoft.icon = json.getString("icon");
		appSoft.classid = json.getInt("classid");
		appSoft.author = json.getString("author");
		appSoft.email = json.getString("email");
		appSoft.telephone = json.getString("telephone");
		appSoft.authorDetails= json.getString("authordetails");					
		appSoft.version = json.getString("version");
		appSoft.downtime = json.getInt("downtime");
		appSoft.homepage = json.getString("homepage");				
		appSoft.lanType = json.getInt("lantype");
		appSoft.refreshTime = Util.parseDate(json.getString("refreshtime"), "yyyy-MM-dd HH:mm:ss");							
		appSoft.description = json.getString("description");
		appSoft.size = json.getString("size");
		appSoft.apk = json.getString("apk");
		appSoft.commentCount = json.getInt("comments");
		appSoft.advertisement = json.getString("advertisement");
		appSoft.pay = json.getInt("pay");
		appSoft.status = 2;
		
		appSoft.picUrlLst = new ArrayList<ScreenShots>();
		// getString followed by a fresh parse accepts "publicize" either as a JSON array or as a
		// string that holds one.
		JSONArray array = new JSONArray(json.getString("publicize"));
		for (int i = 0; i < array.length(); ++i) {
			JSONObject shotJson = array.getJSONObject(i);
			appSoft.picUrlLst.add(json2ScreenShots(shotJson));
		}
		
		return appSoft;
	}
	
	// 获取收藏

	/**
	 * 获取收藏的应用列表
	 * @param uid
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static ArrayList<AppSoft> getFavoriteAppSoftByJson (int uid) throws IOException, JSONException {
		// Always asks for the first page (Constants.STARTPOS_COMMEND) of the user's favourites.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_SOFT_FAVORITE_NUMBER);
		map.put("idtype", Constants.FAVORITY_SOFT);
		map.put("startpos", String.valueOf( Constants.STARTPOS_COMMEND ));
		map.put("eachpage", String.valueOf(Constants.EACHPAGE));
		map.put("uid", String.valueOf(uid));

		ArrayList<AppSoft> ret = new ArrayList<AppSoft>();
		String jsonString = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);
		// There is no CONECT_REFUSED check here, so a failed request yields "[Connection refused]"
		// and surfaces as a JSONException rather than a Handler message.
		JSONArray array = new JSONArray("[" + jsonString + "]");
		for (int i = 0; i < array.length(); ++i) {
			JSONObject json = array.getJSONObject(i);
			ret.add(favoriteJson2AppSoft(json));
		}
		
		return ret;
	}
	
	/***
	 * 获取应用软件的评价列表
	 * @param appid
	 * @param startpos
	 * @param mHandler
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static ArrayList<Feedback> getFeedbackListByJson(int appid,int startpos, Handler mHandler) throws IOException, JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_FEEDBACK_LIST_NUMBER);
		map.put("startpos", String.valueOf(startpos));
		map.put("eachpage", String.valueOf(Constants.EACHPAGE));
		map.put("appid", String.valueOf(appid));

		ArrayList<Feedback> ret = new ArrayList<Feedback>();
		String jsonString = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);
		if(jsonString.equals(CONECT_REFUSED)){
			Message msg = new Message();
			msg.what = Constants.CONECT_REFUSED_STATE;
			mHandler.sendMessage(msg);
		}else{
			JSONArray array = new JSONArray("[" + jsonString + "]");
			for (int i = 0; i < array.length(); ++i) {
				JSONObject json = array.getJSONObject(i);
				ret.add(json2Feedback(json));
			}
		}
		return ret;
	}
	
	public static Feedback json2Feedback(JSONObject json) throws JSONException{
		Feedback feedback = new Feedback();

		feedback.id = json.getInt("cid");
		feedback.appId = json.getInt("appid");
		// Both the review date here and the app refresh time in detailJson2AppSoft are parsed with
		// the "yyyy-MM-dd HH:mm:ss" pattern.
		feedback.creatDate = Util.parseDate(json.getString("dateline"), "yyyy-MM-dd HH:mm:ss");
		feedback.uId = json.getInt("uid");
		feedback.title = json.getString("title");
		feedback.msg = json.getString("message");
		feedback.starCount = json.getInt("score");
		feedback.userName = json.getString("username");
		feedback.userIcon = json.getString("avatar");

		return feedback;
	}

	// 添加评论
	public static ValidateInfo saveFeedback() throws IOException, JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_ADD_FEEDBACK_NUMBER);
		map.put("uid", String.valueOf(feedback.uId));
		map.put("appid", String.valueOf(feedback.appId));
		map.put("title", Util.encodeString(feedback.title));						
		map.put("message", Util.encodeString(feedback.msg));
		map.put("username", Util.encodeString(feedback.userName));
		map.put("score", String.valueOf(feedback.starCount));
		
		String returnStr = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);	
		ValidateInfo ret = new ValidateInfo();			
		JSONObject reply = new JSONObject(returnStr);
		
		if(reply.getInt("retcode") != 200)
		{
			ret.verifyCode = ValidateInfo.VERIFY_ERROR;
			ret.verifyMessage = reply.getString("retmessage");
		}
		else
		{
			ret.name = feedback.userName;
			ret.verifyMessage = "评价发布成功！";
			ret.verifyCode = ValidateInfo.VERIFY_SUCCESS;
		}
		
		return ret;		
	}
	
	// 添加收藏
	public static ValidateInfo addCollection(HashMap map) throws IOException, JSONException {
		// The caller builds the whole map, including its "number" entry; the reply is judged by
		// retcode as in saveFeedback.
		String returnStr = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);	
		ValidateInfo ret = new ValidateInfo();			
		JSONObject reply = new JSONObject(returnStr);
		
		if(reply.getInt("retcode") != 200)
		{
			ret.verifyCode = ValidateInfo.VERIFY_ERROR;
			ret.verifyMessage = reply.getString("retmessage");
		}
		else
		{
			ret.verifyMessage = "收藏成功！";
			ret.verifyCode = ValidateInfo.VERIFY_SUCCESS;
		}
		
		return ret;		
	}

	// 应用软件的详情
	/**
	 * 根据应用ID获取应用软件信息
	 * @param appId
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static AppSoft getAppSoftDetailByJson(int appId) throws IOException, JSONException{
		// The reply is a single detail object; without a CONECT_REFUSED check a failed request
		// throws JSONException when parsed.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_SOFT_DETAIL_NUMBER);
		map.put("appid", String.valueOf(appId));
		
		String jsonString = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);
		JSONObject json = new JSONObject(jsonString);
		Log.e("tt", jsonString);
		return detailJson2AppSoft(json);
	}
	
	public static ScreenShots json2ScreenShots(JSONObject json) throws JSONException{
		ScreenShots screenShots = new ScreenShots();

		screenShots.appid = json.getInt("appid");
		screenShots.pic = json.getString("pic");
		screenShots.pid= json.getInt("pid");
		return screenShots;
	}

	//获取商城最新版本
	public static AppSoft getAppStoreUpdate(Handler mhandle) throws IOException, JSONException {
		// Returned with default fields when the request fails, after CONECT_REFUSED_STATE has been
		// posted.
		AppSoft as = new AppSoft();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_SELF_UPDATE_NUMBER);
		String returnStr = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);
		if(returnStr.equals(CONECT_REFUSED)){
			Message msg = new Message();
			msg.what = Constants.CONECT_REFUSED_STATE;
			mhandle.sendMessage(msg);
		}else{
			JSONObject reply = new JSONObject(returnStr);
			// The server's version number is stored in the pay field of the returned object.
			as.pay = reply.getInt("version");
			as.apk = reply.getString("apk");
			as.refreshTime = Util.parseDate(reply.getString("dateline"), "yyyy-MM-dd HH:mm:ss");
		}
		return as;
	}
	
	
	//获取当期Url
	public static String getCurrentUrl( Handler mhandle) throws IOException, JSONException {
		  // Repeats httpRequest's fetch against a fixed configuration address with no parameters
		  // or sign, then reads its "url" key.
		  String cnt = "";
		  String curUrl = "";
		 
			try {
			URL url = new URL("http://store.example/config.asp");

			Log.v(LOG_TAG, "url:http://store.example/config.asp");

			HttpURLConnection  httpUc = (HttpURLConnection)url.openConnection();//其实是 openconnection的实现是协议的自动选择的  
			
			//设置一个请求的超时时间
			httpUc.setConnectTimeout(30000);

			//根据响应获取服务器返回过来的内容
			if(httpUc.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				cnt = CONECT_REFUSED;
			}
			else
			{
				InputStream content = httpUc.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(content,"UTF-8"));
				String line = in.readLine();

				in.close();
				if("".equals(line)||null==line){
					cnt = "";
				}
				else
				{
					cnt = line.trim();	
				}
			}
			
		} catch (MalformedURLException e) {
			Log.v(LOG_TAG, "The Request is  timed out...");
			e.printStackTrace();
		}
		
		if(cnt.equals(CONECT_REFUSED)){

			Message msg = new Message();
			msg.what = Constants.CONECT_REFUSED_STATE;
			mhandle.sendMessage(msg);
		}else{
			JSONObject reply = new JSONObject(cnt);
			
			// A missing or null "url" gives ""; an empty reply is not JSON, so it throws
			// JSONException.
			if(reply.isNull("url"))
			{
				curUrl = "";
			}
			else
			{
				curUrl = reply.getString("url");
			}
		}
		
		return curUrl;
	}
	
	/**
	 * Moves bytes through a 4 KB buffer until read returns -1; it neither flushes nor closes
	 * either stream.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		final int DEFAULT_BUFFER_SIZE = 4*1024;
		byte[] b = new byte[DEFAULT_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
		    out.write(b, 0, read);
		}
	}	
	
	/**
	 * Accepts null and swallows close failures, so it can run in finally blocks without hiding the
	 * original exception.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
		    try {
		        stream.close();
		    } catch (IOException e) {
		        // do nothing
		    }
		}
	}
	
	/**
	 * 获取推荐的应用总数
	 * 
	 * @param mhandle
	 *            数据请求失败时,使用Handle 传递失败信息
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static int getCommendAppSoftTotal(Handler mhandle) throws IOException, JSONException {
		int ret = 0;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_COMMEND_SOFT_TOTAL_NUMBER);
		String jsonString = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);
		if (jsonString.equals(CONECT_REFUSED)) {
			Message msg = new Message();
			msg.what = Constants.CONECT_REFUSED_STATE;
			mhandle.sendMessage(msg);
		} else {
			JSONObject json = new JSONObject(jsonString);
			ret = json.getInt("total");
		}
		return ret;
	}

	/**
	 * 获取收藏的应用的总数
	 * 
	 * @param uid
	 *            User id
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public static int getFavoriteAppSoftTotal(int uid) throws IOException, JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("number", Constants.INTERFACE_SOFT_FAVORITE_TOTAL_NUMBER);
		map.put("idtype", Constants.FAVORITY_SOFT);
		map.put("uid", String.valueOf(uid));

		// A failed request reaches JSONObject as the sentinel text and throws JSONException.
		String jsonString = BaseHttpClient.httpRequest(Constants.ROOT_URL, map);
		JSONObject json = new JSONObject(jsonString);
		return json.getInt("total");
	}
	
	   /**
	    * Reads the whole image into memory, then decodes it; returns null on IOException or when
	    * BitmapFactory cannot decode the bytes.
	    */
	   public static Bitmap getBitmapFromUrl(String ImageUrl) {
	    	    InputStream in = null;
	    	    OutputStream out = null;
	    	 	    	    
	    	    try {	    
	    	        final URL url = new URL(ImageUrl);
	    	        in = new BufferedInputStream(url.openStream(), 4*1024);
	    	        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	    	        out = new BufferedOutputStream(dataStream, 4*1024);
	    	        copy(in, out);
	    	        // BufferedOutputStream can still hold up to 4 KB, so it is flushed before the
	    	        // backing array is read.
	    	        out.flush();
	    	        final byte[] data = dataStream.toByteArray();
	    	        return BitmapFactory.decodeByteArray(data, 0, data.length);
	    	    } catch (IOException e) {
	    	        return null;
	    	    } finally {
	    	        closeStream(in);
	    	        closeStream(out);
	    	    }
	    	}
	   
	   /**
	    * Searches by keyword through httpPost, so the keyword is URL-encoded on the wire; total
	    * must have at least one slot, and total[0] is written only when the reply arrives.
	    */
	   public static ArrayList<AppSoft> getSearchAppSoftByJson(int startpos, String keyword, Handler mhandle, int[] total) throws IOException, JSONException {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("number", Constants.INTERFACE_SEARCH_SOFT_NUMBER);
			map.put("startpos", String.valueOf(startpos));
			map.put("keyword", keyword);
			map.put("eachpage", String.valueOf(Constants.EACHPAGE));

			ArrayList<AppSoft> ret = new ArrayList<AppSoft>();
			String jsonString = BaseHttpClient.httpPost(Constants.ROOT_URL, map);
			if (jsonString.equals(CONECT_REFUSED)) {
				Message msg = new Message();
				msg.what = Constants.CONECT_REFUSED_STATE;
				mhandle.sendMessage(msg);
			} else {
				// Unlike the list calls above, this reply is an object holding "count" and a
				// "data" array.
				JSONObject obj = new JSONObject(jsonString);
				total[0] = obj.getInt("count");
				JSONArray array = obj.getJSONArray("data");
				for (int i = 0; i < array.length(); ++i) {
					JSONObject json = array.getJSONObject(i);
					ret.add(json2AppSoft(json));
				}
			}

			return ret;
		}
	   
	   //根据 PackageName 获取应用软件的更新列表
	   public static HashMap<String, AppSoft> getUpdateAppSoftByJson(String data,Handler mhandle) throws IOException, JSONException {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("number", Constants.INTERFACE_UPDATE_SOFT_NUMBER);
			
			map.put("data", data);
			HashMap<String, AppSoft> ret = new HashMap<String, AppSoft>();
			String jsonString = BaseHttpClient.httpPost(Constants.ROOT_URL, map);
			if (jsonString.equals(CONECT_REFUSED)) {
				// With no Handler the failure is signalled by returning null instead of an empty
				// map.
				if (mhandle != null) {
					Message msg = new Message();
					msg.what = Constants.CONECT_REFUSED_STATE;
					mhandle.sendMessage(msg);
				}else {
					ret = null;
				}
				
			} else {
				JSONArray array = new JSONObject(jsonString).getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					AppSoft update = updateJson2AppSoft(json);
					ret.put(update.pname, update);
				}

			}

			return ret;
		}
		
		/**
		 * The local file name is taken from the "apk" value, and apkPath puts it under
		 * Constants.APP_STORE_PATH.
		 */
		public static AppSoft updateJson2AppSoft(JSONObject json) throws JSONException{
			AppSoft updateAppSoft = new AppSoft();
			updateAppSoft.id = json.getInt("appid");
			updateAppSoft.pname = json.getString("packagename");
			updateAppSoft.version = json.getString("version");
			updateAppSoft.apk = json.getString("apk");

			updateAppSoft.name = apkFileName(LocalFileTools.getFileName(updateAppSoft.apk));
			updateAppSoft.status = 0;
			updateAppSoft.icon = json.getString("icon");
			updateAppSoft.size = json.getString("size");

			updateAppSoft.apkPath = Constants.APP_STORE_PATH + updateAppSoft.name ;

			return updateAppSoft;	
		}

		/**
		 * Backslashes become slashes so File.getName keeps only the last segment, e.g.
		 * "dir\\a.apk" gives "a.apk"; "", "." and ".." throw JSONException, so apkPath always
		 * names a single entry under the store directory.
		 */
		private static String apkFileName(String fileName) throws JSONException {
			String name = new File(fileName.replace('\\', '/')).getName();
			if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
				throw new JSONException("Invalid apk file name: " + fileName);
			}
			return name;
		}
		
	    /**
	     * Posts params as a form body with a sign and returns the whole reply; it never throws,
	     * turning every failure, including OutOfMemoryError, into CONECT_REFUSED.
	     */
	    public static String httpPost(String urlString,HashMap<String, String> params){
			Log.d(LOG_TAG, "Send Url:" + urlString);
			HttpURLConnection conn = null;
			DataOutputStream outStream = null;
			BufferedReader reader = null;
			String returnData = "";
			try {

				URL uri = new URL(urlString);

				conn = (HttpURLConnection) uri.openConnection();

				conn.setReadTimeout(30000);
				conn.setConnectTimeout(30000);

				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");

				// Asks the server to close the connection after this reply instead of keeping it
				// alive.
				conn.setRequestProperty("connection", "close");

				conn.setRequestProperty("Charsert", "UTF-8");
				conn.setRequestProperty("User-Agent", "Android Application:2.1");

				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");


				conn.connect();
				outStream = new DataOutputStream(conn.getOutputStream());
				StringBuffer paraStr = new StringBuffer();
				if (null != params) {
					String sign = "";
					// 签名基于未编码的参数串，发送时再逐个URL编码
					for (String _key : params.keySet()) {
						// The sign is computed over the raw values, e.g. keyword="a b" is signed
						// as "keyword=a b&key=..." but sent as "keyword=a+b&sign=...".
						paraStr.append("&").append(_key).append("=").append(params.get(_key));
					}
					
					// A non-null empty map throws StringIndexOutOfBoundsException here, which the
					// generic catch turns into CONECT_REFUSED.
					paraStr.deleteCharAt(0);
					sign = Util.getMD5String(paraStr.toString() + "&key=" + SIGN_KEY);
					paraStr = new StringBuffer();
		 			// The map is not changed between the two loops, so the encoded pairs come in
		 			// the same order as the signed ones.
		 			for (String _key : params.keySet()) {
						   paraStr.append("&").append(_key).append("=")
						   .append(URLEncoder.encode(params.get(_key),"UTF-8"));
					}
					paraStr.deleteCharAt(0);
					paraStr.append("&sign=" + sign);
					Log.v(LOG_TAG, "paraStr:" + paraStr.toString());
					}
				// getBytes uses the platform default charset; after URLEncoder every character is
				// ASCII. Null params send an empty body.
				outStream.write(paraStr.toString().getBytes());

				outStream.flush();

				int responseCode = conn.getResponseCode();
				Log.v(LOG_TAG, "HttpStatus:" + responseCode);

				if (HttpURLConnection.HTTP_OK == responseCode) {
					StringBuffer inputString = new StringBuffer();
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String inputLine = "";
					// Every line, including the last, is followed by "\n", so the returned body
					// ends with a newline.
					while ((inputLine = reader.readLine()) != null) {
						inputString.append(inputLine);
						inputString.append("\n");
					}
					// An empty 200 body is reported as a failure, like a non-200 status.
					if (inputString.length() < 1) {
						Log.e(LOG_TAG, "inputString.length()<1");
						return CONECT_REFUSED;
					}
					returnData = inputString.toString();
					Log.e(LOG_TAG, returnData);

				} else {
					return CONECT_REFUSED;
				}

			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				return CONECT_REFUSED;
			} catch (ConnectException e) {

				e.printStackTrace();
				return CONECT_REFUSED;
			} catch (UnknownHostException e) {

				e.printStackTrace();
				return CONECT_REFUSED;
			} catch (SocketException e) {

				e.printStackTrace();
				return CONECT_REFUSED;
			} catch (IOException e) {
				e.printStackTrace();
				return CONECT_REFUSED;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return CONECT_REFUSED;
			} catch (Exception e) {
				e.printStackTrace();
				return CONECT_REFUSED;
			} finally {

				// Each resource is closed only if it was opened, so an early failure is still
				// cleaned up.
				try {
					if (outStream != null)
						outStream.close();
					if (reader != null) {
						reader.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			return returnData;
		}
		
}
