/*
 * Tests of the main window's start-up, its Look and Feel menu, its menu enabling and Help, each
 * starting from a fresh home through reset(). Files are written with store() while the window is
 * open, and the menus are checked again, showing that the window reads the disk each time a menu
 * opens. Exits are observed through Gui.exitStatus, which the security manager sets when the
 * program calls System.exit on the event thread.
 */
package uk.ac.dl.myproxy;

import static org.junit.Assert.*;
import static uk.ac.dl.myproxy.Gui.*;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.junit.Before;
import org.junit.Test;

/** Start, File, Config menu state and Help. */
public class MainWindowTest {
    /**
     * Class names compared with the current look and feel reported by UIManager.
     */
    static final String MOTIF = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
    static final String METAL = "javax.swing.plaf.metal.MetalLookAndFeel";

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static String lookAndFeel() {
        return UIManager.getLookAndFeel().getClass().getName();
    }

    @Test
    public void startRestoresTheSavedLookAndFeel() throws Exception {
        // Saved before start so the window applies it while it is being built.
        store("myproxy.properties", "lookandfeel", MOTIF);
        MyProxyMain main = start();
        assertEquals("MyProxy Upload Tool", main.getTitle());
        assertEquals(3, main.getJMenuBar().getMenuCount());
        assertNotNull(menu(main, "File"));
        assertNotNull(menu(main, "Config"));
        assertNotNull(menu(main, "Help"));
        JPanel info = all(main.getContentPane(), JPanel.class).get(0);
        assertEquals("Information", ((TitledBorder) info.getBorder()).getTitle());
        assertEquals(MOTIF, lookAndFeel());
        assertTrue(menu(main, "File", "Look and Feel", "CDE/Motif").isSelected());
    }

    @Test
    public void lookAndFeelSwitchesAndIsSavedOnExitAndOnClose() throws Exception {
        MyProxyMain main = start();
        // With no configuration files this menu is disabled; writing both files enables it without
        // a restart.
        assertFalse(menu(main, "File", "Look and Feel").isEnabled());
        store("cog.properties", "proxy", "/nonexistent");
        store("myproxy.properties", "server_url", "localhost");
        assertTrue(menu(main, "File", "Look and Feel").isEnabled());
        // Each of these entries must be disabled in this environment.
        for (String absent : new String[]{"Windows", "Liquid", "Mac"}) {
            assertFalse(absent, menu(main, "File", "Look and Feel", absent).isEnabled());
        }
        // edt waits for the click to finish, so the look and feel has changed before the assertion
        // runs.
        edt(menu(main, "File", "Look and Feel", "CDE/Motif")::doClick);
        assertEquals(MOTIF, lookAndFeel());
        edt(menu(main, "File", "Look and Feel", "Metal")::doClick);
        assertEquals(METAL, lookAndFeel());

        click(menu(main, "File", "Exit"));
        assertSavedOnExit(METAL);

        // Cleared so the next wait sees the second exit; the first was blocked, so the window is
        // still open.
        exitStatus = null;
        edt(menu(main, "File", "Look and Feel", "CDE/Motif")::doClick);
        // Closing the window must save and exit just as File > Exit does.
        javax.swing.SwingUtilities.invokeLater(() -> main.dispatchEvent(new WindowEvent(main, WindowEvent.WINDOW_CLOSING)));
        assertSavedOnExit(MOTIF);
    }

    private static void assertSavedOnExit(String lookandfeel) throws Exception {
        waitFor(() -> exitStatus != null);
        assertEquals(Integer.valueOf(0), exitStatus);
        assertEquals(lookandfeel, load("myproxy.properties").getProperty("lookandfeel"));
        // server_url, written before the window saved, must still be there, so saving keeps the
        // other keys.
        assertEquals("localhost", load("myproxy.properties").getProperty("server_url"));
    }

    @Test
    public void configMenuFollowsWhatIsOnDisk() throws Exception {
        MyProxyMain main = start();
        assertTrue(menu(main, "Config", "Setup Cog").isEnabled());
        assertFalse(menu(main, "Config", "Proxy").isEnabled());
        assertFalse(menu(main, "Config", "Credentials").isEnabled());
        assertFalse(menu(main, "Config", "MyProxy").isEnabled());

        // A cog.properties naming missing files enables Proxy and MyProxy but not Credentials.
        store("cog.properties", "proxy", "/nonexistent", "usercert", "/nonexistent", "userkey", "/nonexistent");
        assertTrue(menu(main, "Config", "Proxy").isEnabled());
        assertTrue(menu(main, "Config", "MyProxy").isEnabled());
        assertFalse(menu(main, "Config", "Credentials").isEnabled());

        // An empty server_dn keeps Send and Retrieve disabled; a real subject enables them.
        store("myproxy.properties", "server_url", "localhost", "server_dn", "");
        assertFalse(menu(main, "Config", "MyProxy", "Send").isEnabled());
        assertFalse(menu(main, "Config", "MyProxy", "Retrieve").isEnabled());
        store("myproxy.properties", "server_url", "localhost", "server_dn", HOST_DN);
        assertTrue(menu(main, "Config", "MyProxy", "Send").isEnabled());
        assertTrue(menu(main, "Config", "MyProxy", "Retrieve").isEnabled());
    }

    @Test
    public void helpShowsAboutAndLaunchesTheBrowserOrNamesTheAddress() throws Exception {
        MyProxyMain main = start();
        click(menu(main, "Help", "About"));
        assertTrue(answer("Information", "OK").contains("create and send Globus Proxy Certificates"));

        File browser = new File(BIN, "xdg-open");
        File opened = new File(BIN, "opened");
        // With no xdg-open on PATH the launch fails and the address is shown in a message instead.
        browser.delete();
        click(menu(main, "Help", "Help pages"));
        assertTrue(answer("Browser", "OK").contains("http://myproxy-help.example:8080/myproxy/help"));

        // A script named xdg-open that writes its first argument to opened, so the test can read
        // the address it was given.
        Files.writeString(browser.toPath(), "#!/bin/sh\necho \"$1\" > " + opened + "\n");
        browser.setExecutable(true);
        opened.delete();
        click(menu(main, "Help", "Help pages"));
        waitFor(opened::exists);
        assertEquals("http://myproxy-help.example:8080/myproxy/help\n", Files.readString(opened.toPath()));
        // A successful launch shows no Browser message.
        assertFalse(showing("Browser"));
    }
}
