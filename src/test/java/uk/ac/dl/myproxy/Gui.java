/*
 * Static helpers that let JUnit tests operate the program's Swing windows as a user would. A
 * static initializer prepares the folder on PATH and installs a SecurityManager that turns
 * System.exit on the event thread into a recorded exitStatus. Tests call reset() and start(),
 * write configuration with cog() and store(), find controls with menu(), dialog() and all(), and
 * act with click(), press() and fill(). Clicks are queued on the event thread, so results are
 * awaited with waitFor() or dialog(), which poll for up to about 30 seconds.
 */
package uk.ac.dl.myproxy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.globus.common.CoGProperties;

/** Drives the program's real windows from a test: user.home is target/home (see pom.xml). */
final class Gui {
    static final File HOME = new File(System.getProperty("user.home"));
    static final File GLOBUS = new File(HOME, ".globus");
    /** What stubs/myproxy-server.sh made. */
    static final String CREDS = System.getenv().getOrDefault("MYPROXY_TEST_DIR", "/tmp/myproxy-test");
    /**
     * Passphrase of the test user key; the environment can override the default.
     */
    static final String GRID_PASS = System.getenv().getOrDefault("GRID_PASSPHRASE", "gridpass");
    /**
     * Subject of the server certificate in slash form, written as server_dn.
     */
    static final String HOST_DN = "/O=Grid/OU=Test/CN=localhost";
    /** PATH is this folder alone (pom.xml), so a test decides whether xdg-open is there. */
    static final File BIN = new File(System.getenv("PATH"));
    /**
     * Set by the security manager on an exit from the event thread; volatile because the test
     * thread polls it.
     */
    static volatile Integer exitStatus;

    static {
        BIN.mkdirs();
        try {
            // JGlobus sets file modes with chmod.
            Files.deleteIfExists(BIN.toPath().resolve("chmod"));
            Files.createSymbolicLink(BIN.toPath().resolve("chmod"), Path.of("/bin/chmod"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // checkPermission allows every check, so exiting is the only behaviour changed.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                // Exits requested off the event thread are let through unchanged.
                if (!SwingUtilities.isEventDispatchThread()) return;
                exitStatus = status;
                // Throwing makes System.exit end abnormally, so the test JVM keeps running and the
                // files the program saved before exiting can be checked.
                throw new SecurityException("exit " + status);
            }
        });
    }

    /** A fresh home with no .globus, and no window open. */
    static void reset() throws Exception {
        // rm -rf removes the folder and all its contents in one step; waitFor blocks until it has
        // finished.
        Runtime.getRuntime().exec(new String[]{"/bin/rm", "-rf", GLOBUS.getPath()}).waitFor();
        // Dropping the cached default makes the next getDefault() read the configuration again,
        // which is now absent.
        CoGProperties.setDefault(null);
        exitStatus = null;
        // Disposing on the event thread closes any windows left by the previous test.
        edt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /** The main window on screen, as MyProxyMain.main starts it. */
    static MyProxyMain start() throws Exception {
        MyProxyMain[] main = new MyProxyMain[1];
        // Built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> {
            main[0] = new MyProxyMain();
            main[0].setVisible(true);
        });
        return main[0];
    }

    /** Writes ~/.globus/cog.properties naming the test credentials, copied so a test may change them. */
    static void cog(String proxy) throws Exception {
        GLOBUS.mkdirs();
        Path cert = GLOBUS.toPath().resolve("usercert.pem"), key = GLOBUS.toPath().resolve("userkey.pem");
        // Files.copy throws if the target exists, so cog() expects the empty .globus that reset()
        // leaves.
        Files.copy(new File(CREDS, "usercert.pem").toPath(), cert);
        Files.copy(new File(CREDS, "userkey.pem").toPath(), key);
        store("cog.properties", "usercert", cert.toString(), "userkey", key.toString(), "proxy", proxy,
                "cacert", CREDS + "/certificates");
        // Drops the cached default so the program reads the file just written.
        CoGProperties.setDefault(null);
    }

    /** Writes ~/.globus/NAME from key, value pairs. */
    static void store(String name, String... pairs) throws Exception {
        Properties p = new Properties();
        // pairs alternate key and value; an odd count throws on the last key, which has no value.
        for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
        GLOBUS.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(GLOBUS, name))) {
            p.store(out, null);
        }
    }

    static Properties load(String name) throws Exception {
        Properties p = new Properties();
        p.load(Files.newInputStream(new File(GLOBUS, name).toPath()));
        return p;
    }

    /** The menu element at a path of texts from the menu bar, after its menus ran their listeners. */
    static JMenuItem menu(RootPaneContainer window, String... path) throws Exception {
        // A one-element array lets the lambda pass its result back out.
        JMenuItem[] found = new JMenuItem[1];
        SwingUtilities.invokeAndWait(() -> {
            Component[] items = window.getRootPane().getJMenuBar().getComponents();
            for (String text : path) {
                for (Component c : items) {
                    // Every component at the level is checked, so a later match with the same text
                    // replaces an earlier one.
                    if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) found[0] = (JMenuItem) c;
                }
                if (found[0] instanceof JMenu) {
                    // Selecting and then deselecting the menu fires its menu listeners, where the
                    // program updates its items, before the search moves on to those items.
                    found[0].setSelected(true);
                    found[0].setSelected(false);
                    items = ((JMenu) found[0]).getMenuComponents();
                }
            }
        });
        return found[0];
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms up to 600 times, about 30 seconds, then checks once more before
        // failing.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static void click(AbstractButton b) {
        // Queued instead of run at once, because the click may open a modal dialog that would
        // block the caller until it closed.
        SwingUtilities.invokeLater(b::doClick);
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits for the showing dialog with this title. */
    static JDialog dialog(String title) throws Exception {
        waitFor(() -> showing(title));
        return shown(title);
    }

    static boolean showing(String title) {
        return shown(title) != null;
    }

    private static JDialog shown(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
        }
        return null;
    }

    /** Waits for the message titled title, presses its button and returns the message. */
    static String answer(String title, String button) throws Exception {
        JDialog d = dialog(title);
        // String.valueOf turns the option pane's message object into the text the tests compare.
        String message = String.valueOf(all(d, JOptionPane.class).get(0).getMessage());
        press(d, button);
        return message;
    }

    static void press(Container c, String button) {
        // Depth-first in component order; the first button whose text matches exactly is clicked.
        for (AbstractButton b : all(c, AbstractButton.class)) {
            if (button.equals(b.getText())) {
                click(b);
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    /** Types the texts into the dialog's text fields, in order. */
    static void fill(Container c, String... texts) throws Exception {
        edt(() -> {
            // JPasswordField extends JTextField, so password fields are filled too, in component
            // order.
            List<javax.swing.JTextField> fields = all(c, javax.swing.JTextField.class);
            for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        });
    }

    static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            // Recurses into every container, including a matched one, so nested panels are
            // searched as well.
            if (child instanceof Container) found.addAll(all((Container) child, type));
        }
        return found;
    }
}
