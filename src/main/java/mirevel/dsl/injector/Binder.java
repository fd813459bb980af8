/*
 * Records one binding target for a type, with an optional annotation qualifier, through the fluent
 * calls of Builder's IAnnTo, ITo and IScope interfaces. Each to call (to, toInstance, toProvider,
 * toConstructor, toNamed) replaces the current Binding. That Binding is an anonymous class that
 * turns a lookup Key into a Provider, and singleton() layers a wrapper over it. Builder later
 * reads clazz and ann to form the registration Key, and getBinding() for the value it stores.
 */
package mirevel.dsl.injector;

import com.google.common.base.Function;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;

import javax.inject.Named;
import javax.inject.Provider;

import mirevel.inject.Key;

class Binder<T> implements Builder.IAnnTo<T> ,Builder.IScope{
    final InjectorProvider injector;
    final Class<T> clazz;
    /**
     * Set by annotatedWith or toNamed; null means the binding is registered without a qualifier.
     */
    Class<? extends Annotation> ann;
    /**
     * Holds the most recent target; a second to call simply overwrites the first.
     */
    private Binding binding;
    /**
     * Set only by singleton(); when present it takes precedence in getBinding().
     */
    private Binding outerBinding;

    public Binder(InjectorProvider injector, Class<T> clazz) {
        this.injector = injector;
        this.clazz = clazz;
    }

    /**
     * Uses {@code annotation} on the bound type, allowing for multiple bindings
     * of the same type.
     *
     * @param annotationType the annotation type
     * @return this {@code ITo} instance
     */
    @Override
    public Builder.ITo<T> annotatedWith(Class<? extends Annotation> annotationType) {
        this.ann = annotationType;
        return this;
    }

    @Override
    public void toInstance(final T instance) {
        Provider<T> provider= Providers.ofInstance(instance);
        toBinding(new Binding() {
            @Override
            public Provider<T> getProvider(Key key) {
                // Annotation types are compared by Class identity; a key carrying a different
                // annotation gets null instead of this instance.
                if(ann!=null&&key.getAnnotationType()!=ann) return null;
                return provider;
            }

            @Override
            public String toString() {
                return "InstanceBinding";
            }
        });
    }

    public Binder<T> toConstructor(Constructor<T> constructor) {
        // The constructor provider is created once, when the binding is declared, and the same
        // provider is returned for every key.
        Provider<T> provider=injector.constructorProvider(constructor);
        return toBinding(new Binding() {
            @Override
            public Provider<T> getProvider(Key key) {
                return provider;
            }

            @Override
            public String toString() {
                return "ConstructorBinding";
            }
        });
    }

    @Override
    public Builder.IScope toProvider(Provider<T> provider) {
        return toBinding(new Binding() {
            @Override
            public Provider<T> getProvider(Key key) {
                if(ann!=null&&key.getAnnotationType()!=ann) return null;
                return provider;
            }
            @Override
            public String toString() {
                return "ProviderBinding";
            }
        });
    }

    @Override
    public Builder.IScope to(Class<? extends T> to) {
        return toBinding(new Binding() {
            @Override
            public Provider<T> getProvider(Key key) {
                // The implementation's provider is looked up through the injector on each call, so
                // the binding registered for the implementation class decides how it is built.
                return injector.getProvider(to);
            }

            @Override
            public String toString() {
                return new StringBuilder("ClassBinding ").append(to.getName()).toString();
            }
        });
    }

    @Override
    public void toNamed(final Function<String,Provider> providerByName) {
        // Forces the qualifier to Named so the binding is registered under a Named key; a lookup
        // with @Named("db") calls providerByName.apply("db"), and any other key yields null.
        this.ann= Named.class;
        toBinding(new Binding() {
            @Override
            public Provider getProvider(Key key) {
                if(key.getAnnotationType()== Named.class){
                    String value=((Named)key.getAnnotation()).value();
                    return providerByName.apply(value);
                }
                return null;
            }
        });
    }

    private Binder<T> toBinding(Binding  binding) {
        this.binding=binding;
        return this;
    }
    @Override
    public void singleton() {
        // The wrapper reads the binding field when getProvider runs, not when singleton() is
        // called, so it wraps whatever target is current at lookup time and hands that provider to
        // Providers.memoize.
        outerBinding=new Binding<T>() {
            @Override
            public Provider<T> getProvider(Key key) {
                return Providers.memoize(binding.getProvider(key));
            }
            @Override
            public String toString() {
                return new StringBuilder(binding.toString()).append(" [Singleton]").toString();
            }
        };
    };


    /**
     * Null if none of the to methods was ever called.
     */
    public Binding getBinding() {
        return outerBinding==null?binding:outerBinding;
    }
}
