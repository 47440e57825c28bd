package com.zenvarex.etong.store;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class AppSoft implements Serializable{
		
	public int id;   //软件ID
	public String pname;  //所需的包名，通过此包名 区应用是否安装
	public String version; //软件版本号
	public String size;	//软件大小
	public String name; //软件名称
	public String description; //软件描述
	public Drawable thrumb; //软件缩略图
	public String icon; //软件图标二进制文件的url
	public int classid; //软件对应的类别ID
	public int pay; //软件收费价格 
	public String homepage; //软件首页
	public int lanType;	//语言类型
	
	public String authorDetails; //联系人详细信息
	public String apk; //apk文件资源路径
	public Date refreshTime; //软件最后更新时间
	public ArrayList<ScreenShots> picUrlLst; //软件图片
	
	//扩展变量
	public String apkPath;	//apk文件保存路径
	public int status = 0; //软件状态  1：另启线程下载；2：下载完成；0：未操作
	public int downtime; //下载次数	
	public int kind = 0; //软件分类 1：已安装软件；2：下载完成软件 ；其它：下载软件列表
	public int isNeedUpdate = 1; //安装软件时，使用；1：更新；2：卸载；其它：不处理
	public String advertisement;	//广告
	public String author;	//作者
	public String telephone;	//电话
	public String email;	//邮箱
	public int commentCount;	//留言数
}
