/*
 * Identifies a binding by a type plus an optional qualifier, given either as an annotation
 * instance or only as an annotation type, and serves as the lookup key in the resolver maps.
 */
package mirevel.inject;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Provider 的key
 * key由 *Type* 和注解组成。 *type* 为 *Class*,如果注解类型为 *Class,注解 *null
 *
 */
public final class Key {

	final Type type;
	final Annotation annotation;
	final Class<? extends Annotation> annotationType;

	public Key(Type type) {
		this.type = type;
		this.annotation = null;
		this.annotationType = null;
	}

	public Key(Type type, Annotation annotation) {
		this.type = type;
		this.annotation = annotation;
		// Takes annotationType from the instance, so a null annotation throws NullPointerException
		// here.
		this.annotationType = annotation.annotationType();
	}

	public Key(Type type, Class<? extends Annotation> annotationType) {
		this.type = type;
		this.annotation = null;
		this.annotationType = annotationType;
	}

	public Type getType() {
		return type;
	}

	public Annotation getAnnotation() {
		return annotation;
	}

	public Class<? extends Annotation> getAnnotationType() {
		return annotationType;
	}

	public boolean hasAnnotation() {
		// True for both qualified forms, whether the instance or only its type was given.
		return annotation != null || annotationType != null;
	}

	static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("Key [type=");
		buffer.append(type);
		buffer.append(", annotation=");
		buffer.append(annotation);
		buffer.append(", annotationType=");
		buffer.append(annotationType);
		buffer.append("]");
		return buffer.toString();
	}
	
	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal keys get equal hash codes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((annotation == null) ? 0 : annotation.hashCode());
		result = prime * result + ((annotationType == null) ? 0 : annotationType.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	/**
	 * All three fields take part, so Key(t, a) and Key(t, a.annotationType()) are not equal: the
	 * first has annotation set and the second has it null, though both hold the same
	 * annotationType.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Key other = (Key) obj;
		if (annotation == null) {
			if (other.annotation != null) return false;
		} else if (!annotation.equals(other.annotation)) return false;
		if (annotationType == null) {
			if (other.annotationType != null) return false;
		} else if (!annotationType.equals(other.annotationType)) return false;
		if (type == null) {
			if (other.type != null) return false;
		} else if (!type.equals(other.type)) return false;
		return true;
	}
	
	
	
}
