/*
 * Keeps one process-wide instance per class in an unsynchronized static map; setting a type again
 * replaces its instance, and a type that was never set reads as null.
 */
package mirevel.context;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Shared instances, one for each type.
 */
public final class Context {

    private static final Map<Class<?>, Object> instances = Maps.newHashMap();

    private Context() {}

    @SuppressWarnings("unchecked")
    public static <T> T getInstance(Class<T> type) {
        return (T) instances.get(type);
    }

    public static <T> void setInstance(Class<T> type, T instance) {
        instances.put(type, instance);
    }
}
