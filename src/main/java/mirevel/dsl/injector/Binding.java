/*
 * Resolves a lookup key to a provider, or null when it does not apply.
 */
package mirevel.dsl.injector;

import javax.inject.Provider;

import mirevel.inject.Key;

public interface Binding<T> {
    Provider<T> getProvider(Key key) ;
}
