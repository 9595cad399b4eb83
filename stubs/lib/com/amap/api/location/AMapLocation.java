/* Stand-in for the AMap location SDK's AMapLocation (SDK not available here): the app only declares a field of this type. */
package com.amap.api.location;

public class AMapLocation {
}
