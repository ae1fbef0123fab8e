package com.fenrorex.library.entity.translate;

import java.util.List;

/**
 * 有道翻译应答
 */
public class YDTransResult {

    private String errorCode;
    private List<String> translation;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<String> getTranslation() {
        return translation;
    }

    public void setTranslation(List<String> translation) {
        this.translation = translation;
    }
}
