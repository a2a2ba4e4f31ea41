// Stand-in for the Baidu MapPoi, the type the point-of-interest click listener receives.
package com.baidu.mapapi.map;

/**
 * Empty here; Baidu's MapPoi gives the point's name and position.
 */
public class MapPoi {
}
