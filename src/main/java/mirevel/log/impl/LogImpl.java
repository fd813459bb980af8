package mirevel.log.impl;

import mirevel.log.ILog;

/**
 * Writes info lines to standard output and errors to standard error.
 */
public class LogImpl implements ILog {

    @Override
    public void info(String format, Object... args) {
        System.out.println(String.format(format, args));
    }

    @Override
    public void error(String format, Object... args) {
        System.err.println(String.format(format, args));
    }

    @Override
    public void error(Throwable t, String format, Object... args) {
        // The message is printed before the stack trace, and both go to standard error.
        error(format, args);
        t.printStackTrace();
    }
}
