/*
 * Immutable value holding one reminder's type code, title, content and time string. All four are
 * set in the constructor and only read through the getters.
 */
package com.zenvarex.etong.items;

/**
 * 一条提醒（保养、保险、年检），只读
 * type: 1 保养，2 保险，3 年检
 */
public class Notice {
	private int type;
	private String title;
	private String content;
	private String time;

	public Notice(int type, String title, String content, String time) {
		super();
		this.type = type;
		this.title = title;
		this.content = content;
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getTime() {
		return time;
	}
}
