// Stand-in for the agent's API: observers kept by name, all run on a configuration change.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
    public static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

    public static void add(String name, Runnable observer) {
        observers.put(name, observer);
    }

    // A configuration change
    public static void run() {
        for (Runnable observer : observers.values()) {
            observer.run();
        }
    }
}
