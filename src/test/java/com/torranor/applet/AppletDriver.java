package com.torranor.applet;

import com.torranor.stubs.AppletHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Runs the applet in the host stand-in and works its modal dialogs from the test thread, as a user
 * would: waits for a showing window, fills its fields and presses its buttons on the event thread.
 */
public class AppletDriver extends AppletHost {

    static final long WAIT = 60000;

    /** The scripts the page was asked to evaluate. */
    final List<String> evaluated = new ArrayList<>();
    private final AtomicReference<GXCDigitalSignApplet> applet = new AtomicReference<>();

    AppletDriver(Properties parameters) {
        super(parameters);
    }

    @Override
    public Object eval(String script) {
        evaluated.add(script);
        return super.eval(script);
    }

    /** The parameters for the documents, each with DocumentOTP "otp-N" and its file name as friendly name. */
    static Properties parameters(String signType, String receiverBase, File... documents) {
        StringBuilder json = new StringBuilder("[");
        for (int index = 0; index < documents.length; index++) {
            json.append(index > 0 ? "," : "").append("{\"DocumentLocation\":\"").append(documents[index].toURI())
                    .append("\",\"DocumentOTP\":\"otp-").append(index).append("\",\"DocumentFriendlyName\":\"")
                    .append(documents[index].getName()).append("\"}");
        }
        Properties parameters = new Properties();
        parameters.setProperty("SIGN_TYPE", signType);
        parameters.setProperty("MULTIPLE_DOC_SDT", Base64.getEncoder().encodeToString(json.append("]").toString().getBytes()));
        parameters.setProperty("DIGITAL_SIGN_RECEIVER_ONE_TIME_PASSWORD", "pw");
        parameters.setProperty("DIGITAL_SIGN_RECEIVER", receiverBase + "adigitalsignreceiver");
        parameters.setProperty("DIGITAL_SIGN_MULTIPLE", receiverBase + "adigitalsignreceivermultiple");
        parameters.setProperty("DIGITAL_SIGN_FINISH", receiverBase + "afinishmultiplesign");
        parameters.setProperty("VISIBLE_SIGNATURE", "NONE");
        parameters.setProperty("XML_REFERENCE_TAG", "");
        return parameters;
    }

    /** Starts the host on its own thread, as the page did, and waits until init and start are done. */
    GXCDigitalSignApplet startApplet() throws InterruptedException {
        Thread thread = new Thread(() -> applet.set(start()));
        thread.setDaemon(true);
        thread.start();
        thread.join(WAIT);
        return applet.get();
    }

    static void onEdt(Runnable runnable) throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(runnable);
    }

    static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }

    /** Waits for a showing window of the type that holds a component of the given type. */
    static Window window(Class<? extends Window> type, Class<? extends Component> holding) throws InterruptedException {
        return window(w -> type.isInstance(w) && (holding == null || !find(w, holding).isEmpty()));
    }

    static Window window(Predicate<Window> wanted) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && wanted.test(window)) {
                    return window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such window showing");
    }

    /** Presses the button with the text without waiting for what it does (it may open a modal dialog). */
    static void press(Container container, String text) {
        AbstractButton button = find(container, AbstractButton.class).stream()
                .filter(b -> text.equals(b.getText())).findFirst().orElseThrow(() -> new AssertionError("no button " + text));
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Presses the sign button and answers the certificate dialog; when choice is given, chooses the
     * certificate whose text holds it in the chooser and returns what the chooser listed.
     */
    static List<String> sign(Container applet, String signText, File keyStore, String password, String choice) throws Exception {
        press(applet, signText);
        Window dialog = window(w -> w.getClass().getSimpleName().equals("CertificateDialog"));
        onEdt(() -> {
            find(dialog, JPasswordField.class).get(0).setText(password);
            find(dialog, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().get()
                    .setText(keyStore.getPath());
        });
        press(dialog, "OK");
        List<String> listed = new ArrayList<>();
        if (choice != null) {
            Window chooser = window(Window.class, JOptionPane.class);
            onEdt(() -> {
                JComboBox<?> box = find(chooser, JComboBox.class).get(0);
                for (int index = 0; index < box.getItemCount(); index++) {
                    listed.add(box.getItemAt(index).toString());
                    if (listed.get(index).contains(choice)) {
                        box.setSelectedIndex(index);
                    }
                }
            });
            press(chooser, "OK");
        }
        return listed;
    }

    /** Waits for the next message dialog, closes it and returns its text. */
    static String message() throws Exception {
        Window dialog = window(w -> w.getClass().getSimpleName().equals("MessageDialog"));
        String text = find(dialog, JLabel.class).stream().map(JLabel::getText).filter(t -> t != null && t.startsWith("<html>"))
                .findFirst().get().replaceAll("</?html>", "");
        press(dialog, find(dialog, AbstractButton.class).stream().map(AbstractButton::getText).filter(t -> !t.isEmpty())
                .findFirst().get());
        return text;
    }

    /** Closes every window the test left open. */
    static void disposeAll() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /** Child JVM: args parameters-file key-store password. Signs, closes the message, then waits for the exit. */
    public static void main(String[] args) throws Exception {
        Properties parameters = new Properties();
        try (InputStream is = new FileInputStream(args[0])) {
            parameters.load(is);
        }
        GXCDigitalSignApplet applet = new AppletDriver(parameters).startApplet();
        sign(applet, "Sign", new File(args[1]), args[2], null);
        System.out.println(message());
        Thread.sleep(WAIT);
        System.exit(2);
    }
}
