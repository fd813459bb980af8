/*
 * Checks the reflection helpers in Injectors on Config. forConstructorOf is expected to pick the
 * @Inject constructor, otherwise a public no-argument one, otherwise null. The instance and static
 * finders count only @Inject members, and toProvider reads a static field or calls a static method
 * with arguments from a key resolver. It also checks how Dependency turns a field's qualifier into
 * a Key.
 */
package mirevel.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Constructor;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Qualifier;

import org.junit.Test;

import mirevel.inject.spi.Dependency;
import mirevel.inject.spi.InjectionPoint;

public class InjectorsTest {

    @Qualifier
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Fast {}

    public static class Config {
        @Inject static String host = "localhost";
        @Inject String name;
        /**
         * Fast carries no value, so the Key is expected to use its annotation type, while the
         * Named field's Key uses the annotation instance with its value "n".
         */
        @Fast String fast;
        @Named("n") String named;
        /**
         * A field with two qualifiers is expected to be rejected with IllegalArgumentException.
         */
        @Fast @Named("n") String twice;

        public Config() {}

        @Inject
        public Config(String name) {}

        @Inject
        void init() {}

        @Inject
        static String address(Integer port) {
            return host + ":" + port;
        }
    }

    public static class NoPublicConstructor {
        NoPublicConstructor() {}
    }

    @Test
    public void findsInjectionPointsAndProvidesFromStaticMembers() throws Exception {
        assertEquals(Config.class.getConstructor(String.class), Injectors.forConstructorOf(Config.class).getMember());
        assertEquals(Object.class.getConstructor(), Injectors.forConstructorOf(Object.class).getMember());
        assertNull(Injectors.forConstructorOf(NoPublicConstructor.class));
        // The instance members counted are name and init, and the static ones are host and
        // address; fast, named and twice lack @Inject.
        assertEquals(2, Injectors.forInstanceMethodsAndFields(Config.class).size());
        assertEquals(2, Injectors.forStaticMethodsAndFields(Config.class).size());

        InjectionPoint field = Injectors.toInjectionPoint(Config.class.getDeclaredField("host"));
        // The field's current value is returned, so the resolver's answer is never used.
        assertEquals("localhost", Injectors.toProvider(null, field, key -> () -> "unused").get());
        InjectionPoint method = Injectors.toInjectionPoint(Config.class.getDeclaredMethod("address", Integer.class));
        // The resolver supplies 80 for the Integer parameter, and the static method joins it with
        // host, giving "localhost:80".
        assertEquals("localhost:80", Injectors.toProvider(null, method, key -> () -> 80).get());
    }

    @Test
    public void keyFollowsTheQualifier() throws Exception {
        assertEquals(new Key(String.class), key("name"));
        assertEquals(new Key(String.class, Fast.class), key("fast"));
        Named named = Config.class.getDeclaredField("named").getAnnotation(Named.class);
        assertEquals(new Key(String.class, named), key("named"));
        assertThrows(IllegalArgumentException.class, () -> key("twice"));
    }

    private static Key key(String field) throws Exception {
        return new Dependency<>(null, Config.class.getDeclaredField(field)).getKey();
    }
}
