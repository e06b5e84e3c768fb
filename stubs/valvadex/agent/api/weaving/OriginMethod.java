// Stand-in for the agent's API: the agent's weaving puts the original method in place of call();
// here whoever plays the agent hands that original in through origin.
package valvadex.agent.api.weaving;

import java.util.function.Supplier;

public class OriginMethod {
    public static volatile Supplier<?> origin;

    public static Object call() {
        return origin.get();
    }
}
