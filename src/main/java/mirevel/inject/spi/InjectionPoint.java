/*
 * Pairs a field, method or constructor with the Dependency objects it needs: one for a field, and
 * one per parameter, in order, for methods and constructors. Each Dependency keeps a reference
 * back to the point that created it.
 */
package mirevel.inject.spi;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * 注入点：被注入的成员及其依赖
 */
public final class InjectionPoint {

    private final Member member;
    private final Dependency<?>[] dependencies;

    public InjectionPoint(Member member, Dependency<?>[] dependencies) {
        this.member = member;
        this.dependencies = dependencies;
    }

    public InjectionPoint(Field field) {
        this.member = field;
        // Passes this before dependencies is assigned, which works because the Dependency
        // constructor only stores the reference.
        dependencies = new Dependency[] {new Dependency(this, field)};
    }

    public InjectionPoint(Method method) {
        this.member = method;
        Type[] types = method.getGenericParameterTypes();
        // The parameter annotations line up index by index with the parameter types, so entry i
        // pairs the type and annotations of one parameter.
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        dependencies = new Dependency[types.length];
        for (int i = 0; i < types.length; i++) {
            dependencies[i] = new Dependency(this, method, types[i], paramAnnotations[i]);
        }
    }
    public InjectionPoint(Constructor constructor) {
        this.member = constructor;
        Type[] types = constructor.getGenericParameterTypes();
        Annotation[][] paramAnnotations = constructor.getParameterAnnotations();
        dependencies = new Dependency[types.length];
        for (int i = 0; i < types.length; i++) {
            dependencies[i] = new Dependency(this, constructor, types[i], paramAnnotations[i]);
        }
    }

    public Member getMember() {
        return member;
    }

    /**
     * Returns the internal array itself, in parameter order.
     */
    public Dependency<?>[] getDependencies() {
        return dependencies;
    }

}
