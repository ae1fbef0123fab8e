/*
 * Holds a piece of text with its Language, a session id and two flags, last and isStream. The copy
 * constructor and the text constructors fill only text and language; the other three fields must
 * be set afterwards through setters.
 */
package com.fenrorex.library.entity.speech;

public class STTResult {

    private int sessionId;
    private String text;
    private Language language;
    private boolean last;
    private boolean isStream;
    public STTResult(){

    }
    /**
     * Copies only text and the Language reference, so the copy shares the same Language object
     * while sessionId, last and isStream stay 0 or false; a null argument yields an empty result.
     */
    public STTResult(STTResult data){
        if(data != null){
            text = data.getText();
            language = data.getLanguage();
        }
    }

    /**
     * Delegates to the two-argument constructor with a null language.
     */
    public STTResult(String text) {
        this(text, null);
    }

    public STTResult(String text, Language language) {
        this.text = text;
        this.language = language;
    }

    /**
     * The isStream and setStream names follow the JavaBeans boolean pattern, so bean tooling sees
     * this property as stream.
     */
    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

}
