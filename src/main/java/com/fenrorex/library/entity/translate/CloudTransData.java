/*
 * Mutable record of one translation: a message id, source and target language ids with their
 * language strings, and the source text with its translated text. All id fields are boxed Integer,
 * so they stay null until set, and toString prints every field.
 */
package com.fenrorex.library.entity.translate;

public class CloudTransData {
    // 消息ID
    private Integer mid;
    // 源语言TID
    private Integer sourceTid;
    /**
     * sourceLang sits beside the numeric sourceTid, and nothing here keeps the two consistent; the
     * same holds for the target pair.
     */
    private String sourceLang;
    // 目标语言TID
    private Integer targetTid;
    /**
     * getTragetLang and setTragetLang give the bean property name tragetLang, which any name-based
     * mapping must match exactly.
     */
    private String tragetLang;
    // 源语言内容
    private String sourceText;
    // 翻译语言内容
    private String translateText;

    public Integer getMid() {
        return mid;
    }

    public void setMid(Integer mid) {
        this.mid = mid;
    }

    public Integer getSourceTid() {
        return sourceTid;
    }

    public void setSourceTid(Integer sourceTid) {
        this.sourceTid = sourceTid;
    }

    public String getSourceLang() {
        return sourceLang;
    }

    public void setSourceLang(String sourceLang) {
        this.sourceLang = sourceLang;
    }

    public Integer getTargetTid() {
        return targetTid;
    }

    public void setTargetTid(Integer targetTid) {
        this.targetTid = targetTid;
    }

    public String getTragetLang() {
        return tragetLang;
    }

    public void setTragetLang(String tragetLang) {
        this.tragetLang = tragetLang;
    }

    public String getSourceText() {
        return sourceText;
    }

    public void setSourceText(String sourceText) {
        this.sourceText = sourceText;
    }

    public String getTranslateText() {
        return translateText;
    }

    public void setTranslateText(String translateText) {
        this.translateText = translateText;
    }

    /**
     * Integer ids print unquoted and show null when unset, while string fields are quoted, for
     * example sourceLang='null'.
     */
    @Override
    public String toString() {
        return "CloudTransData{" +
                "mid=" + mid +
                ", sourceTid=" + sourceTid +
                ", sourceLang='" + sourceLang + '\'' +
                ", targetTid=" + targetTid +
                ", tragetLang='" + tragetLang + '\'' +
                ", sourceText='" + sourceText + '\'' +
                ", translateText='" + translateText + '\'' +
                '}';
    }
}
