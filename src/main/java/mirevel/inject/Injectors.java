/*
 * Builds the reflective parts of injection. It finds injection points on a class, resolves each
 * point's dependencies to providers through a DependencyResolver, and turns them into providers
 * that construct objects or into members injectors that set @Inject fields and call @Inject
 * methods on an existing instance. A typical path is forConstructorOf and
 * forInstanceMethodsAndFields, then resoveDependency for each point, then toProvider or
 * toMembersInjector, and finally toProvider(provider, injector) to chain construction and member
 * injection. Dependencies are resolved once, when a provider or injector is built; their values
 * are fetched anew by buildArgs on every call.
 */
package mirevel.inject;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

import mirevel.inject.spi.DependencyResolver;
import mirevel.inject.spi.InjectionPoint;
import mirevel.inject.spi.MembersInjector;

/**
 * 从类中创建注入点
 * 
 */
public class Injectors {
	
	/**
	 * 从一个Constructor中创建InjectionPoint
	 * @param constructor
	 * @return
	 */
	public static <T> InjectionPoint toInjectionPoint(Constructor<T> constructor) {
		return new InjectionPoint(constructor);
	}
	/**
	 * 从一个Field中创建InjectionPoint
	 * @param field
	 * @return
	 */
	public static InjectionPoint toInjectionPoint(Field field) {
		return new InjectionPoint(field);
	}
	
