/*
 * Checks DynObjectInjector against a DynObject that supplies its log, coercer and Properties.
 * Unqualified primitive fields come from a property keyed by class name and field. @Named fields
 * come from the property with that name or from a named DynObject entry. @Inject method parameters
 * come from unnamed DynObject entries. A missing field value is expected to throw, while a missing
 * parameter or a throwing method is expected to be recorded in Err. setUp clears Err first because
 * that list is static and shared.
 */
package mirevel.dsl.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import org.junit.Before;
import org.junit.Test;

import mirevel.core.DynObject;
import mirevel.engine.context.Err;
import mirevel.log.ILog;
import mirevel.log.impl.LogImpl;
import mirevel.type.TypeCoercer;

public class DynObjectInjectorTest {

    public static class Db {}

    public static class Server {
        @Inject int port;
        @Inject @Named("server.name") String name;
        /**
         * backup has no property; it is served by the DynObject entry registered under type Db and
         * name "backup".
         */
        @Inject @Named("backup") Db backup;
        Db initDb;

        @Inject
        private void init(Db db) {
            initDb = db;
        }
    }

    public static class Failing {
        @Inject
        void fail() {
            throw new IllegalStateException("boom");
        }
    }

    private final DynObject dynObject = new DynObject();
    private final Properties properties = new Properties();

    @Before
    public void setUp() {
        Err.getErrors().clear();
        dynObject.setInstance(ILog.class, new LogImpl());
        dynObject.setInstance(TypeCoercer.class, new TypeCoercer());
        dynObject.setInstance(Properties.class, properties);
        properties.setProperty(Server.class.getName() + ".port", "8080");
        properties.setProperty("server.name", "main");
    }

    @Test
    public void fillsFieldsFromPropertiesAndDynObjectThenCallsMethods() {
        Db db = new Db();
        Db backup = new Db();
        dynObject.setInstance(Db.class, db);
        dynObject.setInstance(Db.class, "backup", backup);
        Server server = new Server();
        new DynObjectInjector(dynObject).inject(server);

        assertEquals(8080, server.port);
        assertEquals("main", server.name);
        assertSame(backup, server.backup);
        assertSame(db, server.initDb);
        assertTrue(Err.getErrors().isEmpty());
    }

    @Test
    public void missingFieldValueThrows() {
        // With this property removed, the name field has no source at all.
        properties.remove("server.name");
        assertThrows(InjectException.class, () -> new DynObjectInjector(dynObject).inject(new Server()));
    }

    @Test
    public void missingParameterOrMethodFailureGoesToErr() {
        // Only the named Db is set, so init's unnamed Db parameter has no value; the test expects
        // init to be skipped, leaving initDb null, with one Err entry.
        dynObject.setInstance(Db.class, "backup", new Db());
        Server server = new Server();
        new DynObjectInjector(dynObject).inject(server);
        assertNull(server.initDb);
        assertEquals(1, Err.getErrors().size());

        // Err is not cleared between the two injections, so the count goes from 1 to 2.
        new DynObjectInjector(dynObject).inject(new Failing());
        assertEquals(2, Err.getErrors().size());
        assertTrue(Err.getErrors().get(1).contains("boom"));
    }
}
