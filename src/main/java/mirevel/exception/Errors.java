/*
 * Appends each String.format result to a per-instance list; getMessages returns that list itself,
 * so callers see later additions.
 */
package mirevel.exception;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Collects error messages instead of throwing them.
 */
public class Errors {

    private final List<String> messages = Lists.newArrayList();

    public void addMessage(String format, Object... args) {
        messages.add(String.format(format, args));
    }

    public List<String> getMessages() {
        return messages;
    }
}
