/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * The parts of an address found by MKSearch.reverseGeocode.
 */
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String province;
	public String city;
	public String district;
	public String street;
	public String streetNumber;
}
