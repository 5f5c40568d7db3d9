/*
 * Wraps an org.json JSONObject that may be null and turns its JSONExceptions into null, false or
 * empty results. A null inner object reads as empty: getters return null or false, length is 0,
 * keys is empty and toString gives "{}". put creates the object on first use. put unwraps
 * SimpleJSON and SimpleJSONArray values, and getJSONObject(name) and getJSONArray(name) wrap
 * children back, so callers work with wrappers on both sides.
 */
package com.elronor.android.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleJSON {
    JSONObject object;
  
    public SimpleJSON() {
    }
  
    public SimpleJSON(JSONObject object) {
        this.object = object;
    }

    public SimpleJSON(String string) {
        try {
            // Unparseable text leaves object null, so new SimpleJSON("oops").toString() gives
            // "{}".
            object = new JSONObject(string);
        } catch(JSONException e) {}
    }
  
    public String getString(String key) {
        String s = null;
    
        if(object != null) {
            try {
                // A missing key makes get throw, which returns null; an explicit JSON null is also
                // returned as null.
                if( !JSONObject.NULL.equals(object.get(key)) )
                    s = object.getString(key);
            } catch (JSONException e) {
            }
        }
    
        return s;
    }
  

    /**
     * Boxed so that absent or non-numeric values come back as null, distinct from 0.
     */
    public Integer getInt(String key) {
        Integer integer = null;
    
        if(object != null) {
            try {        
                if( !JSONObject.NULL.equals(object.get(key)) )
                    integer = object.getInt(key);
            } 
            catch (JSONException e) {
            }
        }
    
        return integer;
    }

    /**
     * Missing, null and unparseable values all read as false, so use has to tell them apart from a
     * stored false.
     */
    public boolean getBoolean(String key) {
        boolean boolVal = false;
    
        if(object != null) {
            try {        
                if( !JSONObject.NULL.equals(object.get(key)) )
                    boolVal = object.getBoolean(key);
            } 
            catch (JSONException e) {
            }
        }
    
        return boolVal;
    }
  

  
    public boolean has(String key) {
        return (object == null ? false : object.has(key));
    }
  
    public String toString() {
        return (object != null ? object.toString() : "{}");
    }
  
    public void put(String name, Object value) {
        // A null value leaves any existing entry in place: after put("a", 1) and put("a", null),
        // "a" still holds 1.
        if(value == null)
            return;
    
        if(object == null)
            object = new JSONObject();
    
        try {
            if(value instanceof SimpleJSON) {
                SimpleJSON simpleJSON = (SimpleJSON) value;
        
                // An empty wrapper passes null here, which org.json's put treats as removing the
                // key.
                object.put( name, simpleJSON.getJSONObject());
            }
            else if(value instanceof SimpleJSONArray) {
                SimpleJSONArray simpleJSONArray = (SimpleJSONArray) value;
        
                object.put( name, simpleJSONArray.object );
            }
            else {
                object.put(name, value);
            }
        }
        catch (JSONException e) {
        }
    }
  
    public SimpleJSON getJSONObject(String name) {
        SimpleJSON simpleJSON = null;
    
        if(object != null) {
            try {
                simpleJSON = new SimpleJSON(object.getJSONObject(name));
            }
            catch (JSONException e) {
            }
        }
    
        return simpleJSON;
    }
  
    public SimpleJSONArray getJSONArray(String name) {
        SimpleJSONArray simpleJSONArray = null;
    
        if(object != null) {
            try {
                simpleJSONArray = new SimpleJSONArray( object.getJSONArray(name) ); 
            }
            catch (JSONException e) {
            }
        }
    
        return simpleJSONArray;
    }

  
    public JSONObject getJSONObject()
    {
        return object;
    }
  
    public int length() {
        if(null == object) 
            return 0;
    
        return object.length();
    }

    public Iterator<String> keys() {
        if(null == object) 
            return new JSONObject().keys();
    
        return object.keys();
    }

    /**
     * @param name
     * @return Value of remove element or null
     */
    public Object remove(String name) {
        if(null == object)
            return null;
    
        return object.remove(name);
    }
  
}
