/*
 * Supplies a javax.inject Provider for whatever is bound to a Key.
 */
package mirevel.inject.spi;

import javax.inject.Provider;

import mirevel.inject.Key;

public interface DependencyResolver {
    
    Provider<?> getProvider(Key dependency);
    
}
