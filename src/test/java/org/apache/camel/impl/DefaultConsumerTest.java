/*
 * Checks that the processors DefaultConsumer hands out wrap the original from OriginMethod and
 * carry the txid attached at fetch time over to the worker thread. fetch attaches that context
 * around the getter call. leftOnWorker runs the result on the worker and returns whatever stays
 * attached there, which should be nothing.
 */
package org.apache.camel.impl;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.camel.AsyncProcessor;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.util.AsyncProcessorConverterHelper;
import org.junit.Test;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class DefaultConsumerTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Exchange exchange = new DefaultExchange(new DefaultCamelContext());
    /**
     * Starts non-null so that a null after a run proves the original ran and found no context.
     */
    private TraceContext seen = new TraceContext();
    private boolean throwing;

    private final Processor origin = e -> {
        seen = TraceContextManager.getLocalContext();
        if (throwing) {
            throw new IllegalStateException();
        }
    };

    /**
     * Detaching afterwards keeps the context off the test thread, so a later fetch without one
     * cannot pick it up.
     */
    private <T> T fetch(long txid, Object original, Callable<T> getter) throws Exception {
        TraceContext ctx = new TraceContext();
        ctx.txid = txid;
        TraceContextManager.attach(ctx);
        OriginMethod.origin = () -> original;
        T fetched = getter.call();
        TraceContextManager.detach();
        return fetched;
    }

    // Runs the processor on the worker thread and returns the context left attached there
    private TraceContext leftOnWorker(Processor processor) throws Exception {
        // The single-thread executor reuses one thread, so a context left behind by an earlier run
        // would show up here.
        return worker.submit(() -> {
            try {
                processor.process(exchange);
            } catch (IllegalStateException fromOriginal) {
            }
            return TraceContextManager.getLocalContext();
        }).get();
    }

    @Test
    public void processorCarriesContextToWorkerThread() throws Exception {
        // The worker never has txid 42 attached, so seeing 42 there means the wrapper captured it
        // at fetch time.
        Processor processor = fetch(42, origin, new DefaultConsumer()::getProcessor);
        assertNull(leftOnWorker(processor));
        assertEquals("42", exchange.getProperty("wtp-tx-exchange"));
        assertEquals(42, seen.txid);

        // The context must still be removed when the original throws, and resetting seen shows the
        // original ran again.
        throwing = true;
        seen = null;
        assertNull(leftOnWorker(processor));
        assertEquals(42, seen.txid);
    }

    @Test
    public void asyncProcessorCarriesContextAndAnswer() throws Exception {
        AsyncProcessor original = AsyncProcessorConverterHelper.convert(origin);
        AsyncProcessor processor = fetch(7, original, new DefaultConsumer()::getAsyncProcessor);
        // The converted synchronous processor answers true, so true here shows the wrapper passes
        // on the original's answer.
        assertTrue(worker.submit(() -> processor.process(exchange, done -> { })).get());
        assertEquals("7", exchange.getProperty("wtp-tx-exchange"));
        assertEquals(7, seen.txid);
        assertNull(worker.submit(TraceContextManager::getLocalContext).get());

        seen = null;
        assertNull(leftOnWorker(processor));
        assertEquals(7, seen.txid);
    }

    @Test
    public void noContextSetsNothingAndStillRuns() throws Exception {
        // No context is attached here, yet getProcessor still goes through OriginMethod, so origin
        // must be set.
        OriginMethod.origin = () -> origin;
        assertNull(leftOnWorker(new DefaultConsumer().getProcessor()));
        assertNull(seen);
        assertNull(exchange.getProperty("wtp-tx-exchange"));
    }
}