	/**
	 * 从一个Method中创建InjectionPoint
	 * @param method
	 * @return
	 */
	public static InjectionPoint toInjectionPoint(Method method){
		return new InjectionPoint(method);
	}
	/**
	 * 从指定的类中提取注入的构造函数
	 * @param type
	 * @return
	 */
	public static InjectionPoint forConstructorOf(Class<?> type) {
		// getConstructors lists only public constructors, in no set order, so if several carry
		// @Inject the one returned is whichever reflection yields first.
		for (Constructor<?> constructor : type.getConstructors()) {
			if (constructor.isAnnotationPresent(Inject.class)){
				return toInjectionPoint(constructor);
			}
		}
		// Falls back to the public no-argument constructor; when there is none, or access is
		// refused, the exception is swallowed and null is returned for the caller to handle.
		try {
			return toInjectionPoint(type.getConstructor());
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
		return null;
	}

	/**
	 * 从指定类型中提取实例的方法和字段
	 * @param type
	 * @return
	 */
	public static Set<InjectionPoint> forInstanceMethodsAndFields(Class<?> type) {
		ImmutableSet.Builder<InjectionPoint> result = ImmutableSet.builder();
		fillInstanceMethodsAndFields(type, result);
		return result.build();
	}

	private static void fillInstanceMethodsAndFields(Class<?> type, ImmutableSet.Builder<InjectionPoint> result) {
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(Inject.class) && !Modifier.isStatic(field.getModifiers())){
				result.add(toInjectionPoint(field));
			}
		}
		for (Method method : type.getDeclaredMethods()) {
			if (method.isAnnotationPresent(Inject.class) && !Modifier.isStatic(method.getModifiers())){
				result.add(toInjectionPoint(method));
			}
		}
	}
	/**
	 * 从指定类型中提取所有静态方法和字段
	 * @param type
	 * @param result
	 */
	private static void fillStaticMethodsAndFields(Class<?> type, ImmutableSet.Builder<InjectionPoint> result) {
		for (Field field : type.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.isAnnotationPresent(Inject.class)){
				result.add(toInjectionPoint(field));
			}
		}
		for (Method method : type.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.isAnnotationPresent(Inject.class)){
				result.add(toInjectionPoint(method));
			}
		}
	}
	/**
	 * 提取静态的方法和字段
	 * @param type
	 * @return
	 */
	public static Set<InjectionPoint> forStaticMethodsAndFields(Class<?> type) {
		ImmutableSet.Builder<InjectionPoint> result = ImmutableSet.builder();
		fillStaticMethodsAndFields(type, result);
		return result.build();
	}

	
	/**
	 * 提取*注入点*所需的*依赖*,这些依赖存在于resolver中
	 * @param injectionPoint
	 * @param resolver
	 * @return
	 */
	public static Provider<?>[] resoveDependency(InjectionPoint injectionPoint, DependencyResolver resolver) {
		// Keeps one provider per dependency, in the injection point's own order, so index i lines
		// up with argument i passed later by buildArgs.
		Provider<?>[] argProviders = new Provider[injectionPoint.getDependencies().length];
		for ( int i=0; i< argProviders.length; ++i ) {
			// A dependency the resolver cannot find leaves a null slot here, which only fails
			// later, when buildArgs calls get on it.
			argProviders[i] = resolver.getProvider(injectionPoint.getDependencies()[i].getKey());
		}
		return argProviders;
	}

	/**
	 * 提取所有依赖对象
	 * @param dependencies
	 * @return
	 */
	public static Object[] buildArgs(Provider<?>[] dependencies) {
		// Calls every provider in order each time it runs, so each construction or injection gets
		// freshly supplied values; an empty array gives an empty argument list.
		Object args[] = new Object[dependencies.length];
		for ( int i=0; i<args.length; ++i ) {
			args[i] = dependencies[i].get();
		}
		return args;
	}


	/**
	 * 从一个*构造函数*和他依赖的对象创建一个Provider
	 * @param constructor
	 * @param dependencies
	 * @return
	 */
	@SuppressWarnings({ "unused", "unchecked", "rawtypes" })
	public static Provider toProvider(final Constructor constructor, final Provider<?>[] dependencies) {
		// setAccessible lets non-public constructors be used as well.
		constructor.setAccessible(true);
		return new Provider<Object>(){
			@Override
			public Object get() {
				// Each get builds new arguments and a new instance, so this provider does not
				// cache what it returns.
				Object args[] = buildArgs(dependencies);
				try {
					return constructor.newInstance(args);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					// Unwraps the exception thrown by the constructor body, so callers see its
					// real cause rather than the reflection wrapper.
					throw new RuntimeException(e.getCause());
				}
			}
			
		};
	}
	/**
	 * 从一个*字段*和他所属的对象创建一个Provider
	 * @param object
	 * @param field
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Provider toProvider(final Object object, final Field field) {
		field.setAccessible(true);
		return new Provider(){
			@Override
			public Object get() {
				try {
					// Reads the field's current value on each get; for a static field reflection
					// ignores the object argument.
					return field.get(object);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			
		};
	}

	/**
	 * 从一个*方法*和他依赖的对象创建一个Provider
	 * @param object 该方法所属的对象
	 * @param method 方法
	 * @param dependencies 方法参数的依赖
	 * @return
	 */
	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	public static Provider toProvider(final Object object, final Method method, final Provider<?>[] dependencies) {
		method.setAccessible(true);
		return new Provider(){
			@Override
			public Object get() {
				try {
					Object args[] = buildArgs(dependencies);
					// For a static method reflection ignores object, so it may be null.
					return method.invoke(object, args);
				} catch (Exception e) {
					e.printStackTrace();
					// Throwables.propagate rethrows unchecked exceptions unchanged and wraps
					// checked ones, InvocationTargetException included, in a RuntimeException,
					// after the stack trace is printed.
					throw Throwables.propagate(e);
				} 
			}
			
		};
	}
	
	/**
	 * 从一个*注入点*创建一个Provider
	 * @param object
	 * @param injectionPoint
	 * @param resolver
	 * @return
	 */
	public static Provider<?> toProvider(Object object, InjectionPoint injectionPoint, DependencyResolver resolver) {
		// Dependencies are resolved before the member kind is checked, so the resolver is called
		// for every dependency even when the result is null.
		Provider<?>[] dependencies = resoveDependency(injectionPoint, resolver);
		Member member = injectionPoint.getMember();
		// Constructors become providers of new instances, and only static fields and methods
		// become providers of their value or result. Any other member, such as an instance field,
		// yields null.
		if (member instanceof Constructor){
			return toProvider((Constructor<Object>)member, dependencies);
		} else if (member instanceof Field && Modifier.isStatic(member.getModifiers())){
			return toProvider(object, (Field)member);
		} else if (member instanceof Method && Modifier.isStatic(member.getModifiers())){
			return toProvider(object,(Method)member, dependencies);
		}
		return null;
	}
	
	/**
	 * 从一个*类*获取Provider
	 * @param resolver
	 * @param type
	 * @return
	 */
	public static <T> Provider<T> toProvider(DependencyResolver resolver, Class<T> type) {
		// Passes a null object because only constructor injection points reach a provider here; a
		// class with neither an @Inject nor a public no-argument constructor throws.
		InjectionPoint injectionPoint = forConstructorOf(type);
		if (injectionPoint == null) {
			throw new RuntimeException("没有可用的构造函数:" + type.getName());
		}
		return (Provider<T>) toProvider(null, injectionPoint, resolver);
	}
	
	/**
	 * 从*字段*和他依赖创建一个MembersInjector
	 * @param field
	 * @param dependencies
	 * @return
	 */
	@SuppressWarnings({ "unused" })
	public static MembersInjector toMembersInjector(final Field field, final Provider<?>[] dependencies) {
		return new MembersInjector(){
			@Override
			public void injectMembers(Object instance) {
				Object args[] = buildArgs(dependencies);
				try {
					// Only the first built value is assigned; any others are still built and then
					// dropped, and an empty dependency array throws
					// ArrayIndexOutOfBoundsException.
					field.set(instance, args[0]);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}
	
	/**
	 * 从*方法*和依赖对象创建一个MembersInjector
	 * @param method
	 * @param dependencies
	 * @return
	 */
	@SuppressWarnings({ "unused" })
	public static MembersInjector toMembersInjector(final Method method, final Provider<?>[] dependencies) {
		return new MembersInjector(){
			@Override
			public void injectMembers(Object instance) {
				Object args[] = buildArgs(dependencies);
				try {
					// Each injection calls the method once on the given instance, with freshly
					// built arguments.
					method.invoke(instance, args);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getCause());
				}
			}
			
		};
	}
	
	/**
	 * 从*注入点*创建MembersInjector
	 * @param injectionPoint
	 * @param resolver
	 * @return
	 */
	public static MembersInjector toMembersInjector(InjectionPoint injectionPoint, DependencyResolver resolver) {
		Provider<?>[] dependencies = resoveDependency(injectionPoint, resolver);
		Member member = injectionPoint.getMember();
		// Accessibility is set here, once per injector, and not inside the two-argument overloads,
		// which rely on their callers having done it.
		if (member instanceof Field){
			Field field = ((Field)member);
			field.setAccessible(true);
			return toMembersInjector(field, dependencies);
		} else if (member instanceof Method){
			Method method =(Method)member;
			method.setAccessible(true);
			return toMembersInjector(method, dependencies);
		}
		// Any other member kind, such as a constructor, yields null.
		return null;
	}
	
	@SuppressWarnings("unchecked")
	/**
	 * 合并多个membersInjector
	 * @param injectors
	 * @return
	 */
	public static <T> MembersInjector<T> toMembersInjector(MembersInjector<T>... injectors) {
		// A single injector is returned unwrapped; with zero injectors the composite does nothing.
		if (injectors.length == 1) {
			return injectors[0];
		}
		return new MembersInjector<T>(){

			@Override
			public void injectMembers(T instance) {
				// Runs injectors in array order. For a set from forInstanceMethodsAndFields, every
				// field is injected before any method is called, because fields are added to the
				// builder first and ImmutableSet keeps insertion order.
				for ( MembersInjector<T> membersInjector : injectors) {
					membersInjector.injectMembers(instance);
				}
			}
		};
	}
	
	@SuppressWarnings("unchecked")
	/**
	 * 提取依赖并创建一个membersInjector
	 * @param resolver
	 * @param injectionPoints
	 * @return
	 */
	public static MembersInjector toMembersInjector(DependencyResolver resolver, Set<InjectionPoint> injectionPoints) {
		MembersInjector[] membersInjectors =  new MembersInjector[injectionPoints.size()];
		int index = 0;
		for ( InjectionPoint injectionPoint : injectionPoints ) {
			membersInjectors[index++] = toMembersInjector(injectionPoint, resolver);
		}
		return toMembersInjector(membersInjectors);
	}
	
	
	/**
	 * 创建一个membersInjector
	 * @param resolver
	 * @param type
	 * @return
	 */
	public static <T> MembersInjector<T> toMembersInjector(DependencyResolver resolver, Class<T> type) {
		return toMembersInjector(resolver, forInstanceMethodsAndFields(type));
	}
	
	
	/**
	 * 把一个对象创建过程和对象注入过程包装成一个Provider
	 * @param provider
	 * @param injector
	 * @return
	 */
	public static <T> Provider<T> toProvider(final Provider<T> provider, final MembersInjector<T> injector) {
		return new Provider<T>(){

			@Override
			public T get() {
				// Member injection runs right after construction, so the caller receives the
				// instance only after its members are set.
				T instance = provider.get();
				injector.injectMembers(instance);
				return instance;
			}
		};
	}
	/**
	 * 合并多个DependencyResolver
	 * @param resolvers
	 * @return
	 */	
	public static DependencyResolver listResolvers (final DependencyResolver... resolvers){
		return new DependencyResolver() {
			
			@Override
			public Provider getProvider(Key key) {
				// Resolvers are tried in argument order and the first non-null provider wins; if
				// all return null, or none were given, the result is null.
				for ( DependencyResolver resolver : resolvers) {
					Provider<?> provider = resolver.getProvider(key);
					if (provider != null) {
						return provider;
					}
				}
				return null;
			}
		};
	}
}
