/*
 * Checks the Providers helpers against one shared counter that rises on each real call, so each
 * expected number follows from the calls before it. memoize calls once and returns 1 twice, and
 * the later wrappers each call again, giving 2 and 3. compose with a consumer returns 4 and also
 * hands 4 to the consumer.
 */
package mirevel.dsl.injector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.junit.Test;

import com.google.common.collect.Lists;

public class ProvidersTest {

    @Test
    public void wrapsProviders() {
        AtomicInteger count = new AtomicInteger();
        Provider<Integer> counter = count::incrementAndGet;
        Provider<Integer> memoized = Providers.memoize(counter);
        assertEquals(1, (int) memoized.get());
        assertEquals(1, (int) memoized.get());
        assertEquals(2, (int) Providers.synchronizedSupplier(counter).get());
        assertEquals("3!", Providers.compose(i -> i + "!", counter).get());
        assertEquals("x", Providers.ofInstance("x").get());
        assertNull(Providers.nullProvider.get());

        List<Object> injected = Lists.newArrayList();
        assertEquals(4, (int) Providers.compose(counter, injected::add).get());
        assertEquals(Lists.newArrayList(4), injected);
    }
}
