package com.fenverex.chat;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat helpers: keeps the chatting user's name and builds the frames sent over the websocket.
 */
public class Utils {

    private static final String PREFS = "chat";
    private static final String KEY_SESSION_ID = "sessionId";

    private SharedPreferences sharedPref;

    public Utils(Context context) {
        sharedPref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the user's name, as given by the screen that opened the chat; messages from that name
     * are shown as the user's own.
     */
    public void storeSessionId(String name) {
        sharedPref.edit().putString(KEY_SESSION_ID, name).commit();
    }

    public String getSessionId() {
        return sharedPref.getString(KEY_SESSION_ID, null);
    }

    /**
     * The outgoing frame: {"body": message, "user_id": userId}. The server answers every socket
     * in the room with {from, body, timestamp, picurl}.
     */
    public String getSendMessageJSON(String message, long userId) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("body", message);
            jObj.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }
}
