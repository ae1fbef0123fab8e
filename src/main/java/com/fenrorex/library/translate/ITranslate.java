package com.fenrorex.library.translate;

import com.fenrorex.library.entity.translate.TransResult;

/**
 * Translation is synchronous: translate returns its TransResult directly, and retryCount only
 * matters for interfaces that retry fetches.
 */
public interface ITranslate {

    /**
     * 设置重试次数，有些翻译接口拉取翻译结果失败时，会自动重试
     *
     * @param count 重试次数
     */
    void retryCount(int count);

    /**
     * 翻译接口
     *
     * @param session 会话ID
     * @param query   需要翻译的文本
     * @param from    文本的语言ID
     * @param to      要翻译到的语言ID
     * @return TransResult 翻译的结果
     */
    TransResult translate(int session, String query, int from, int to);
}
