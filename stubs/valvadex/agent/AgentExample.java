// Plays the agent's part: fetches the plug-in's processors under each txid given, and once with
// none, and runs them on a worker thread; then makes one configuration change.
package valvadex.agent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.camel.AsyncProcessor;
import org.apache.camel.Processor;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultConsumer;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.util.AsyncProcessorConverterHelper;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.camel.netty4.http2_25.WeaveConf;
import valvadex.lang.conf.ConfObserver;

public class AgentExample {
    public static void main(String[] args) throws Exception {
        System.out.println("loaded " + WeaveConf.weaving_plugin_title);
        DefaultCamelContext camel = new DefaultCamelContext();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        Processor origin = exchange -> System.out.println("  original saw wtp-tx-exchange="
                + exchange.getProperty(WeaveConf.wtp_tx_exchange) + ", context " + context());
        for (int i = 0; i <= args.length; i++) {
            System.out.println(i < args.length ? "txid " + args[i] + ":" : "no transaction:");
            if (i < args.length) {
                TraceContext ctx = new TraceContext();
                ctx.txid = Long.parseLong(args[i]);
                TraceContextManager.attach(ctx);
            }
            DefaultConsumer consumer = new DefaultConsumer();
            OriginMethod.origin = () -> origin;
            Processor processor = consumer.getProcessor();
            OriginMethod.origin = () -> AsyncProcessorConverterHelper.convert(origin);
            AsyncProcessor asyncProcessor = consumer.getAsyncProcessor();
            TraceContextManager.detach();
            worker.submit(() -> {
                processor.process(new DefaultExchange(camel));
                System.out.println("  after it, context " + context());
                asyncProcessor.process(new DefaultExchange(camel), sync -> { });
                System.out.println("  after the async one, context " + context());
                return null;
            }).get();
        }
        ConfObserver.run();
        System.out.println("configuration change ran " + ConfObserver.observers.keySet());
        worker.shutdown();
    }

    static String context() {
        TraceContext ctx = TraceContextManager.getLocalContext();
        return ctx == null ? "none" : Long.toString(ctx.txid);
    }
}
