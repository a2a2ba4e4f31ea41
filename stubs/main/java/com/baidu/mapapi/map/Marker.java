// Stand-in for the Baidu Marker, the type the marker-click listener receives.
package com.baidu.mapapi.map;

/**
 * Empty here; Baidu's Marker gives its position, icon and extra info.
 */
public class Marker {
}
