/*
 * Builds objects and fills their @Inject fields and methods by reflection, resolving each
 * dependency from Key-based bindings or creating it just in time. getProvider looks up or builds a
 * Provider per class in a weak-valued computing map, and getInjector does the same for a class's
 * member Injector. A Provider created for an unbound concrete class runs a constructor and then
 * that class's Injector. Binding lookups fall back to the parent InjectorProvider when a key is
 * not bound locally. Resolution failures surface as InjectException, with the cause unwrapped from
 * Guava's ComputationException.
 */
package mirevel.dsl.injector;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ComputationException;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import mirevel.Injector;
import mirevel.annotations.Optional;
import mirevel.inject.Key;
import mirevel.log.ILog;

public final class InjectorProvider implements Injector {
	/**
	 * Consulted by getBinding only when a key has no local binding, so the parents form a chain
	 * searched nearest first.
	 */
	InjectorProvider parent;
	
	final ILog logger;
	
	/**
	 * A null map is tolerated by getBinding and treated as having no bindings.
	 */
	Map<Key,Binding> bindings = Maps.newHashMap();
	
	/**
	 * Guava computing map: get builds a missing entry with createInjector and wraps any failure in
	 * ComputationException. Weak values mean an Injector no longer referenced elsewhere may be
	 * collected and rebuilt on a later get.
	 */
	private final Map<Class,Injector> injectors = new MapMaker().weakValues().makeComputingMap(
			new Function<Class,Injector>(){
				public Injector computeInjector(Class key) {
					return createInjector(key);
				}
				@Override
				public Injector apply(Class clazz) {
					return computeInjector(clazz);
				}
				
			}
	);
	
	/**
	 * Resolution order for a class is an explicit Key binding, then the impl-naming convention for
	 * interfaces, then a just-in-time provider for concrete classes.
	 */
	private final Map<Class,Provider> providers = new MapMaker().weakValues().makeComputingMap(
			new Function<Class,Provider>(){
				@SuppressWarnings("unchecked")
				public Provider computeProvider(Class clazz) {
					Provider p = null;
					Key key = new Key(clazz);
					Binding b = getBinding(key);
					if(b!=null){
						p = b.getProvider(key);
					}
					if(p==null){
						// Interface a.b.IFoo maps to a.b.impl.FooImpl, and a.b.Foo maps to
						// a.b.impl.FooImpl as well. That class is resolved through getProvider, so
						// its own binding or JIT rules apply.
						if(clazz.isInterface()){
							//以I开头的接口
							String clazzName = clazz.getSimpleName();
							if(clazzName.startsWith("I")){
								clazzName = clazzName.substring(1);
							}
							clazzName = clazz.getPackage().getName()+".impl."+clazzName+"Impl";
							try{
								Class implClazz = Class.forName(clazzName);
								p = getProvider(implClazz);
							}catch(ClassNotFoundException e){
								logger.error("接口%s没有默认实现类%s!", clazz.getName(), clazzName);
								// Wrapped by the computing map in ComputationException, then
								// unwrapped again by getProvider.
								throw new InjectException("接口没有默认实现类%s", clazz.getName());
							}
						}else{
							p = createJITProvider(clazz);
						}
					}
					return p;
				}
				@SuppressWarnings("unchecked")
				@Override
				public Provider apply(Class clazz) {
					return computeProvider(clazz);
				}
				
			}
	);
	
	public Injector getInjector(Class type){
		try{ 
			return injectors.get(type);
		}catch(ComputationException e){
			throw new InjectException(e.getCause(), "生成类%s的Injector失败", type.getName());
		}
	}
	
	public InjectorProvider(ILog logger){
		this.logger = logger;
	}
	
	public InjectorProvider(ILog logger, InjectorProvider parent){
		this.logger = logger;
		this.parent = parent;
	}

	/**
	 * Uses the runtime class, so members declared on subclasses of the static type are injected
	 * too.
	 */
	public void inject(Object obj) {
		getInjector(obj.getClass()).inject(obj);
	}
	
