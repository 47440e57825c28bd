package com.zenvarex.etong.store;

public class UserInfo {
	
	public int id; //用户ID	
	public String userName; //用户名	
	public String photo; //用户头像	
	public String mail; //用户邮箱
	public String psw; //用户密码
}
