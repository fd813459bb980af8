/*
 * Injects members into an existing instance; nullMembersInjector is a shared implementation that
 * leaves it unchanged.
 */
package mirevel.inject.spi;

@SuppressWarnings("rawtypes")
public interface MembersInjector<T> {

    public static MembersInjector<?> nullMembersInjector = new MembersInjector() {
        @Override
        public void injectMembers(Object instance) {
            // do nothing
        }
    };

    void injectMembers(T t);

}
