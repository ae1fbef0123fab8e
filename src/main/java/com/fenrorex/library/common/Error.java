/*
 * Defines integer error codes grouped under module bases and turns a code into user-facing text.
 * getDescribe picks a module by testing the code against the bases from largest to smallest, and
 * the chosen helper then maps exact codes to string resources through the Context. Any code
 * without a case, and any code below 1000, yields the literal "none". Routing uses only ">= base",
 * so a code's value, not the group it is declared in, decides which helper sees it. isWarnRecord
 * separately flags two recording codes.
 */
package com.fenrorex.library.common;

import android.content.Context;

import com.fenrorex.library.R;

public class Error {
    /**
     * 0 is below every base, so getDescribe returns "none" for it and isWarnRecord returns false.
     */
    public static final int ERR_NONE = 0;

    /**
     * Recording codes occupy 1001..1009 and route to getRecordErrorMsg; 1002 is not assigned.
     */
    private static final int ERR_RECORD_BASE = 1000;                    /* 录音编码模块   */
    public static final int ERR_RECORD_FILE_EXISTS = ERR_RECORD_BASE + 1;           /* 文件已经存在   */
    public static final int ERR_RECORD_INVALID_PATH = ERR_RECORD_BASE + 3;          /* 无此路劲       */
    public static final int ERR_RECORD_IO_EXCEPTION = ERR_RECORD_BASE + 4;          /* IO 异常        */
    public static final int ERR_RECORD_INVALID_SDCARD = ERR_RECORD_BASE + 5;        /* 无效SD卡       */
    public static final int ERR_RECORD_FILE_NON_EXISTS = ERR_RECORD_BASE + 6;       /* 文件丢失       */
    public static final int ERR_RECORD_FILE_NON_OPEN = ERR_RECORD_BASE + 7;         /* 文件打开失败   */
    public static final int ERR_RECORD_INVALID_DATA = ERR_RECORD_BASE + 8;          /* 数据不合法     */
    public static final int ERR_RECORD_LOWER_STORE_SPACE = ERR_RECORD_BASE + 9;     /* 录音空间不足   */

    /**
     * Encoding codes run 2001..2004. getEncodeErrorMsg has no case for ERR_ENCODE_EXCEPTION, so
     * that code describes as "none".
     */
    private static final int ERR_ENCODE_BASE = 2000;                    /* 录音编码模块   */
    public static final int ERR_ENCODE_CHANNEL = ERR_ENCODE_BASE + 1;               /* 通道不合法     */
    public static final int ERR_ENCODE_SAMPLE_RATE = ERR_ENCODE_BASE + 2;           /* 采采率不合法   */
    public static final int ERR_ENCODE_BRATE = ERR_ENCODE_BASE + 3;                 /* 比特率不合法   */
    public static final int ERR_ENCODE_EXCEPTION = ERR_ENCODE_BASE + 4;             /* 编码异常       */

    /**
     * Common codes run 3001..3010. getCommonErrorMsg maps 3001..3007 only, so the JSON and network
     * exception codes describe as "none".
     */
    private static final int ERR_COMMON_BASE = 3000;                    /* App公共模块     */
    public static final int ERR_NO_INTERNET = ERR_COMMON_BASE + 1;                  /* 无网络          */
    public static final int ERR_INVALID_PARAMS = ERR_COMMON_BASE + 2;               /* 无效参数        */
    public static final int ERR_DOWNLOAD_EXCEPTION = ERR_COMMON_BASE + 3;           /* download error   */
    public static final int ERR_UPLOAD_EXCEPTION = ERR_COMMON_BASE + 4;             /* upload error  */
    public static final int ERR_BATTERY_LOW_POWER = ERR_COMMON_BASE + 5;            /* battery power low */
    public static final int ERR_REPLY_TIMEOUT = ERR_COMMON_BASE + 6;                /* reply timeout */
    public static final int ERR_DOWNLOAD_INMOBILE = ERR_COMMON_BASE + 7;            /* download in mobile network */
    public static final int ERR_JSON_SERIALIZE = ERR_COMMON_BASE + 8;               /* json serialize */
    public static final int ERR_JSON_DESERIALIZE = ERR_COMMON_BASE + 9;             /* json deserialize */
    public static final int ERR_NETWORK_EXPTION = ERR_COMMON_BASE + 10;             /* network exception */

