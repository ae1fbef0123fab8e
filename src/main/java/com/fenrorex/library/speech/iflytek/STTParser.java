package com.fenrorex.library.speech.iflytek;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class STTParser {

    /**
     * Joins every "w" found under cn.st.rt[].ws[].cw[] in array order. For example, two ws entries
     * whose cw words are "a" and "b" give "ab". A missing or null key at any level skips only that
     * branch.
     */
    public static final String parseResponeJson(String json) {
        // Null or empty input returns "" without parsing.
        if (TextUtils.isEmpty(json)) {
            return "";
        }

        StringBuilder stringBuilder = null;
        try {
            // Created before parsing, so the toString at the end never sees null, and malformed
            // JSON returns "".
            stringBuilder = new StringBuilder();
            JSONObject jsonObject = new JSONObject(json);

            JSONObject jsonObjectCn;
            JSONArray jsongArrayRt;
            int count1;
            JSONObject jsonObjectRt;
            JSONArray jsongArrayWs;
            int count2;
            JSONObject jsonObjectWs;

            //cn
            if (jsonObject.has("cn") && !jsonObject.isNull("cn")) {
                jsonObjectCn = jsonObject.getJSONObject("cn");

                //st
                if (jsonObjectCn.has("st") && !jsonObjectCn.isNull("st")) {
                    // From here on this variable holds the "st" object, not "cn".
                    jsonObjectCn = jsonObjectCn.getJSONObject("st");

                    //rt
                    if (jsonObjectCn.has("rt") && !jsonObjectCn.isNull("rt")) {
                        jsongArrayRt = jsonObjectCn.getJSONArray("rt");

                        if (jsongArrayRt != null && jsongArrayRt.length() > 0) {
                            jsonObjectRt = null;
                            count1 = jsongArrayRt.length();
                            for (int i = 0; i < count1; i++) {
                                jsonObjectRt = jsongArrayRt.getJSONObject(i);

                                //ws
                                if (jsonObjectRt.has("ws") && !jsonObjectRt.isNull("ws")) {
                                    jsongArrayWs = jsonObjectRt.getJSONArray("ws");

                                    if (jsongArrayWs != null && jsongArrayWs.length() > 0) {
                                        jsonObjectWs = null;
                                        count2 = jsongArrayWs.length();
                                        for (int j = 0; j < count2; j++) {
                                            jsonObjectWs = jsongArrayWs.getJSONObject(j);
                                            //cw
                                            if (jsonObjectWs.has("cw") && !jsonObjectWs.isNull("cw")) {
                                                JSONArray jsongArrayCw = jsonObjectWs.getJSONArray("cw");
                                                if (jsongArrayCw != null && jsongArrayCw.length() > 0) {
                                                    JSONObject jsonObjectCw = null;
                                                    int count3 = jsongArrayCw.length();
                                                    // Every cw entry is appended, not just the first
                                                    // one.
                                                    for (int k = 0; k < count3; k++) {
                                                        jsonObjectCw = jsongArrayCw.getJSONObject(k);
                                                        if (jsonObjectCw.has("w") && !jsonObjectCw.isNull("w")) {
                                                            String word = jsonObjectCw.getString("w");
                                                            stringBuilder.append(word);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Errors are only printed. Any text appended before the failure is still returned.
            e.printStackTrace();
        }

        return stringBuilder.toString();
    }
}
