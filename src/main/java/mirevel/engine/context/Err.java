/*
 * Gathers formatted error text in one static, process-wide list. The Throwable form appends the
 * exception's message after a space. getErrors returns the live list, which the tests clear
 * between runs.
 */
package mirevel.engine.context;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Errors that are reported instead of thrown.
 */
public final class Err {

    private static final List<String> errors = Lists.newArrayList();

    private Err() {}

    public static void addError(String format, Object... args) {
        errors.add(String.format(format, args));
    }

    public static void addError(Throwable t, String format, Object... args) {
        errors.add(String.format(format, args) + " " + t.getMessage());
    }

    public static List<String> getErrors() {
        return errors;
    }
}
