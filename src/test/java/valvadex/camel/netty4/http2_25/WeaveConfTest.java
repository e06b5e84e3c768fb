/*
 * Constructing WeaveConf should register an observer under "weaving@camel-netty4-2.25", and a
 * configuration change then runs it without throwing.
 */
package valvadex.camel.netty4.http2_25;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import valvadex.lang.conf.ConfObserver;

public class WeaveConfTest {
    @Test
    public void registersObserverThatRunsOnChange() {
        new WeaveConf();
        assertNotNull(ConfObserver.observers.get("weaving@camel-netty4-2.25"));
        ConfObserver.run();
    }
}
