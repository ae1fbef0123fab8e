/*
 * Saves and loads two push configurations in one private SharedPreferences file, one set under the
 * mpush_* keys and one under the bpush_* keys. Each setter writes the URL, account, device id and
 * tags of a PushConfig in a single edit. Each getter builds a new PushConfig from the same four
 * keys.
 */
package com.fenrorex.library.mpush;

import android.content.Context;
import android.content.SharedPreferences;

public class CfgHelper {
    /**
     * Both configurations share this file; only the key prefixes keep them apart.
     */
    private static final String CONFIG_NAME = "push_config";
    private static final String MPUSH_URL = "mpush_url";
    private static final String MPUSH_ACCOUNT = "mpush_account";
    private static final String MPUSH_TAGS = "mpush_tags";
    private static final String MPUSH_DEVID = "mpush_devid";
    private static final String BPUSH_URL = "bpush_url";
    private static final String BPUSH_ACCOUNT = "bpush_account";
    private static final String BPUSH_TAGS = "bpush_tags";
    private static final String BPUSH_DEVID = "bpush_devid";

    public static void setMpushConfig(Context context, PushConfig config) {
        SharedPreferences p = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called later in the same process sees the new values; a null field is treated by
        // putString as removing the key.
        p.edit().putString(MPUSH_URL, config.getUrl())
                .putString(MPUSH_ACCOUNT, config.getAccount())
                .putString(MPUSH_DEVID, config.getDevid())
                .putString(MPUSH_TAGS, config.getTags())
                .apply();
    }

    public static void setBpushConfig(Context context, PushConfig config) {
        SharedPreferences p = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        p.edit().putString(BPUSH_URL, config.getUrl())
                .putString(BPUSH_ACCOUNT, config.getAccount())
                .putString(BPUSH_DEVID, config.getDevid())
                .putString(BPUSH_TAGS, config.getTags())
                .apply();
    }

    /**
     * Never returns null: keys that were never set or were removed read back as "", so an unset
     * field and a saved empty one look the same.
     */
    public static PushConfig getMpushConfig(Context context) {
        SharedPreferences p = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        PushConfig config = new PushConfig();
        config.setUrl(p.getString(MPUSH_URL, ""));
        config.setAccount(p.getString(MPUSH_ACCOUNT, ""));
        config.setDevid(p.getString(MPUSH_DEVID, ""));
        config.setTags(p.getString(MPUSH_TAGS, ""));
        return config;
    }

    public static PushConfig getBpushConfig(Context context) {
        SharedPreferences p = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
        PushConfig config = new PushConfig();
        config.setUrl(p.getString(BPUSH_URL, ""));
        config.setAccount(p.getString(BPUSH_ACCOUNT, ""));
        config.setDevid(p.getString(BPUSH_DEVID, ""));
        config.setTags(p.getString(BPUSH_TAGS, ""));
        return config;
    }

}
