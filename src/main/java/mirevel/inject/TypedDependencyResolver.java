/*
 * Routes each lookup to the resolver registered for the key's exact type, ignoring any qualifier,
 * and returns null when none is registered.
 */
package mirevel.inject;

import com.google.common.collect.Maps;

import java.lang.reflect.Type;
import java.util.Map;

import javax.inject.Provider;

import mirevel.inject.spi.DependencyResolver;

/**
 * 依赖按类型查询
 * 
 */
public class TypedDependencyResolver implements DependencyResolver {

	private final Map<Type, DependencyResolver> resolvers;

	public TypedDependencyResolver(Map<Type, DependencyResolver> resolvers) {
		super();
		// Keeps the caller's map itself, so later additions to it are seen.
		this.resolvers = resolvers;
	}

	public TypedDependencyResolver() {
		resolvers = Maps.newHashMap();
	}

	@Override
	public Provider<?> getProvider(Key key) {
		DependencyResolver resolver = resolvers.get(key.getType());
		
		return resolver == null ? null : resolver.getProvider(key);
	}

}
