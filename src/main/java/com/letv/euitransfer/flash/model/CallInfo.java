/*
 * Holds one call-log row, set once in the constructor, and serializes it into a JSON object keyed
 * by the Constants CALL_* names.
 */
package com.letv.euitransfer.flash.model;

import com.letv.euitransfer.flash.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call-log entry as the receiver's CallLogImporter reads it.
 */
public class CallInfo {

    private String id;
    private int type;
    private String number;
    private String date;
    private String duration;

    public CallInfo(String id, int type, String number, String date, String duration) {
        this.id = id;
        this.type = type;
        this.number = number;
        this.date = date;
        this.duration = duration;
    }

    /**
     * Builds a new JSONObject on each call; the fields have no setters, so the text is the same
     * every time.
     */
    public String getJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put(Constants.CALL_ID, id);
            // The type is put as a string like the other fields, so every value in the object is
            // text; e.g. type 2 becomes "2".
            json.put(Constants.CALL_TYPE, String.valueOf(type));
            json.put(Constants.CALL_NUMBER, number);
            json.put(Constants.CALL_DATE, date);
            json.put(Constants.CALL_DURATION, duration);
        } catch (JSONException e) {
        }
        return json.toString();
    }
}
