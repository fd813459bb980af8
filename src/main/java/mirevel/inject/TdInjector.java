/*
 * Resolves keys to providers, computing each one on first request and caching it per key, and
 * caches one members injector per class. It passes itself as the resolver when building
 * constructor and member providers, so a class's dependencies are resolved recursively through the
 * same cache.
 */
package mirevel.inject;

import com.google.common.base.Function;
import com.google.common.collect.MapMaker;

import java.util.Map;

import javax.inject.Provider;

import mirevel.inject.spi.DependencyResolver;
import mirevel.inject.spi.MembersInjector;

public class TdInjector implements DependencyResolver {

	private DependencyResolver depResolver;

	public TdInjector(DependencyResolver depResolver) {
		this.depResolver = depResolver;
	}

	private Map<Key, Provider<?>> bindings = new MapMaker().makeComputingMap(new Function<Key, Provider<?>>() {

		public Provider<?> load(Key key) {
			// The resolver handed to the constructor is tried first.
			Provider<?> provider = depResolver.getProvider(key);
			// A key with an annotation instance that the given resolver does not answer fails
			// here. A key carrying only an annotation type falls through and is built from its
			// class.
			if (provider != null)
				return provider;
			if (key.getAnnotation() != null) {
				throw new RuntimeException("没有定义Provider:" + key.toString());
			}
			// The built provider creates a new instance and injects its members on every get; only
			// the provider itself is cached.
			Class type = (Class) key.getType();
			provider = Injectors.toProvider(Injectors.toProvider(TdInjector.this, type),
					TdInjector.this.getMembersInjector(type));
			return provider;
		}

		@Override
		public Provider<?> apply(Key key) {
			return load(key);
		}
	});

	private Map<Class, MembersInjector> injectors = new MapMaker().makeComputingMap(new Function<Class, MembersInjector>() {

		public MembersInjector load(Class type) {
			MembersInjector injector = Injectors.toMembersInjector(TdInjector.this, type);
			return injector == null ? MembersInjector.nullMembersInjector : injector;
		}

		@Override
		public MembersInjector apply(Class type) {
			return load(type);
		}
	});

	private static Provider<?> nullProvider = new Provider() {
		@Override
		public Object get() {
			return null;
		}
	};

	public <T> MembersInjector<T> getMembersInjector(Class<T> type) {
		return (MembersInjector<T>) injectors.get(type);
	}

	@Override
	public Provider<?> getProvider(Key key) {
		return bindings.get(key);
	}
}
