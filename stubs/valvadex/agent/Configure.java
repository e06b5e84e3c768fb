// Stand-in for the agent's API: the agent's one configuration.
package valvadex.agent;

public class Configure {
    private static final Configure instance = new Configure();

    public static Configure getInstance() {
        return instance;
    }
}