    /**
     * Audio codes run 4001..4004, and only the first two have text. startRecord in RecordThread
     * returns ERR_AUDIO_RECORD_USE and ERR_AUDIO_RECORD_START.
     */
    private static final int ERR_AUDIO_BASE = 4000;                    /* 录音模块     */
    public static final int ERR_AUDIO_RECORD_USE = ERR_AUDIO_BASE + 1;              /* 录音器不可用     */
    public static final int ERR_AUDIO_RECORD_START = ERR_AUDIO_BASE + 2;            /* 录音启动失败     */
    public static final int ERR_AUDIO_RECORD_UNINIT = ERR_AUDIO_BASE + 3;           /* 录音未初始化     */
    public static final int ERR_AUDIO_RECORD_EXCEPTION = ERR_AUDIO_BASE + 4;        /* 录音异常     */

    /**
     * Speech codes 5001..5012 route to getSpeechErrorMsg, which maps 5001..5008; 5009..5012
     * describe as "none".
     */
    private static final int ERR_SPEECH_BASE = 5000;                    /* 语音识别模块   */
    public static final int ERR_SPEECH_AUTH_FAIL = ERR_SPEECH_BASE + 1;             /* 授权失败(需要连接网络) */
    public static final int ERR_SPEECH_NETWORK = ERR_SPEECH_BASE + 2;               /* 网络异常 */
    public static final int ERR_SPEECH_SYNTHESIZER = ERR_SPEECH_BASE + 3;           /* 合成器创建失败 */
    public static final int ERR_SPEECH_INIT_STT = ERR_SPEECH_BASE + 4;              /* STT 初始化失败 */
    public static final int ERR_SPEECH_STT_PARAMS = ERR_SPEECH_BASE + 5;            /* STT 参数错误 */
    public static final int ERR_SPEECH_STT_START = ERR_SPEECH_BASE + 6;             /* STT start失败 */
    public static final int ERR_SPEECH_UNINITIALIZED = ERR_SPEECH_BASE + 7;         /* STT 未初始化 */
    public static final int ERR_SPEECH_NOT_CONNECTED = ERR_SPEECH_BASE + 8;         /* STT 服务器未连接 */
    public static final int ERR_SPEECH_GOOGLE_STT = ERR_SPEECH_BASE + 9;            /* Google Stt 服务器未连接 */
    public static final int ERR_SPEECH_NULL_RESULT = ERR_SPEECH_BASE + 10;          /* 返回结果为空 */
    public static final int ERR_SPEECH_TTS_PARAMS = ERR_SPEECH_BASE + 11;           /* TTS text is null */
    public static final int ERR_SPEECH_AUDIO_OUT_OF_RANGE = ERR_SPEECH_BASE + 12;   /* audio out of range */
    /**
     * 10118 is not built from the 5000 base. It is at least 9000 and below 50000, so getDescribe
     * sends it to getHttpErrorMsg, which has no case for it and returns "none".
     */
    public static final int ERR_SPEECH_NO_SPEAK = 10118;                              /* 没说话 */

    /**
     * Upgrade codes 6001..6004 are all mapped, but the upgrade branch catches every code from 6000
     * to 8999.
     */
    private static final int ERR_UPGRADE_BASE = 6000;                    /* 自动升级模块   */
    public static final int ERR_UPGRADE_NETWORK = ERR_UPGRADE_BASE + 1;             /* 版本检测失败，请检查网络 */
    public static final int ERR_UPGRADE_PARSER = ERR_UPGRADE_BASE + 2;              /* 解析版本更新信息失败 */
    public static final int ERR_UPGRADE_SAVEFILE = ERR_UPGRADE_BASE + 3;            /* 保存升级文件失败 */
    public static final int ERR_UPGRADE_INVALIDFILE = ERR_UPGRADE_BASE + 4;         /* 升级文件校验失败 */

