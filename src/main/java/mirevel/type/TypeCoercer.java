/*
 * Trims the value's text and parses it into a primitive type through the wrapper valueOf methods.
 * Unparsable numeric text throws NumberFormatException, and a type that is not primitive throws
 * IllegalArgumentException.
 */
package mirevel.type;

/**
 * Turns a property's text into the primitive type asked for.
 */
public class TypeCoercer {

    public Object coerce(Object value, Class type) {
        String text = value.toString().trim();
        if (type == boolean.class) return Boolean.valueOf(text);
        if (type == byte.class) return Byte.valueOf(text);
        if (type == short.class) return Short.valueOf(text);
        if (type == int.class) return Integer.valueOf(text);
        if (type == long.class) return Long.valueOf(text);
        if (type == float.class) return Float.valueOf(text);
        if (type == double.class) return Double.valueOf(text);
        // char takes the first character of the untrimmed text, so " x" gives a space, and empty
        // text throws StringIndexOutOfBoundsException.
        if (type == char.class) return value.toString().charAt(0);
        throw new IllegalArgumentException(String.format("不能转换%s为%s", value, type.getName()));
    }
}
