/*
 * Checks TdInjector, which resolves keys through a resolver chain and builds other classes itself
 * through their @Inject constructor, fields and methods. In the first test Clock is served by type
 * from ContextDependencyResolver, and any Named String is served by annotation type. Engine, which
 * no resolver serves, is built by the injector. The second test pins down listResolvers: the first
 * non-null provider wins, and a chain with no answer gives null.
 */
package mirevel.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.junit.Test;

import mirevel.context.Context;
import mirevel.inject.spi.DependencyResolver;

public class TdInjectorTest {

    public static class Engine {}

    public static class Clock {}

    public static class Car {
        final Engine engine;
        @Inject @Named("host") String host;
        Clock clock;

        @Inject
        public Car(Engine engine) {
            this.engine = engine;
        }

        @Inject
        void init(Clock clock) {
            this.clock = clock;
        }
    }

    @Test
    public void buildsThroughResolversAndItself() throws Exception {
        Map<Type, DependencyResolver> typed = Maps.newHashMap();
        typed.put(Clock.class, new ContextDependencyResolver());
        Map<Class<? extends Annotation>, DependencyResolver> annotated = Maps.newHashMap();
        annotated.put(Named.class, key -> () -> "v-" + ((Named) key.getAnnotation()).value());
        TdInjector injector = new TdInjector(Injectors.listResolvers(
                new TypedDependencyResolver(typed), new AnnotatedDependencyResolver(annotated)));
        Clock clock = new Clock();
        // Context must hold the Clock before the Car is requested, because the Clock is looked up
        // when init is injected.
        Context.setInstance(Clock.class, clock);

        Car car = (Car) injector.getProvider(new Key(Car.class)).get();
        assertNotNull(car.engine);
        assertEquals("v-host", car.host);
        assertSame(clock, car.clock);

        Named unserved = Car.class.getDeclaredField("host").getAnnotation(Named.class);
        // A resolver that answers null for every key cannot serve a qualified String, and the test
        // expects this to throw rather than build one.
        assertThrows(RuntimeException.class, () -> new TdInjector(key -> null).getProvider(new Key(String.class, unserved)));
    }

    @Test
    public void firstResolverThatAnswersWins() {
        Provider<String> first = () -> "first";
        DependencyResolver resolver = Injectors.listResolvers(key -> null, key -> first, key -> () -> "second");
        assertSame(first, resolver.getProvider(new Key(String.class)));
        assertEquals(null, Injectors.listResolvers(key -> null).getProvider(new Key(String.class)));
    }
}
