/*
 * Callback that receives one string key/value pair per setDeviceInfos call.
 */
package com.privofen.appsealing;

public interface NativeSetDeviceInfo {

    public void setDeviceInfo(String key, String value);
}
