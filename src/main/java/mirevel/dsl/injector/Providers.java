/*
 * Static factories for javax.inject.Provider decorators: a null provider, composition with a
 * Function or with an Injector, memoization, a fixed instance and a synchronized wrapper.
 * InjectorProvider uses nullProvider for optional bindings, compose with an Injector for
 * just-in-time objects and memoize for @Singleton classes.
 */
package mirevel.dsl.injector;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.inject.Provider;

import mirevel.Injector;

public final class Providers {
	
	private Providers(){}
	
	/**
	 * Shared provider whose get returns null, used for optional dependencies that have no binding.
	 */
	public static final Provider nullProvider = new Provider(){

		@Override
		public Object get() {
			return null;
		}
	};
	
	public static <F,T> Provider<T> compose(Function<? super F,T> function, Provider<F> provider){
		Preconditions.checkNotNull(function);
		Preconditions.checkNotNull(provider);
		return new ComposedProvider<F,T>(function, provider);
	}

	private static class ComposedProvider<F,T> implements Serializable,Provider<T> {
		final Function<? super F,T> function;
		final Provider<F> provider;
		ComposedProvider(Function<? super F, T> function, Provider<F> provider) {
			this.function = function;
			this.provider = provider;
		}
		public T get() {
			// The function is applied to a fresh provider.get() on every call, with no caching.
			return function.apply(provider.get());
		}
		private static final long serialVersionUID = 0L;
	}
	
	/**
	 * The injector runs on every get, so each new instance has its members filled before it is
	 * returned.
	 */
	public static <T> Provider<T> compose(Provider<T> provider, Injector injector){
		return new Provider<T>(){
			public T get() {
				T t = provider.get();
				injector.inject(t);
				return t;
			}
		};
	}
	
	public static <T> Provider<T> memoize(Provider<T> delegate) {
		return new MemoizedProvider<T>(Preconditions.checkNotNull(delegate));
	}

	static class MemoizedProvider<T> implements Serializable,Provider<T> {
		final Provider<T> delegate;
		/**
		 * A separate flag lets a null result be cached too. Being transient, a deserialized copy
		 * calls the delegate again.
		 */
		transient boolean initialized;
		transient T value;

		MemoizedProvider(Provider<T> delegate) {
			this.delegate = delegate;
		}

		/**
		 * Synchronized so concurrent first calls invoke the delegate exactly once.
		 */
		public synchronized T get() {
			if (!initialized) {
				value = delegate.get();
				initialized = true;
			}
			return value;
		}
		private static final long serialVersionUID = 0;
	}

	/**
	 * Every get returns the same instance given here, null included.
	 */
	public static <T> Provider<T> ofInstance(T instance){
		return new InstanceProvider<T>(instance);
	}
	
	private static class InstanceProvider<T> implements Serializable,Provider<T> {

		final T value;

		InstanceProvider(T value) {
			this.value = value;
		}

		public T get() {
			return value;
		}

		private static final long serialVersionUID = 0;
	}
	
	public static <T> Provider<T> synchronizedSupplier(Provider<T> delegate) {
		return new SynchronizedProvider<T>(Preconditions.checkNotNull(delegate));
	}

	private static class SynchronizedProvider<T> implements Serializable,Provider<T> {
		final Provider<T> delegate;

		SynchronizedProvider(Provider<T> delegate) {
			this.delegate = delegate;
		}

		public T get() {
			// Locks on the delegate itself, so all wrappers around one delegate serialize against
			// each other.
			synchronized (delegate) {
				return delegate.get();
			}
		}

		private static final long serialVersionUID = 0;
	}
}
