/*
 * Holds one navigation message's fields, all kept as strings exactly as given, including id and
 * addtime. The constructor takes them in field order, each field has a getter, and there are no
 * setters, so values are fixed once built.
 */
package com.zenvarex.etong.items;

public class NaviMsgItem {
	private String id;
	private String type;
	private String addtime;
	private String city;
	private String name;
	private String code;
	private String codetype;
	private String address;
	/**
	 * No checks or conversion happen here, so null or empty arguments are stored as passed.
	 */
	public NaviMsgItem(String _id,String _type,String _addtime, String _city, String _name,
			String _code, String _codetype, String _address) {
		super();
		id = _id;
		type=_type;
		addtime = _addtime;
		city = _city;
		name = _name;
		code = _code;
		codetype = _codetype;
		address = _address;
	}
	public String getId() {
		return id;
	}


	public String getType() {
		return type;
	}

	public String getAddtime() {
		return addtime;
	}
	public String getCity() {
		return city;
	}
	public String getName() {
		return name;
	}
	public String getCode() {
		return code;
	}
	public String getCodetype() {
		return codetype;
	}
	public String getAddress() {
		return address;
	}
	
}
