/*
 * Describes one injected value, either a field or a single parameter, by the injection point that
 * owns it, a Key built from its type and at most one qualifier annotation, and a nullable flag set
 * by @Optional. The key and flag are fixed when the object is built.
 */
package mirevel.inject.spi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

import javax.inject.Qualifier;

import mirevel.annotations.Optional;
import mirevel.inject.Key;

/**
 * 
 * 依赖
 * 字段的依赖
 * 注解 不同的不同的类型,
 * @Named("ddd") Request  
 * @Named("FF") Request 
 * 两个都是构造函数得依赖注入 对象不同,切名字不同
 */
public final class Dependency<T> {

	private final InjectionPoint injectionPoint;
	private Key key;
	private Annotation[] annotations;
	private boolean nullable;

	public Dependency(InjectionPoint injectionPoint, Field field) {
		this.injectionPoint = injectionPoint;
		key = key(field, field.getGenericType(), field.getAnnotations());
		annotations = field.getAnnotations();
		// The annotations field must be assigned first, because isAnnotationPresent reads it.
		nullable = isAnnotationPresent(Optional.class);
	}

	public Dependency(InjectionPoint injectionPoint, Object source, Type type, Annotation[] annotations) {
		this.injectionPoint = injectionPoint;
		key = key(source, type, annotations);
		this.annotations = annotations;
		nullable = isAnnotationPresent(Optional.class);
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isAnnotationPresent(Class annotationType) {
		for (Annotation annotation : annotations) {
			if (annotation.annotationType() == annotationType)
				return true;
		}
		return false;
	}

	public Key getKey() {
		return key;
	}

	public InjectionPoint getInjectionPoint() {
		return injectionPoint;
	}

	public static Key key(Object source, Type type,
			Annotation[] annotations) {

		Annotation binding = null;
		for (Annotation annotation : annotations) {
			if (annotation.annotationType().getAnnotation(Qualifier.class) != null) {
				if (binding != null) {
					throw new IllegalArgumentException("Too many binding annotations on "+source);
				}
				binding = annotation;
			}
		}

		if (binding == null) {
			return new Key(type);
		}
		// A marker qualifier is keyed by its annotation type. One with elements, like
		// @Named("ddd") versus @Named("FF"), passes the annotation instance itself, so its values
		// stay part of the key.
		if (isMarker(binding.annotationType())) {
			return new Key(type, binding.annotationType());			
		} else {
			return new Key(type, binding);			
		}
	}


	public static boolean isMarker(
			Class<? extends Annotation> annotationType) {
		// An annotation type that declares no methods has no elements; @Named declares value(), so
		// it is not a marker.
		return annotationType.getDeclaredMethods().length == 0;
	}

}
