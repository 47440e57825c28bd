package com.zenvarex.etong.store;

import java.util.Date;

public class Feedback {
	
	/**ID*/
	public int id;    
	/**应用软件ID*/
	public int appId;
	/**用户名*/
	public String userName;
	/**用户图标*/
	public String userIcon;
	/**信息*/
	public String msg;
	/**用户ID*/
	public int uId;		
	/**用户留言标题*/
	public String title;		
	/**软件星级*/
	public int starCount;
	/**创建时间*/
	public Date creatDate;
}
