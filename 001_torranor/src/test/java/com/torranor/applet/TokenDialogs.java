package com.torranor.applet;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * Finds what the applet shows, modal dialogs included, and acts on it on the event thread, so the
 * test thread stays free while a modal dialog holds the event thread in its own loop.
 */
final class TokenDialogs {

    private TokenDialogs() {
    }

    /** Waits up to 30 s for a showing component of the type that the test accepts. */
    static <T extends Component> T await(Class<T> type, Predicate<T> test) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            List<T> found = new ArrayList<>();
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing()) {
                        collect(window, type, test, found);
                    }
                }
            });
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no showing " + type.getSimpleName());
    }

    /** Every component of the type under the container, the container included. */
    static <T extends Component> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(container, type, c -> true, found);
        return found;
    }

    private static <T extends Component> void collect(Component component, Class<T> type, Predicate<T> test, List<T> found) {
        if (type.isInstance(component) && component.isShowing() && test.test(type.cast(component))) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, type, test, found);
            }
        }
    }

    /** Runs on the event thread and returns at once: for actions that open a modal dialog. */
    static void later(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    /** Runs on the event thread and waits, so whatever the last action started has finished. */
    static void now(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }
}
