/*
 * Exercises InjectorProvider's just-in-time construction and the Builder that configures it.
 * Unbound concrete classes are built through the @Inject constructor, then fields, then @Inject
 * methods, with superclass members first. @Singleton types are shared, and an unbound interface is
 * expected to fall back to a naming rule such as ILog to LogImpl. Builder bindings cover
 * implementation classes, instances, providers, named providers and annotation-type qualifiers,
 * and a duplicate binding is reported to Errors.
 */
package mirevel.dsl.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.junit.Test;

import mirevel.annotations.Optional;
import mirevel.context.Context;
import mirevel.exception.Errors;
import mirevel.log.ILog;
import mirevel.log.impl.LogImpl;

public class InjectorProviderTest {

    public static class Engine {}

    @Singleton
    public static class Clock {}

    public static class Base {
        final List<String> calls = Lists.newArrayList();
        @Inject Engine baseEngine;

        @Inject
        void baseInit() {
            calls.add("base");
        }
    }

    public static class Car extends Base {
        final Engine engine;
        @Inject Provider<Clock> clocks;
        @Inject final Engine spare = null;

        @Inject
        public Car(Engine engine) {
            this.engine = engine;
        }

        @Inject
        void init(Clock clock) {
            // The text records whether base fields were already set and whether the parameter
            // equals the provider's Clock; "car true true" means both hold, since Clock is
            // @Singleton.
            calls.add("car " + (baseEngine != null) + " " + (clock == clocks.get()));
        }
    }

    public interface IMissing {}

    public interface IService {}

    public static class ServiceImpl implements IService {}

    public static class Client {
        @Inject @Named("host") String host;
        @Inject @Named("port") @Optional Integer port;
    }

    public static class Statics {
        @Inject static Engine engine;
        static Clock clock;

        @Inject
        static void init(Clock c) {
            clock = c;
        }
    }

    public static class Tag {
        final String thread = Thread.currentThread().getName();
    }

    public static class Gate {
        static final CountDownLatch entered = new CountDownLatch(1);
        static final CountDownLatch release = new CountDownLatch(1);

        /**
         * Only the thread named "first" blocks here, which pauses its method injection after its
         * Tag exists but before set is called.
         */
        public Gate() throws InterruptedException {
            if ("first".equals(Thread.currentThread().getName())) {
                entered.countDown();
                release.await();
            }
        }
    }

    public static class Tagged {
        Tag tag;

        @Inject
        void set(Tag tag, Gate gate) {
            this.tag = tag;
        }
    }

    private final InjectorProvider injector = new InjectorProvider(new LogImpl());

    @Test
    public void buildsJustInTimeThroughConstructorFieldsAndMethodsSuperclassFirst() {
        Car car = injector.getInstance(Car.class);
        assertNotNull(car.engine);
        assertNotSame(car.engine, car.baseEngine);
        assertNull(car.spare);
        assertEquals(Lists.newArrayList("base", "car true true"), car.calls);
        assertSame(injector.getProvider(Clock.class).get(), car.clocks.get());
    }

    @Test
    public void servesAnInterfaceByItsImplNamingRule() {
        assertTrue(injector.getInstance(ILog.class) instanceof LogImpl);
        assertThrows(InjectException.class, () -> injector.getInstance(IMissing.class));
    }

    @Test
    public void fillsObjectsMadeElsewhereAndStaticMembers() {
        // inject fills fields and calls methods on an existing object without calling a
        // constructor; a size of 2 means both baseInit and init ran.
        Car car = new Car(null);
        injector.inject(car);
        assertNotNull(car.baseEngine);
        assertEquals(2, car.calls.size());

        // Statics has no instance, so only static @Inject fields and methods are filled; these
        // values persist in the class after the test.
        injector.injectStatic(Statics.class);
        assertNotNull(Statics.engine);
        assertNotNull(Statics.clock);
    }

    @Test
    public void concurrentMethodInjectionKeepsEachCallsArguments() throws Exception {
        Tagged first = new Tagged();
        Thread thread = new Thread(() -> injector.inject(first), "first");
        thread.start();
        // Waits up to five seconds for the first thread to block in Gate; the second injection
        // then runs meanwhile, and first.tag must still come from thread "first".
        assertTrue(Gate.entered.await(5, TimeUnit.SECONDS));
        injector.inject(new Tagged());
        Gate.release.countDown();
        thread.join();
        assertEquals("first", first.tag.thread);
    }

    @Test
    public void builtInjectorServesBindings() {
        Builder builder = new Builder(injector);
        builder.bind(IService.class).to(ServiceImpl.class).singleton();
        // The named provider receives the Named value, so host "host" becomes "v-host".
        builder.bind(String.class).toNamed(name -> Providers.ofInstance("v-" + name));
        builder.bind(Engine.class).toProvider(Engine::new);
        Errors errors = new Errors();
        InjectorProvider built = builder.build(errors);

        Provider<?> services = built.getProvider(IService.class);
        assertTrue(services.get() instanceof ServiceImpl);
        assertSame(services.get(), services.get());
        Client client = built.getInstance(Client.class);
        assertEquals("v-host", client.host);
        assertNull(client.port);
        // The test expects a request for InjectorProvider to return the injector passed to the
        // Builder.
        assertSame(injector, built.getInstance(InjectorProvider.class));
        assertTrue(errors.getMessages().isEmpty());
    }

    @Test
    public void secondBindingOfAKeyGoesToErrorsAndTheFirstStays() {
        Engine first = new Engine();
        Builder builder = new Builder(injector);
        builder.bind(Engine.class).toInstance(first);
        builder.bind(Engine.class).toInstance(new Engine());
        Errors errors = new Errors();
        // buildBindings applies the bindings to the Builder's injector, so the first binding is
        // then seen through injector itself.
        builder.buildBindings(errors);

        assertEquals(1, errors.getMessages().size());
        assertSame(first, injector.getInstance(Engine.class));
    }

    @Test
    public void qualifiedBindingIsFoundByAnnotationTypeAndUnboundOneFails() {
        Builder builder = new Builder(injector);
        // Binding by annotation type means every Named String gets "any", whatever its value.
        builder.bind(String.class).annotatedWith(Named.class).toInstance("any");
        builder.buildBindings(new Errors());
        assertEquals("any", injector.getInstance(Client.class).host);

        // A fresh injector with nothing bound for the non-optional host is expected to throw
        // rather than leave it null.
        assertThrows(InjectException.class, () -> new InjectorProvider(new LogImpl()).getInstance(Client.class));
    }

    @Test
    public void staticBindGoesThroughTheBuilderInContext() {
        Builder builder = new Builder(injector);
        // InjectorBuilder.BIND is static and is expected to find its Builder in Context, so this
        // must be set first; Context keeps it afterwards.
        Context.setInstance(Builder.class, builder);
        InjectorBuilder.BIND(IService.class).to(ServiceImpl.class);
        builder.buildBindings(new Errors());
        assertTrue(injector.getInstance(IService.class) instanceof ServiceImpl);
    }
}
