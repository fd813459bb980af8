/*
 * Answers every key with a provider that asks Context for an instance of the key's type on each
 * get; the type must be a Class or the cast fails.
 */
package mirevel.inject;

import javax.inject.Provider;

import mirevel.context.Context;
import mirevel.inject.spi.DependencyResolver;

/**
 * 根据类型查询依赖 key.type = Class, 注入当前类型的对象
 * 
 */
public class ContextDependencyResolver implements DependencyResolver {

	@Override
	public Provider<?> getProvider(Key key) {
		final Class<?> type = (Class<?>) key.getType();
		return new Provider<Object>() {
			@Override
			public Object get() {
				return Context.getInstance(type);
			}
		};
	}
}
