/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * Only used as a type in MKSearchListener: the stand-in never searches routes, bus lines or
 * suggestions, so it never hands one out.
 */
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
