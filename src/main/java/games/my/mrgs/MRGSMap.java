package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * More powerful Hashmap
 */
public class MRGSMap extends HashMap<Object, Object> {
    private static final long serialVersionUID = 1L;
    
    public MRGSMap() {
        super();
    }
    
    /**
     * Copies only the top level; nested maps and lists are shared with the source map.
     */
    public MRGSMap(MRGSMap source) {
        super();
        putAll(source);
    }
    
    /**
     * Creates map with one object
     *
     * @param key    key
     * @param object object
     */
    public MRGSMap(Object key, Object object) {
        super();
        put(key, object);
    }
    
    /**
     * Putting key with object (only if object is not null)
     *
     * @param key    key
     * @param object object
     * @return object for chain calls
     */
    public MRGSMap addObject(Object key, Object object) {
        // A null value leaves any existing entry for the key untouched rather than removing it.
        if (object != null) {
            put(key, object);
        }
        return this;
    }

    /**
     * Putting key with object, object can be null
     *
     * @param key    key
     * @param object object
     * @return object for chain calls
     */
    public MRGSMap setObject(Object key, Object object) {
        put(key, object);
        return this;
    }

    /**
     * Putting several keys and objects
     *
     * @param keysAndObjects object can be null
     * @return object can be chained
     */
    public MRGSMap addWithKeysAndObjects(Object... keysAndObjects) {
        
        // Pairs are read two at a time; with an odd count the last key gets null, e.g. ("a",1,"b")
        // puts a=1 and b=null. Pairs with a null key are skipped.
        for (int i = 0; i < keysAndObjects.length; i += 2) {
            Object $key = keysAndObjects[i];
            Object $object = keysAndObjects.length > i + 1 ?
                    keysAndObjects[i + 1] : null;
            if ($key != null) {
                put($key, $object);
            }
        }
        
        return this;
    }
    
    /**
     * Returns cell value for predefined key
     *
     * @param key key for required cell
     * @return If key not present in Map, return null
     */
    public Object valueForKey(Object key) {
        return get(key);
    }
    
    /**
     * Returns cell value for predefined key
     *
     * @param key key for required cell
     * @return If key not present in Map, return null
     */
    public Object objectForKey(Object key) {
        return get(key);
    }
    
    @Override
    public Object get(Object key) {
        Object object;
        Object result;
        
        object = super.get(key);
        
        // Nested LinkedHashMap or ArrayList values are wrapped in a fresh MRGSMap or MRGSList on
        // each call, so edits to the returned object are not written back into this map.
        if (object instanceof LinkedHashMap) {
            result = new MRGSMap();
            ((MRGSMap) result).putAll((LinkedHashMap<?, ?>) object);
        } else if (object instanceof ArrayList) {
            result = new MRGSList();
            ((MRGSList) result).addAll(((ArrayList<?>) object));
        } else {
            result = object;
        }
        
        return result;
    }
    
    /**
     * Get value of <code>key</code>
     *
     * @param key          key
     * @param defaultValue default value if object with key <code>key</code> not exits
     * @return object
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Object key, T defaultValue) {
        Object object;
        Object result;
        
        object = super.get(key);
        
        if (object != null && object instanceof LinkedHashMap) {
            result = new MRGSMap();
            ((MRGSMap) result).putAll((LinkedHashMap<?, ?>) object);
        } else if (object != null && object instanceof ArrayList) {
            result = new MRGSList();
            ((MRGSList) result).addAll(((ArrayList<?>) object));
        } else {
            // The default is used both when the key is missing and when it is stored with a null
            // value.
            result = object != null ? object : defaultValue;
        }
        
        return (T) result;
    }
    
    /**
     * Getting object by "path" from field chain
     *
     * @param keys chain of keys to path of object
     * @return result object
     */
    public Object getFromPath(Object... keys) {
        // Walks down while each value is a map; it stops at the first non-map and returns that
        // value even if keys remain, e.g. path (a,b,c) where a.b is a string returns that string.
        MRGSMap dict = this;
        Object result = null;
        for (int i = 0; i < keys.length; i++) {
            result = dict.get(keys[i]);
            if (result != null && result instanceof MRGSMap) {
                dict = (MRGSMap) result;
            } else {
                break;
            }
        }
        return result;
    }
    
    /**
     * Make Json String from MRGSMap
     *
     * @return json String
     */
    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
    
    public static <K, V> HashMap<K, V> mapOf(Object... keysAndObjects) {
        // Returns null on an odd argument count instead of throwing, so callers must check for
        // null.
        if (keysAndObjects.length % 2 != 0) {
            // Error state, we must have key and value for any key
            return null;
        }
        HashMap<K, V> result = new HashMap<>();
        for (int i = 0; i < keysAndObjects.length; i += 2) {
            // The casts are unchecked; a wrong key or value type only fails later, where the map
            // is read.
            @SuppressWarnings("unchecked")
            K key = (K) keysAndObjects[i];
            @SuppressWarnings("unchecked")
            V value = (V) keysAndObjects[i + 1];
            result.put(key, value);
        }
        return result;
    }
}
