/*
 * Mutable description of one language: an int id, name, subname and tag strings, plus three nested
 * settings objects for recognition (LangSTT), synthesis (LangTTS) and translation (LangTranslate).
 * The setters store the given references directly, so one settings object shared by two Language
 * instances changes for both when mutated. STTResult refers to a Language to say which language
 * its text belongs to.
 */
package com.fenrorex.library.entity.speech;

public class Language {

    private int id;
    private String name;
    private String subname;
    private String tag;
    /**
     * recognition, synthesis and translate stay null until set, so callers reading them must
     * expect null on a freshly built instance.
     */
    private LangSTT recognition;
    private LangTTS synthesis;
    private LangTranslate translate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubname() {
        return subname;
    }

    public void setSubname(String subname) {
        this.subname = subname;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public LangSTT getRecognition() {
        return recognition;
    }

    public void setRecognition(LangSTT recognition) {
        this.recognition = recognition;
    }

    public LangTTS getSynthesis() {
        return synthesis;
    }

    public void setSynthesis(LangTTS synthesis) {
        this.synthesis = synthesis;
    }

    public LangTranslate getTranslate() {
        return translate;
    }

    public void setTranslate(LangTranslate translate) {
        this.translate = translate;
    }

    /**
     * Nested objects are embedded through their own toString, and an unset nested object prints as
     * null, for example synthesis=null.
     */
    @Override
    public String toString() {
        return "Language{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", subname='" + subname + '\'' +
                ", tag='" + tag + '\'' +
                ", recognition=" + recognition +
                ", synthesis=" + synthesis +
                ", translate=" + translate +
                '}';
    }
}