    /****************** 推送服务相关 ****************/
    private static final int ERR_PUSH_BASE = 7000;
    /**
     * Push codes 7001..7004 have no branch of their own. Being at least 6000 and below 9000, they
     * reach getUpgradeErrorMsg and describe as "none".
     */
    public static final int ERR_PUSH_UNINIT = ERR_PUSH_BASE + 1;                    /* 未初始化 */
    public static final int ERR_PUSH_UNUNITED = ERR_PUSH_BASE + 2;                  /* 未连接 */
    public static final int ERR_PUSH_UNBUNDLED = ERR_PUSH_BASE + 3;                 /* 未绑定本设备 */
    public static final int ERR_PUSH_OFFLINE = ERR_PUSH_BASE + 4;                   /* 离线 */


    /****************** HTTP 请求相关 ****************/
    private static final int ERR_HTTP_BASE = 9000;
    /**
     * 8000 lies outside the 9000-based range, so getDescribe routes it to the upgrade branch,
     * giving "none".
     */
    public static final int HTTP_SUCCESS = 8000;
    /**
     * Equal to the base itself. The HTTP codes are 9000..9008 with 9003 unused, plus 9100.
     */
    public static final int ERR_HTTP_FAIL = ERR_HTTP_BASE;                    /* 操作失败 */
    public static final int ERR_HTTP_RECORDEXISTS = ERR_HTTP_BASE + 1;              /* 记录已存在 */
    public static final int ERR_HTTP_RECORDNOTEXISTS = ERR_HTTP_BASE + 2;           /* 记录不存在 */
    public static final int ERR_HTTP_OPFAIL = ERR_HTTP_BASE + 4;                    /* 操作失败，详细 */
    public static final int ERR_HTTP_PARAMNOTEMPTY = ERR_HTTP_BASE + 5;             /* 参数不能为空 */
    public static final int ERR_HTTP_ILLEGALPARAM = ERR_HTTP_BASE + 6;              /* 非法参数 */
    public static final int ERR_HTTP_VALIDATEFAIL = ERR_HTTP_BASE + 7;              /* 登陆验证校验失败 */
    public static final int ERR_HTTP_NOPERMISSION = ERR_HTTP_BASE + 8;              /* 无操作权限 */
    public static final int ERR_HTTP_OPFREQUENT = ERR_HTTP_BASE + 100;              /* 请求过于频繁 */


    /**
     * Translation codes span 52000..59001 and are declared out of numeric order. Each value must
     * still be distinct, since getTransErrorMsg switches on them and duplicate case labels would
     * not compile.
     */
    private static final int ERR_TRANS_BASE = 50000;
    /**
     * 52000 has no case in getTransErrorMsg and describes as "none".
     */
    public static final int ERR_TRANS_NONE = ERR_TRANS_BASE + 2000;
    public static final int ERR_TRANS_TIMEOUT = ERR_TRANS_BASE + 2001;              /* 超时 */
    public static final int ERR_TRANS_SYSTEM = ERR_TRANS_BASE + 2002;               /* 系统错误 */
    public static final int ERR_TRANS_UNAUTHORIZED = ERR_TRANS_BASE + 2003;         /* 权限错误 */

