package mirevel.log;

/**
 * 日志; the format and arguments follow String.format.
 */
public interface ILog {
    void info(String format, Object... args);

    void error(String format, Object... args);

    /**
     * Takes the throwable as well so its stack can be reported.
     */
    void error(Throwable t, String format, Object... args);
}
