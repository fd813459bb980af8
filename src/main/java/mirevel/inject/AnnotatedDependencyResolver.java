/*
 * Routes each lookup to the resolver registered for the key's annotation type. It returns null
 * when no resolver is registered, so it can sit in a chain of resolvers that falls through on
 * null.
 */
package mirevel.inject;

import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.util.Map;

import javax.inject.Provider;

import mirevel.inject.spi.DependencyResolver;

/**
 * 注解对应的依赖查询
 * 
 */
public class AnnotatedDependencyResolver implements DependencyResolver {

	private final Map<Class<? extends Annotation>, DependencyResolver> resolvers;

	public AnnotatedDependencyResolver(Map<Class<? extends Annotation>, DependencyResolver> resolvers) {
		super();
		// Keeps the caller's map itself, so entries added to it later are seen by lookups.
		this.resolvers = resolvers;
	}

	public AnnotatedDependencyResolver() {
		resolvers = Maps.newHashMap();
	}

	@Override
	public Provider<?> getProvider(Key key) {
		DependencyResolver resolver = resolvers.get(key.getAnnotationType());
		if (resolver != null) {
			return resolver.getProvider(key);
		}
		return null;
	}
}