    public static final int ERR_TRANS_PARAMS_NULL = ERR_TRANS_BASE + 4000;          /* 查询字为空 */
    public static final int ERR_TRANS_CLIENT_IP_ILLEGAL = ERR_TRANS_BASE + 8000;    /* 非法IP */
    public static final int ERR_TRANS_SIGNATURE = ERR_TRANS_BASE + 4001;            /* 签名错误 */
    public static final int ERR_TRANS_LIMITED_ACCESS_FREQUENCY = ERR_TRANS_BASE + 4003;  /* 访问过于频繁 */
    public static final int ERR_TRANS_NONSUPPORT_LANGUAGE = ERR_TRANS_BASE + 8001;  /* 不支持的语言 */
    public static final int ERR_TRANS_NOT_SUFFICENT_FUNDS = ERR_TRANS_BASE + 4004;         /* 免费翻译额度不够 */
    public static final int ERR_TRANS_LONG_QUERY_FREQUENT = ERR_TRANS_BASE + 4005;         /* 长请求过于频繁 */
    public static final int ERR_TRANS_JSON_PARSER = ERR_TRANS_BASE + 9000;          /* json格式解析错误 */
    public static final int ERR_TRANS_NULL_RESULT = ERR_TRANS_BASE + 9001;          /* 翻译结果为空 */


    /**
     * True only for 1008 and 1009; every other code, including ERR_NONE, gives false.
     */
    public static boolean isWarnRecord(int errCode){
        return errCode == ERR_RECORD_INVALID_DATA || errCode == ERR_RECORD_LOWER_STORE_SPACE;
    }

    /**
     * context is used only when a helper reaches a matching case, so a null context survives
     * unmapped codes but throws NullPointerException for mapped ones. Example: 54001 is at least
     * 50000, goes to getTransErrorMsg and returns the trans_err_signature string.
     */
    public static final String getDescribe(Context context, int errCode) {
        // Each helper likewise starts from "none", so no path leaves the result unset.
        String errorMsg = "none";
        // The tests must stay in descending order of base. Testing >= 1000 first, for instance,
        // would send 9000 to getRecordErrorMsg.
        if (errCode >= ERR_TRANS_BASE) {
            errorMsg = getTransErrorMsg(context, errCode);
        } else if (errCode >= ERR_HTTP_BASE) {
            errorMsg = getHttpErrorMsg(context, errCode);
        } else if (errCode >= ERR_UPGRADE_BASE) {
            errorMsg = getUpgradeErrorMsg(context, errCode);
        } else if (errCode >= ERR_SPEECH_BASE) {
            errorMsg = getSpeechErrorMsg(context, errCode);
        } else if (errCode >= ERR_AUDIO_BASE) {
            errorMsg = getAudioErrorMsg(context, errCode);
        } else if (errCode >= ERR_COMMON_BASE) {
            errorMsg = getCommonErrorMsg(context, errCode);
        } else if (errCode >= ERR_ENCODE_BASE) {
            errorMsg = getEncodeErrorMsg(context, errCode);
        } else if (errCode >= ERR_RECORD_BASE) {
            // Codes below 1000, negative ones included, match no branch and keep "none".
            errorMsg = getRecordErrorMsg(context, errCode);
        }
        return errorMsg;
    }

    /**
     * Reached for 9000..49999. Any value in that span without a case, such as 9003 or 10118,
     * returns "none".
     */
    private static final String getHttpErrorMsg(Context context, int errCode) {
        String errMsg = "none";
        // Each case assigns and then breaks; without the break, control would fall through and the
        // next case's string would overwrite the text.
        switch (errCode) {
            case ERR_HTTP_FAIL:
                errMsg = context.getString(R.string.http_err_fail);
                break;
            case ERR_HTTP_RECORDEXISTS:
                errMsg = context.getString(R.string.http_err_record_exists);
                break;
            case ERR_HTTP_RECORDNOTEXISTS:
                errMsg = context.getString(R.string.http_err_record_not_exists);
                break;
            case ERR_HTTP_OPFAIL:
                errMsg = context.getString(R.string.http_err_opfail);
                break;
            case ERR_HTTP_PARAMNOTEMPTY:
                errMsg = context.getString(R.string.http_err_param_not_empty);
                break;
            case ERR_HTTP_ILLEGALPARAM:
                errMsg = context.getString(R.string.http_err_illegalparam);
                break;
            case ERR_HTTP_VALIDATEFAIL:
                errMsg = context.getString(R.string.http_err_validatefail);
                break;
            case ERR_HTTP_NOPERMISSION:
                errMsg = context.getString(R.string.http_err_nopermission);
                break;
            case ERR_HTTP_OPFREQUENT:
                errMsg = context.getString(R.string.http_err_opfrequent);
                break;
        }
        return errMsg;
    }

