/*
 * Static helpers around the iFlytek SDK: a readiness check for the local speech service that
 * returns a reason string, and a splitter that cuts text into bounded pieces, breaking after
 * punctuation where it can.
 */
package com.fenrorex.library.speech.iflytek;

import com.iflytek.cloud.SpeechUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * 讯飞语音工具
 */
public class IflytekUtils {

    private static final String PUNCTUATION = "。！？；，、.!?;,\n ";

    /**
     * 检查本地语音资源：可用时返回空串，否则返回原因
     */
    public static String checkLocalResource() {
        SpeechUtility utility = SpeechUtility.getUtility();
        if (utility == null) {
            return "iflytek speech utility not created";
        }
        if (!utility.checkServiceInstalled()) {
            return "iflytek local speech service not installed";
        }
        return "";
    }

    /**
     * 把文本切分成不超过 maxLength 个字符的片段，尽量在标点处断开
     */
    public static List<String> splitSpeakText(String text, int maxLength) {
        List<String> list = new ArrayList<>();
        if (text == null || maxLength <= 0) {
            return list;
        }
        int start = 0;
        int length = text.length();
        while (length - start > maxLength) {
            int end = start + maxLength;
            int cut = end;
            // Scans back from the last allowed char and stops above start, so a piece is never
            // empty; with no punctuation in range it cuts hard at maxLength.
            for (int i = end - 1; i > start; i--) {
                if (PUNCTUATION.indexOf(text.charAt(i)) >= 0) {
                    cut = i + 1;
                    break;
                }
            }
            // Example with maxLength 4: "ab,cdefg" gives "ab," (cut after the comma), then "cdef"
            // (no punctuation), then "g".
            list.add(text.substring(start, cut));
            start = cut;
        }
        if (start < length) {
            list.add(text.substring(start));
        }
        return list;
    }
}
