/*
 * Both methods work per UTF-16 code unit, build a new string and do not accept null input.
 */
package com.fenrorex.library.translate.microsoft;

/**
 * 文本与 \\uXXXX 形式互转：decodeString 把文本转成 \\uXXXX，decodeUnicode 还原
 */
public class CharUtil {

    public static String decodeString(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append(String.format("\\u%04x", (int) text.charAt(i)));
        }
        return sb.toString();
    }

    public static String decodeUnicode(String unicode) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < unicode.length()) {
            if (unicode.startsWith("\\u", i) && i + 6 <= unicode.length()) {
                sb.append((char) Integer.parseInt(unicode.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                sb.append(unicode.charAt(i++));
            }
        }
        return sb.toString();
    }
}
