/*
 * Fills the same kinds of objects in three ways and prints each result. An InjectorProvider set up
 * by a Builder constructs a Service. A DynObjectInjector fills a Server that was already
 * constructed, using values from Properties. A TdInjector constructs a Service from a chain of
 * resolvers.
 */
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import com.google.common.collect.ImmutableMap;

import mirevel.core.DynObject;
import mirevel.dsl.injector.Builder;
import mirevel.dsl.injector.DynObjectInjector;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.dsl.injector.Providers;
import mirevel.exception.Errors;
import mirevel.inject.AnnotatedDependencyResolver;
import mirevel.inject.Injectors;
import mirevel.inject.Key;
import mirevel.inject.TdInjector;
import mirevel.inject.TypedDependencyResolver;
import mirevel.log.ILog;
import mirevel.log.impl.LogImpl;
import mirevel.type.TypeCoercer;

public class Example {

    public interface Greeter {
        String greet(String name);
    }

    public static class PoliteGreeter implements Greeter {
        public String greet(String name) {
            return "Hello, " + name;
        }
    }

    public static class Service {
        final Greeter greeter;
        /**
         * The Builder binds String by the annotation type Named alone, so this field is expected
         * to get "alice" whatever the Named value is; in the TdInjector path the Named resolver
         * answers "bob".
         */
        @Inject @Named("user") String user;
        String greeting;

        @Inject
        public Service(Greeter greeter) {
            this.greeter = greeter;
        }

        @Inject
        void init() {
            greeting = greeter.greet(user);
        }
    }

    public static class Server {
        @Inject int port;
        @Inject @Named("server.name") String name;
    }

    public static void main(String[] args) {
        ILog log = new LogImpl();

        Builder builder = new Builder(new InjectorProvider(log));
        builder.bind(Greeter.class).to(PoliteGreeter.class);
        builder.bind(String.class).annotatedWith(Named.class).toInstance("alice");
        InjectorProvider injector = builder.build(new Errors());
        String viaProvider = injector.getInstance(Service.class).greeting;

        Properties properties = new Properties();
        // An unqualified field is expected to be found under the fully qualified class name, a dot
        // and the field name; the TypeCoercer then turns the text "8080" into the int 8080.
        properties.setProperty(Server.class.getName() + ".port", "8080");
        properties.setProperty("server.name", "main");
        DynObject dynObject = new DynObject();
        // The DynObjectInjector gets its log, Properties and TypeCoercer through this DynObject,
        // the same three that DynObjectInjectorTest sets.
        dynObject.setInstance(ILog.class, log);
        dynObject.setInstance(Properties.class, properties);
        dynObject.setInstance(TypeCoercer.class, new TypeCoercer());
        Server server = new Server();
        new DynObjectInjector(dynObject).inject(server);

        Provider<Greeter> greeter = Providers.ofInstance(new PoliteGreeter());
        // Resolvers are asked in list order and the first non-null provider wins; no resolver
        // serves Service, so the TdInjector constructs it through its @Inject constructor.
        TdInjector tdInjector = new TdInjector(Injectors.listResolvers(
                new TypedDependencyResolver(ImmutableMap.of(Greeter.class, key -> greeter)),
                new AnnotatedDependencyResolver(ImmutableMap.of(Named.class, key -> () -> "bob"))));
        Service viaTd = (Service) tdInjector.getProvider(new Key(Service.class)).get();

        System.out.println("InjectorProvider: " + viaProvider);
        System.out.println("DynObjectInjector: " + server.name + " on port " + server.port);
        System.out.println("TdInjector: " + viaTd.greeting);
    }
}
