// Stand-in for the Baidu OverlayOptions: what addOverlay places on the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
