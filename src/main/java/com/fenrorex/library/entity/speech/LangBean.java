/*
 * Holds a list of Language entries; the list stays null if it is never set.
 */
package com.fenrorex.library.entity.speech;

import java.util.List;

/**
 * 语言配置文件 language.json
 */
public class LangBean {

    private List<Language> language;

    public List<Language> getLanguage() {
        return language;
    }

    public void setLanguage(List<Language> language) {
        this.language = language;
    }
}
