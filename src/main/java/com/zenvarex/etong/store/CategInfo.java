package com.zenvarex.etong.store;

public class CategInfo {
	public int count; 		//个数
	public String msg;  	//标志
	public int id; 			//软件类别id
	public int pId; 		//软件类别父类id
	public String name; 	//类别名称
	public String icon; 	//服务器端的图标路径
}
