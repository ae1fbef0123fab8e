/*
 * Stand-in for the iFlytek speech SDK's log setting (com.iflytek.cloud.Setting), which cannot be had here.
 */
package com.iflytek.cloud;

public class Setting {

    /** the stand-in keeps no SDK log of its own */
    public static void setShowLog(boolean show) {
    }
}
