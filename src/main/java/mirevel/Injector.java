/*
 * Contract for filling in the dependencies of an already created object.
 */
package mirevel;

public interface Injector {
    void inject(Object obj);
}
