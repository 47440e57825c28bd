package com.zenvarex.etong.store;

public class ScreenShots {
		
	public int pid; //软件截屏ID
	public int appid;	//所应用的APP软件
	public String pic; //软件截屏图片
}
