/*
 * Holds a process-wide static list of tasks run on configuration save; execSaveConfigurationEvent
 * starts them all at once, one thread each, then waits for each to end.
 */
package zalmeno.crypto.gui.events;

import java.util.ArrayList;
import java.util.List;

public class FixedEvent {

    private static List<Runnable> saveConfigurationEvents = new ArrayList<>();

    public static void addSaveConfigurationEvent(Runnable r) {
        saveConfigurationEvents.add(r);
    }

    public static void removeSaveConfigurationEvent(Runnable r) {
        // List.remove drops only the first equal entry, so a task added twice is still registered
        // once.
        saveConfigurationEvents.remove(r);
    }

    public static void execSaveConfigurationEvent() throws InterruptedException {
        if (!saveConfigurationEvents.isEmpty()) {
            List<Thread> l = new ArrayList<>();
            for (Runnable r : saveConfigurationEvents) {
                Thread t = new Thread(r);
                t.start();
                l.add(t);
            }
            for(Thread t : l) {
                t.join();
            }
        }
    }
}
