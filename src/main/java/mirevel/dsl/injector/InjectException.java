/*
 * Unchecked exception whose message is built with String.format from a format string and
 * arguments, with an optional cause.
 */
package mirevel.dsl.injector;

/**
 * 注入异常
 */
public class InjectException  extends RuntimeException{

    private static final long serialVersionUID = -931856433270495159L;

    public InjectException(Throwable cause, String format, Object ... objs){
        super(String.format(format,objs),cause);
    }
    public InjectException(String format, Object ... objs){
        super(String.format(format,objs));
    }
}
