/*
 * String-keyed store whose put and reset return this for chaining; put creates the map on first
 * use, and reset swaps in an empty one. The typed getters return 0 or an empty string when a key
 * is missing or holds null.
 */
package com.kongzue.baseframework.util;

import java.util.HashMap;
import java.util.Map;

public class DataBundle {

    private Map<String, Object> data;

    public int getInt(String key) {
        if (data != null && data.get(key) != null){
            return (int) data.get(key);
        }else {
            return 0;
        }
    }

    public DataBundle reset() {
        this.data = new HashMap<>();
        return this;
    }

    public DataBundle put(String key, Object value) {
        if (data == null) {
            data = new HashMap<>();
        }
        data.put(key, value);
        return this;
    }

    public String getString(String key) {
        if (data != null && data.get(key) != null){
            return (String) data.get(key);
        }else {
            return "";
        }
    }

}
