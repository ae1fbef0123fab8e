/*
 * Holds one translation as a mutable bean: a message index, a source and a target language each
 * given as an integer id and a string, the source text and its translated text. Every field starts
 * null and changes only through its setter, and no setter checks its value or derives one field
 * from another.
 */
package com.fenrorex.library.cloud.entity;

public class MonoTransData {
        private Integer mid;
        /**
         * The integer id and the string for each language are stored separately, and nothing keeps
         * the two in agreement.
         */
        private Integer sourceTid;
        private String sourceLang;
        private Integer targetTid;
        /**
         * The getter, the setter and the toString label all use this same spelling, so renaming
         * the field means changing all three.
         */
        private String tragetLang;
        private String sourceText;
        private String translateText;
        /**
         * msgid，本次翻译的idx
         */
        public Integer getMid() {
                return mid;
        }

        public void setMid(Integer mid) {
                this.mid = mid;
        }

        /**
         * 源语言code
         */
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

        /**
         * 目标语言code
         */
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

        /**
         * 源语言文本
         */
        public String getSourceText() {
                return sourceText;
        }

        public void setSourceText(String sourceText) {
                this.sourceText = sourceText;

        }

        /**
         * 目标语言文本
         */
        public String getTranslateText() {
                return translateText;
        }

        public void setTranslateText(String translateText) {
                this.translateText = translateText;

        }

        @Override
        public String toString() {
                // Null fields print as the word null; string fields keep their quotes, so an unset
                // sourceText shows as sourceText='null'.
                return "MonoTransData{" +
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
