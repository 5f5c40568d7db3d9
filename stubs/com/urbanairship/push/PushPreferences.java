package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push library's preferences (the push service is not rebuilt): the push id is
 * made once per install and kept.
 */
public class PushPreferences {
    private final SharedPreferences preferences;

    PushPreferences(Context context) {
        preferences = context.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    public String getPushId() {
        String id = preferences.getString("push_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("push_id", id).commit();
        }
        return id;
    }
}
