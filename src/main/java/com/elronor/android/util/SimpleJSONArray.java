/*
 * Wraps an org.json JSONArray in the public field object, which SimpleJSON.put reads directly.
 * getJSONObject returns null for an index out of range or an element that is not an object. The
 * SimpleJSON constructor starts the array with one element, or a null element when given null.
 */
package com.elronor.android.util;

import org.json.JSONArray;
import org.json.JSONException;

public class SimpleJSONArray {
    public JSONArray object;
  
    public SimpleJSONArray() {
        object = new JSONArray();
    }
    public SimpleJSONArray(SimpleJSON simpleJSONObject) {
        object = new JSONArray();
    
        object.put( simpleJSONObject != null ? simpleJSONObject.getJSONObject() : null );
    }

    public SimpleJSONArray(JSONArray jsonArray) {
        object = jsonArray;
    }
  
    public SimpleJSON getJSONObject(int index) {
        SimpleJSON simpleJSON = null;
    
        if(object != null) {
            try {
                simpleJSON = new SimpleJSON( object.getJSONObject(index) );
            }
            catch (JSONException e) {
            }
        }
    
        return simpleJSON;
    }

    public void put(SimpleJSON simpleJSONObject) {
        // Requires a non-null argument.
        object.put( simpleJSONObject.getJSONObject() );
    }
  
    public int length() {
        if(null == object)
            return 0;
    
        return object.length();
    }

    public String toString() {
    
        return object.toString();
    }
  
}
