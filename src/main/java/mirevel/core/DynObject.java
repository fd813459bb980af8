/*
 * Stores instances in two separate lookups, one keyed by type alone and one by type and name. A
 * named entry is never found by the unnamed getter, and the reverse also holds. Setting the same
 * key again replaces the earlier instance.
 */
package mirevel.core;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.Map;

/**
 * Holds instances by type, and by type and name; a missing one is null.
 */
public class DynObject {

    private final Map<Class<?>, Object> instances = Maps.newHashMap();
    private final Table<Class<?>, String, Object> namedInstances = HashBasedTable.create();

    @SuppressWarnings("unchecked")
    public <T> T getInstance(Class<T> type) {
        return (T) instances.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getInstance(Class<T> type, String name) {
        return (T) namedInstances.get(type, name);
    }

    public <T> void setInstance(Class<T> type, T instance) {
        instances.put(type, instance);
    }

    public <T> void setInstance(Class<T> type, String name, T instance) {
        namedInstances.put(type, name, instance);
    }
}