	/**
	 * Only static members are handled here, with a null target. Instance injectors skip static
	 * members, so these run only when this method is called.
	 */
	public void injectStatic(Class clazz) {
		for(Field f : clazz.getDeclaredFields()){
			if(Modifier.isStatic(f.getModifiers()) && f.isAnnotationPresent(Inject.class)){
				createFieldInjector(f, getAnnsExceptInject(f.getAnnotations())).inject(null);
			}
		}
		for(Method m : clazz.getDeclaredMethods()){
			if(Modifier.isStatic(m.getModifiers()) && m.isAnnotationPresent(Inject.class)){
				createMethodInjector(m).inject(null);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> Provider getProvider(final Class<T> clazz){
		try{
			return providers.get(clazz);
		}catch(ComputationException e){
			throw new InjectException(e.getCause(), "生成类%s的Provider失败", clazz.getName());
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getInstance(final Class<T> clazz){
		return (T)getProvider(clazz).get();
	}

	/**
	 * Parameter providers are resolved once, when the Provider is built. Each get then asks them
	 * for fresh argument values before invoking the constructor.
	 */
	Provider constructorProvider(final Constructor constructor){
		final Provider[] paramProviders = createParamProviders(constructor, constructor.getParameterTypes(), constructor.getGenericParameterTypes(), constructor.getParameterAnnotations());
		return new Provider() {
			public Object get() {
				logger.info("inject constructor : %s.%s", constructor.getDeclaringClass().getName(), constructor.getName());
				
				Object[] values = new Object[paramProviders.length];
				for(int i=0; i<paramProviders.length; i++){
					values[i] = paramProviders[i].get();
				}
				try {
					return constructor.newInstance(values);
				} catch (Exception e) {
					throw injectFailed(constructor, e);
				} 
			}
		};
	}

	/**
	 * Shared for every class with no injectable members, so empty per-class lists are not kept.
	 */
	private static final Injector nullInjector = new Injector(){
		public void inject(Object o) {
		}

	};

	/**
	 * Fields are all injected before any method, and within each pass superclass members come
	 * before subclass members.
	 */
	private Injector createInjector(final Class clazz){
		final List<Injector> injectors = Lists.newArrayList();
		addFieldInjectors(clazz, injectors);
		addMethodInjectors(clazz, injectors);
		return injectors.isEmpty() ? nullInjector : new Injector(){
			public void inject(Object o) {
				for(Injector i : injectors){
					i.inject(o);
				}
			}
		};
	}
	
	private void addMethodInjectors(Class clazz, List<Injector> injectors){
		// Recursion stops at Object, or at null for interfaces and primitives.
		if(clazz==null || clazz==Object.class){
			return;
		}
		addMethodInjectors(clazz.getSuperclass(), injectors);
		for(Method m : clazz.getDeclaredMethods()){
			if(m.isAnnotationPresent(Inject.class)){
				// Abstract methods are logged and skipped rather than failing the whole class.
				if(Modifier.isAbstract(m.getModifiers())){
					logger.error("不能注入abstract method : %s.%s", clazz.getName(), m.getName());
				}else if(!Modifier.isStatic(m.getModifiers())){
					injectors.add(createMethodInjector(m));
				}
			}
		}
	}
	
	private void addFieldInjectors(Class clazz, List<Injector> injectors){
		if(clazz==null || clazz==Object.class){
			return;
		}
		addFieldInjectors(clazz.getSuperclass(), injectors);
		for(Field f : clazz.getDeclaredFields()){
			if(f.isAnnotationPresent(Inject.class)){
				// Final fields are logged and skipped, and static ones are left to injectStatic.
				if(Modifier.isFinal(f.getModifiers())){
					logger.error("不能注入final字段%s.%s", clazz.getName(), f.getName());
				}else if(!Modifier.isStatic(f.getModifiers())){
					injectors.add(createFieldInjector(f, getAnnsExceptInject(f.getAnnotations())));
				}
			}
		}
	}
	
	private Annotation[] getAnnsExceptInject(Annotation[] anns){
		List<Annotation> annotations = Lists.newArrayList();
		for(Annotation ann : anns){
			if(! (ann instanceof Inject)){
				annotations.add(ann);
			}
		}
		return annotations.toArray(new Annotation[annotations.size()]);
	}
	
	/**
	 * Maps Provider<Foo> to Foo. The type must be a ParameterizedType whose first argument is a
	 * Class, or the casts throw ClassCastException.
	 */
	private Class getParamClass(Type type){
		return (Class)(((ParameterizedType)type).getActualTypeArguments()[0]);
	}
	
	/**
	 * The dependency is resolved when the Injector is created, not on each inject, so a missing
	 * binding fails early.
	 */
	private Injector createFieldInjector(final Field field, final Annotation[] anns){
		Class type = field.getType();
		boolean isProvider = false;
		if(type==Provider.class){
			isProvider = true;
			type = getParamClass(field.getGenericType());
		}
		final Provider provider = getProvider(field.isAnnotationPresent(Optional.class), type, anns);
		// Throws NullPointerException with this message when a qualified type is unbound and the
		// field is not @Optional.
		Preconditions.checkNotNull(provider, "不能注入%s的字段%s,没有绑定类型%s!", 
				field.getDeclaringClass().getName(), field.getName(), field.getGenericType());
		// A Provider<T> field receives the provider itself, while any other field receives a new
		// provider.get() value on every inject.
		if(isProvider){
			return new Injector(){
				public void inject(Object o) {
					logger.info("inject Provider field : %s.%s", field.getDeclaringClass().getName(), field.getName());
					try {
						field.setAccessible(true);
						field.set(o, provider);
					} catch (Exception e) {
						throw injectFailed(field, e);
					}
				}
			};
		}else{
			return new Injector(){
				public void inject(Object o) {
					logger.info("inject field : %s.%s", field.getDeclaringClass().getName(), field.getName());
					try {
						Object value = provider.get();
						field.setAccessible(true);
						field.set(o, value);
					} catch (Exception e) {
						throw injectFailed(field, e);
					}
				}
			};
		}
	}
	
	private Injector createMethodInjector(final Method method){
		final Provider[] paramProviders = createParamProviders(method, method.getParameterTypes(), method.getGenericParameterTypes(), method.getParameterAnnotations());
		return new Injector() {
			public void inject(Object o) {
				logger.info("inject method : %s.%s", method.getDeclaringClass().getName(), method.getName());
				Object[] values = new Object[paramProviders.length];
				for(int i=0; i<paramProviders.length; i++){
					values[i] = paramProviders[i].get();
				}
				try {
					method.setAccessible(true);
					method.invoke(o, values);
				} catch(InvocationTargetException e){
					// Reports the exception thrown by the method itself, not the reflective
					// wrapper.
					throw injectFailed(method, e.getCause());
				} catch (Exception e) {
					throw injectFailed(method, e);
				} 
			}
		};
	}

	/**
	 * Parameters are never optional here. A Provider<X> parameter gets a wrapper whose get returns
	 * X's provider, so the method receives the provider rather than an X.
	 */
	private Provider<?>[] createParamProviders(Member m, Class<?>[] paramTypes, Type[] genericParamTypes, Annotation[][] annotations){
		Provider[] paramProviders = new Provider[paramTypes.length];
		for(int i=0; i<paramProviders.length; i++){
			Class paramType = paramTypes[i];
			boolean isProviderParam = false;
			if(paramType==Provider.class){
				isProviderParam = true;
				paramType = getParamClass(genericParamTypes[i]);
			}
			try{
				final Provider p = getProvider(false, paramType, annotations[i]);
				if(p==null){
					throw new InjectException("参数构造失败, 不能构造方法%s的参数%s", m.toString(), paramType.getName());
				}
				paramProviders[i] = !isProviderParam ? p : new Provider(){
					public Object get() {
						return p;
					}
				};
			}catch(ComputationException ce){
				throw new InjectException(ce.getCause(), "参数注入失败, 不能构造方法%s的参数%s", m.toString(), paramType.getName());
			}
		}
		return paramProviders;
	}
	
	/**
	 * With no annotations the plain class lookup is used. Otherwise only anns[0] acts as the
	 * qualifier, and an unbound qualified type gives null unless optional, which then yields
	 * nullProvider.
	 */
	private Provider getProvider(boolean optional, Class type, Annotation[] anns){
		if(anns.length==0){
			return getProvider(type);
		}else{
			Provider provider = createAnnProvider(type, anns[0]);
			if(provider==null && optional){
				provider = Providers.nullProvider;
			}
			return provider;
		}
	}
	
	private Binding getBinding(Key key){
		Binding binding = bindings==null ? null : bindings.get(key);
		if(binding == null && parent !=null){
			binding = parent.getBinding(key);
		}
		return binding;
	}
	
	/**
	 * Tries a key with the exact annotation instance, including its values, and then a key with
	 * only the annotation type. Both cases pass the exact key to the binding.
	 */
	private <T> Provider createAnnProvider(Class<T> type, Annotation ann){
		Key key = new Key(type, ann);
		Binding binding = getBinding(key);
		if(binding!=null){
			return binding.getProvider(key);
		}
		binding = getBinding(new Key(type, ann.annotationType()));
		if(binding!=null){
			return binding.getProvider(key);
		}
		return null;
	}

	private Provider createJITProvider(Class clazz) {
		// The member Injector runs on every get, after construction.
		Provider provider = Providers.compose(createConstructorProvider(clazz), getInjector(clazz));
		// @Singleton classes share one memoized instance per Provider object. Because of weak
		// cache values, a collected Provider may later be rebuilt with a new instance.
		return (clazz.isAnnotationPresent(Singleton.class)) ? Providers.memoize(provider) : provider;
	}
	
	private Provider createConstructorProvider(Class clazz) {
		// The first public @Inject constructor found is used; declaration order is not specified
		// by reflection.
		for (Constructor constructor : clazz.getDeclaredConstructors()) {
			if (Modifier.isPublic(constructor.getModifiers())) {
				if(constructor.isAnnotationPresent(Inject.class)){
					return constructorProvider(constructor);
				}
			}
		}
		// Falls back to the no-arg constructor via newInstance. Checked exceptions are rethrown
		// wrapped in RuntimeException by Throwables.propagate.
		return new Provider() {
			public Object get() {
				try {
					return clazz.newInstance();
				} catch (Exception e) {
					throw Throwables.propagate(e);
				}
			}
		};
	}
	
	/**
	 * Throws the InjectException itself, so callers' throw injectFailed(...) form only satisfies
	 * the compiler.
	 */
	public static RuntimeException injectFailed(Member m, Throwable t){
		throw new InjectException( t, "注入失败, 不能注入%s", m.toString());
	}
	
	/**
	 * The message is the fixed prefix followed by the formatted detail.
	 */
	public static RuntimeException injectFailed(Member m, String format, Object... args){
		String msg = String.format(format, args);
		String failedMsg = String.format("注入失败, 不能注入%s : ", m.toString());
		throw new InjectException(failedMsg+msg);
	}

	public InjectorProvider getParent() {
		return parent;
	}

	public void setParent(InjectorProvider parent) {
		this.parent = parent;
	}
}
