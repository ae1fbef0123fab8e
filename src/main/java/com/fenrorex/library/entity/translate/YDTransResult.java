/*
 * Read-only error code and translation list; with no setters, its fields are filled by reflection.
 */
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

    public List<String> getTranslation() {
        return translation;
    }
}
