/*
 * Holds app-wide constants: a storage root and logger folder, network timeouts, server paths and
 * endpoints, push packet names, a charset and intent extra keys.
 */
package com.fenrorex.library.common;

import android.os.Environment;

import java.nio.charset.Charset;

public class Public {

    /**
     * Computed once, when the class is loaded, from the external storage directory.
     */
    public static final String ROOT_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/fenrorex";

    /**
     * 建立连接超时s
     */
    public static final int CONNECT_TIMEOUT_S = 6;

    /**
     * 响应回调
     */
    public static final int REPLY_TIMEOUT_MS = 6 * 1000;

    /**
     * 连接
     */
    public static final int CONN_TIMEOUT_MS = 6 * 1000;

    /**
     * 发送消息
     */
    public static final int WRITE_TIMEOUT_MS = 3 * 1000;

    /**
     * 加入任务队列超时时间
     */
    public static final int QUEUE_TIMEOUT_MS = 6 * 1000;

    /**
     * In seconds, unlike the _MS timeouts above, which are in milliseconds.
     */
    public static final int DOWNLOAD_TIMEOUT_S = 10;

    /**
     * Log folder under ROOT_PATH.
     */
    public static final String PATH_LOGGER = ROOT_PATH + "/logger";

    /**
     * These are paths only, with no host; a base URL must be joined to them.
     */
    public static final String PATH_CHECK_UPGRADE = "/mono-biz-app/update/getVersion";

    public static final String HTTP_UPLOAD_LOGGER = "/mono-biz-app/devicelog/upfile.shtml";


    /**
     * Full base addresses for the push, location and web API services.
     */
    public static final String BPUSH_URL = "https://hk.speech.vendor.example/app/push";
    public static final String MPUSH_URL = "https://www.cn.vendor.example/app/push";
    public static final String LOCATION_CHECK_URL = "http://ip-api.com";
    public static final String HTTP_URL = "https://www.cn.vendor.example/webapi/";
    public static final String HTTPS_URL = "https://www.cn.vendor.example/";

    /**
     * m push update cmd
     */
    public static final String PACKET_MPUSH_UPDATE = "com.fenrorex.push.UpdateVersion";

    /**
     * the request of update
     */
    public static final String PACKET_IQ_UPGRADE = "com.fenrorex.mpush.plugins.UpdateVersionPlugin";
    /**
     * Dotted name strings that share the PACKET_ prefix with the other message names.
     */
    public static final String PACKET_REPORT_INFO = "com.fenrorex.mpush.plugins.DeviceBasicInformationHandler";
    public static final String PACKET_CHECK_CONFIG = "com.fenrorex.mpush.plugins.translation.TranslationLanguageFileHandler";
    public static final String PACKET_CHECK_FLAG = "com.fenrorex.mpush.plugins.translation.FlagConfigurationFileHandler";

    public static final String PACKET_TTS = "com.fenrorex.mpush.plugins.speech.tts";
    public static final String PACKET_STT = "com.fenrorex.mpush.plugins.speech.stt";
    public static final String PACKET_STT_STREAM = "com.fenrorex.mpush.plugins.speech.stt.stream";
    public static final String PACKET_TRANSLATE = "com.fenrorex.mpush.plugins.speech.translate";
    public static final String PACKET_PUSH_QUERY_LOGGER = "com.fenrorex.mpush.query.logger";
    public static final String PACKET_DEVICE_CONTROL = "com.fenrorex.mpush.plugins.DeviceControlHandler";

    /**
     * Resolved once; UTF-8 is a charset every Java platform must support.
     */
    public static final Charset PUSH_ENCODE = Charset.forName("utf-8");

    /**
     * Keys for extras, each prefixed with push_.
     */
    public static final String PUSH_EXTRA_CONFIG = "push_config";
    public static final String PUSH_EXTRA_URL = "push_url";
    public static final String PUSH_EXTRA_ACCOUNT = "push_account";
    public static final String PUSH_EXTRA_TAGS = "push_tags";
    public static final String PUSH_EXTRA_DEVID = "push_devid";

}
