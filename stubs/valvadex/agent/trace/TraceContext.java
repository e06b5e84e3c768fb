// Stand-in for the agent's API: the trace context of one transaction.
package valvadex.agent.trace;

public class TraceContext {
    public long txid;
}
