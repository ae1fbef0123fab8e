/*
 * Holds one result record decoded from JSON by Gson. Gson matches each JSON key to the field of
 * the same name, so the snake_case field names must stay as they are unless a SerializedName
 * annotation is added. The getters and setters only read and write the fields, with no checks or
 * conversion.
 */
package com.fenrorex.library.wespeech.entity;

import com.google.gson.annotations.SerializedName;

public class Result {

    private String uuid;
    private int ended;
    /**
     * "final" is a Java keyword and can't be a field name, so this annotation maps the JSON key
     * "final" onto finalX. The field may be renamed freely, but the annotation string must keep
     * matching the incoming key.
     */
    @SerializedName("final" )
    private int finalX;
    /**
     * transcript and partial_transcript come from separate JSON keys, and either one stays null
     * when its key is absent.
     */
    private String transcript;
    /**
     * Keys missing from the JSON leave numeric fields at their Java defaults, 0 for ints and 0.0
     * for doubles. Callers therefore can't tell a missing value from a real zero.
     */
    private int start_seq;
    private int end_seq;
    private double start_time;
    private double end_time;
    private int seg_begin;
    private String partial_transcript;
    private int spk_begin;
    private int seg_index;
    private int long_sil;

    public String getUuid() {
        return uuid;
    }

    public void setUuid( String uuid ) {
        this.uuid = uuid;
    }

    public int getEnded() {
        return ended;
    }

    public void setEnded( int ended ) {
        this.ended = ended;
    }

    public int getFinalX() {
        return finalX;
    }

    public void setFinalX( int finalX ) {
        this.finalX = finalX;
    }

    public String getTranscript() {
        return transcript;
    }

    public void setTranscript( String transcript ) {
        this.transcript = transcript;
    }

    public int getStart_seq() {
        return start_seq;
    }

    public void setStart_seq( int start_seq ) {
        this.start_seq = start_seq;
    }

    public int getEnd_seq() {
        return end_seq;
    }

    public void setEnd_seq( int end_seq ) {
        this.end_seq = end_seq;
    }

    public double getStart_time() {
        return start_time;
    }

    public void setStart_time( double start_time ) {
        this.start_time = start_time;
    }

    public double getEnd_time() {
        return end_time;
    }

    public void setEnd_time( double end_time ) {
        this.end_time = end_time;
    }

    public int getSeg_begin() {
        return seg_begin;
    }

    public void setSeg_begin( int seg_begin ) {
        this.seg_begin = seg_begin;
    }

    public String getPartial_transcript() {
        return partial_transcript;
    }

    public void setPartial_transcript( String partial_transcript ) {
        this.partial_transcript = partial_transcript;
    }

    public int getSpk_begin() {
        return spk_begin;
    }

    public void setSpk_begin( int spk_begin ) {
        this.spk_begin = spk_begin;
    }

    public int getSeg_index() {
        return seg_index;
    }

    public void setSeg_index( int seg_index ) {
        this.seg_index = seg_index;
    }

    public int getLong_sil() {
        return long_sil;
    }

    public void setLong_sil( int long_sil ) {
        this.long_sil = long_sil;
    }
}
