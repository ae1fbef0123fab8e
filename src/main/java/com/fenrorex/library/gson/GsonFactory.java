/*
 * Supplies a lazily built, process-wide Gson and fresh per-call instances, both with HTML escaping
 * off so characters like < and & stay literal.
 */
package com.fenrorex.library.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Gson 实例：共享的 getGson()，以及每次新建的 newGson()
 */
public class GsonFactory {

    /**
     * volatile lets the double-checked locking in getGson publish a fully built instance.
     */
    private static volatile Gson mGson;

    public static Gson getGson() {
        if (mGson == null) {
            synchronized (GsonFactory.class) {
                if (mGson == null) {
                    mGson = newGson();
                }
            }
        }
        return mGson;
    }

    public static Gson newGson() {
        return new GsonBuilder().disableHtmlEscaping().create();
    }
}
