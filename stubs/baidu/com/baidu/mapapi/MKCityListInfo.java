/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * A city where a keyword search found matches, and how many (when the asked city had none).
 */
package com.baidu.mapapi;

public class MKCityListInfo {
	public String city;
	public int num;
}
