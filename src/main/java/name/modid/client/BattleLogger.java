package name.modid.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the complete lines of the battle log, oldest first.
 */
public class BattleLogger {

    private static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public static void addBattleMessage(String message) {
        messages.add(message);
    }

    /**
     * The logged lines, oldest first.
     */
    public static List<String> getMessages() {
        // The copy is taken under the list's lock, so it can't clash with an add from another
        // thread. Callers get a snapshot they may change.
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }
}
