/*
 * Mutable set of four strings that can cross process boundaries as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the fields in the same order (url, account, devid, tags), and
 * CREATOR is the entry point Android uses to rebuild the object.
 */
package com.fenrorex.library.mpush;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 推送配置，作为 push_config 附加数据传给推送服务
 */
public class PushConfig implements Parcelable {

    private String url;
    private String account;
    private String devid;
    private String tags;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDevid() {
        return devid;
    }

    public void setDevid(String devid) {
        this.devid = devid;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public PushConfig() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding or reordering a field needs the same
     * change in both places, or values shift into the wrong fields.
     */
    protected PushConfig(Parcel in) {
        url = in.readString();
        account = in.readString();
        devid = in.readString();
        tags = in.readString();
    }

    public static final Creator<PushConfig> CREATOR = new Creator<PushConfig>() {
        @Override
        public PushConfig createFromParcel(Parcel in) {
            return new PushConfig(in);
        }

        @Override
        public PushConfig[] newArray(int size) {
            return new PushConfig[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so unset fields come back as null after the round trip.
        dest.writeString(url);
        dest.writeString(account);
        dest.writeString(devid);
        dest.writeString(tags);
    }

    @Override
    public String toString() {
        return "PushConfig{" +
                "url=" + url +
                ", account=" + account +
                ", devid=" + devid +
                ", tags=" + tags +
                '}';
    }
}