    /**
     * Reached for 6000..8999, so it also receives the push codes and HTTP_SUCCESS, none of which
     * has a case here.
     */
    private static final String getUpgradeErrorMsg(Context context, int errCode) {
        String errMsg = "none";
        switch (errCode) {
            case ERR_UPGRADE_NETWORK:
                errMsg = context.getString(R.string.upgrade_err_network);
                break;
            case ERR_UPGRADE_PARSER:
                errMsg = context.getString(R.string.upgrade_err_parser);
                break;
            case ERR_UPGRADE_SAVEFILE:
                errMsg = context.getString(R.string.upgrade_err_savefile);
                break;
            case ERR_UPGRADE_INVALIDFILE:
                errMsg = context.getString(R.string.upgrade_err_invalidfile);
                break;
        }
        return errMsg;
    }

    /**
     * Reached for 5000..5999; 5009..5012 and unassigned values fall through to "none".
     */
    private static final String getSpeechErrorMsg(Context context, int errCode) {
        String errMsg = "none";
        switch (errCode) {
            case ERR_SPEECH_AUTH_FAIL:
                errMsg = context.getString(R.string.speech_err_auth_fail);
                break;
            case ERR_SPEECH_NETWORK:
                errMsg = context.getString(R.string.speech_err_network);
                break;
            case ERR_SPEECH_SYNTHESIZER:
                errMsg = context.getString(R.string.speech_err_synthesizer);
                break;
            case ERR_SPEECH_INIT_STT:
                errMsg = context.getString(R.string.speech_err_init_stt);
                break;
            case ERR_SPEECH_STT_PARAMS:
                errMsg = context.getString(R.string.speech_err_stt_params);
                break;
            case ERR_SPEECH_STT_START:
                errMsg = context.getString(R.string.speech_err_stt_start);
                break;
            case ERR_SPEECH_UNINITIALIZED:
                errMsg = context.getString(R.string.speech_err_uninitialized);
                break;
            case ERR_SPEECH_NOT_CONNECTED:
                errMsg = context.getString(R.string.speech_err_noconnect);
                break;
        }
        return errMsg;
    }

    /**
     * Reached for 4000..4999; only 4001 and 4002 get text.
     */
    private static final String getAudioErrorMsg(Context context, int errCode) {
        String errMsg = "none";
        switch (errCode) {
            case ERR_AUDIO_RECORD_USE:
                errMsg = context.getString(R.string.audio_err_use);
                break;
            case ERR_AUDIO_RECORD_START:
                errMsg = context.getString(R.string.audio_err_start);
                break;
        }
        return errMsg;
    }

    /**
     * Reached for 3000..3999.
     */
    private static final String getCommonErrorMsg(Context context, int errCode) {
        String errMsg = "none";
        switch (errCode) {
            case ERR_NO_INTERNET:
                errMsg = context.getString(R.string.err_no_internet);
                break;
            case ERR_INVALID_PARAMS:
                errMsg = context.getString(R.string.err_invalid_params);
                break;
            case ERR_DOWNLOAD_EXCEPTION:
                errMsg = context.getString(R.string.err_download);
                break;
            case ERR_UPLOAD_EXCEPTION:
                errMsg = context.getString(R.string.err_upload);
                break;
            case ERR_BATTERY_LOW_POWER:
                errMsg = context.getString(R.string.err_battery_low_power);
                break;
            case ERR_REPLY_TIMEOUT:
                errMsg = context.getString(R.string.err_reply_timeout);
                break;
            case ERR_DOWNLOAD_INMOBILE:
                errMsg = context.getString(R.string.err_download_inmobile);
                break;

        }
        return errMsg;
    }

