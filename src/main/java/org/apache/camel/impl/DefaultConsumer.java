/*
 * Wraps the processors a consumer hands out so that the trace context present when a processor is
 * requested is attached again on the thread that later runs it. getProcessor and getAsyncProcessor
 * capture the thread's local context, take the processor from OriginMethod.call(), and return a
 * wrapper around it. Each wrapper's process method puts the context's txid on the exchange as a
 * string property, attaches the context, delegates the call, and then detaches in a finally block.
 */
package org.apache.camel.impl;

import org.apache.camel.AsyncCallback;
import org.apache.camel.AsyncProcessor;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.spi.ExceptionHandler;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.camel.netty4.http2_25.WeaveConf;

@Weaving
public class DefaultConsumer {

    private Processor processor;
    
    public Processor getProcessor() {
        try {
            // This may be null, for example when no trace is active; the wrapper then skips
            // attaching but still detaches after each call.
            TraceContext ctx = TraceContextManager.getLocalContext();
            Processor originProcessor =  (Processor) OriginMethod.call();
            return new WeaveProcessor(ctx, originProcessor);
        } catch (Throwable t) {
            Logger.println("DefaultConsumer", t);
        }
        
        // This is reached only after wrapping threw, so OriginMethod.call() runs a second time and
        // its processor is returned unwrapped.
        return (Processor) OriginMethod.call();
    }
    
    private volatile AsyncProcessor asyncProcessor;
    
    /**
     * Each call builds a new wrapper, so callers never share a wrapper instance and nothing is
     * cached.
     */
    public synchronized AsyncProcessor getAsyncProcessor() {
        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            AsyncProcessor originAsyncProcessor =  (AsyncProcessor) OriginMethod.call();
            return new WeaveAsyncProcessor(ctx, originAsyncProcessor);
        } catch (Throwable t) {
            Logger.println("DefaultConsumer", t);
        }
        
        return (AsyncProcessor) OriginMethod.call();
    }
    
    public ExceptionHandler getExceptionHandler() {
        return (ExceptionHandler) OriginMethod.call();
    }
    
    public void doneUoW(Exchange exchange) {
        OriginMethod.call();
    }
    
    // Wraps the original processor so the captured trace context is attached while it runs
    class WeaveProcessor implements Processor {

        TraceContext ctx;
        Processor processor;

        public WeaveProcessor(TraceContext ctx, Processor originProcessor) {
            this.ctx = ctx;
            this.processor = originProcessor;
        }

        @Override
        public void process(Exchange exchange) throws Exception {
            attachCtx(ctx, exchange);
            try {
                processor.process(exchange);
            } finally {
                // Detach runs even when the delegate throws, so a context cannot stay attached to
                // a pooled thread.
                TraceContextManager.detach();
            }
        }
        
        /**
         * Errors from setProperty or attach are logged and swallowed, so the exchange is still
         * processed, only without tracing.
         */
        private TraceContext attachCtx(TraceContext ctx, Exchange exchange) {
            try {
                if (ctx != null) {
                    // A txid of 42 is stored as the property value "42".
                    exchange.setProperty(WeaveConf.wtp_tx_exchange, Long.toString(ctx.txid));
                    TraceContextManager.attach(ctx);
                }
            } catch (Throwable t) {
                Logger.println("WeaveProcessor", t);            
            }
            return ctx;
        }

        
    }
    
    class WeaveAsyncProcessor implements AsyncProcessor {

        TraceContext ctx;
        AsyncProcessor asyncProcessor;

        public WeaveAsyncProcessor(TraceContext ctx, AsyncProcessor asyncProcessor) {
            this.ctx = ctx;
            this.asyncProcessor = asyncProcessor;
        }

        @Override
        public void process(Exchange exchange) throws Exception {
            attachCtx(ctx, exchange);
            try {
                asyncProcessor.process(exchange);
            } finally {
                TraceContextManager.detach();
            }
        }

        @Override
        public boolean process(Exchange exchange, AsyncCallback callback) {
            attachCtx(ctx, exchange);
            try {
                // Detach runs as soon as this returns, even if the work goes on asynchronously and
                // the callback fires later.
                return asyncProcessor.process(exchange, callback);
            } finally {
                TraceContextManager.detach();
            }
        }

        private TraceContext attachCtx(TraceContext ctx, Exchange exchange) {
            try {
                if (ctx != null) {
                    exchange.setProperty(WeaveConf.wtp_tx_exchange, Long.toString(ctx.txid));
                    TraceContextManager.attach(ctx);
                }
            } catch (Throwable t) {
                Logger.println("WeaveAsyncProcessor", t);            
            }
            return ctx;
        }
    }

}
