package beldetia.struc;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties of a molecule, kept in insertion order.
 */
public class PropertyContainer {

    /**
     * Insertion order is what T* output follows; replacing a value keeps the key in its first
     * place.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * The value as a String, or null when absent.
     */
    public String get(String key) {
        Object value = map.get(key);
        // Non-String objects are given by toString, e.g. Integer 7 as "7".
        return value == null ? null : value.toString();
    }

    public Object getObject(String key) {
        return map.get(key);
    }

    public void setString(String key, String value) {
        setObject(key, value);
    }

    /**
     * A null value removes the property.
     */
    public void setObject(String key, Object value) {
        // A removed property disappears from values() too.
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public int size() {
        return map.size();
    }

    Collection<Object> values() {
        return map.values();
    }
}
