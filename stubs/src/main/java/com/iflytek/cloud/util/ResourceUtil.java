/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud.util.ResourceUtil): names a local engine resource.
 */
package com.iflytek.cloud.util;

import android.content.Context;

public class ResourceUtil {

    public enum RESOURCE_TYPE {
        assets, res, path
    }

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String name) {
        return type == RESOURCE_TYPE.path ? name : type.name() + "/" + name;
    }
}
