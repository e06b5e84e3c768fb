/*
 * Holds the exchange property key names this plugin uses and registers config() under the plugin
 * title so it reruns whenever configuration changes.
 */
package valvadex.camel.netty4.http2_25;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    public static String weaving_plugin_title = "weaving@camel-netty4-2.25";

    public static final String wtp_tx_exchange = "wtp-tx-exchange";

    public static final String wtp_httpc_stat = "wtp-httpc-stat";

    static {
        // Runs once at class load, before any observer callback.
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            @Override
            public void run() {
                config();
            }
        });
    }

    protected static void config() {
        Configure.getInstance();
    }
}