    /**
     * Reached for 2000..2999; 2004 keeps "none".
     */
    private static final String getEncodeErrorMsg(Context context, int errCode) {
        String errMsg = "none";
        switch (errCode) {
            case ERR_ENCODE_CHANNEL:
                errMsg = context.getString(R.string.encode_err_channel);
                break;
            case ERR_ENCODE_SAMPLE_RATE:
                errMsg = context.getString(R.string.encode_err_sample_rate);
                break;
            case ERR_ENCODE_BRATE:
                errMsg = context.getString(R.string.encode_err_brate);
                break;
        }
        return errMsg;
    }

    /**
     * Reached for 1000..1999. Every declared recording code has a case, so only unassigned values
     * such as 1000 or 1002 return "none".
     */
    private static final String getRecordErrorMsg(Context context, int errCode) {
        String errMsg = "none";
        switch (errCode) {
            case ERR_RECORD_FILE_EXISTS:
                errMsg = context.getString(R.string.record_err_file_exists);
                break;
            case ERR_RECORD_INVALID_PATH:
                errMsg = context.getString(R.string.record_err_invalid_path);
                break;
            case ERR_RECORD_IO_EXCEPTION:
                errMsg = context.getString(R.string.record_err_io_exception);
                break;
            case ERR_RECORD_INVALID_SDCARD:
                errMsg = context.getString(R.string.record_err_invalid_sdcard);
                break;
            case ERR_RECORD_FILE_NON_EXISTS:
                errMsg = context.getString(R.string.record_err_file_non_exists);
                break;
            case ERR_RECORD_FILE_NON_OPEN:
                errMsg = context.getString(R.string.record_err_file_non_open);
                break;
            case ERR_RECORD_INVALID_DATA:
                errMsg = context.getString(R.string.record_err_invalid_data);
                break;
            case ERR_RECORD_LOWER_STORE_SPACE:
                errMsg = context.getString(R.string.record_err_lower_store_space);
                break;
        }
        return errMsg;
    }

    /**
     * Reached for every code of at least 50000 with no upper bound, so 100000, for example,
     * returns "none".
     */
    private static final String getTransErrorMsg(Context context, int errCode) {
        String errMsg = "none";
        switch (errCode) {
            case ERR_TRANS_TIMEOUT:
                errMsg = context.getString(R.string.trans_err_timeout);
                break;
            case ERR_TRANS_SYSTEM:
                errMsg = context.getString(R.string.trans_err_system);
                break;
            case ERR_TRANS_UNAUTHORIZED:
                errMsg = context.getString(R.string.trans_err_unauthorized);
                break;
            case ERR_TRANS_PARAMS_NULL:
                errMsg = context.getString(R.string.trans_err_params_null);
                break;
            case ERR_TRANS_SIGNATURE:
                errMsg = context.getString(R.string.trans_err_signature);
                break;
            case ERR_TRANS_LIMITED_ACCESS_FREQUENCY:
                errMsg = context.getString(R.string.trans_err_limit_access_frequency);
                break;
            case ERR_TRANS_NOT_SUFFICENT_FUNDS:
                errMsg = context.getString(R.string.trans_err_not_sufficent_funds);
                break;
            case ERR_TRANS_LONG_QUERY_FREQUENT:
                errMsg = context.getString(R.string.trans_err_long_query_frequent);
                break;
            case ERR_TRANS_CLIENT_IP_ILLEGAL:
                errMsg = context.getString(R.string.trans_err_client_ip_illegal);
                break;
            case ERR_TRANS_NONSUPPORT_LANGUAGE:
                errMsg = context.getString(R.string.trans_err_nonsupport_language);
                break;
            case ERR_TRANS_JSON_PARSER:
                errMsg = context.getString(R.string.trans_err_json_parser);
                break;
            case ERR_TRANS_NULL_RESULT:
                errMsg = context.getString(R.string.trans_err_null_result);
                break;

        }
        return errMsg;
    }
}
