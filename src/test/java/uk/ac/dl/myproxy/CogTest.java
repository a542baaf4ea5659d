/*
 * JUnit tests that drive the real main window through the Gui helpers, using the credentials in
 * Gui.CREDS. Each test starts from reset() and a fresh MyProxyMain, and every test except the
 * first writes cog.properties with cog(), naming ~/.globus/x509up as the proxy. The tests check
 * that Setup Cog rejects a blank field and then saves all four values, that Credentials Info and
 * Proxy Info read the files the configuration names, that Change Grid PassPhrase re-encrypts the
 * key in place, and that Proxy Create writes an owner-only proxy.
 */
package uk.ac.dl.myproxy;

import static org.junit.Assert.*;
import static uk.ac.dl.myproxy.Gui.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.globus.common.CoGProperties;
import org.globus.gsi.bc.BouncyCastleOpenSSLKey;
import org.junit.Before;
import org.junit.Test;

/** Setup Cog, Credentials and Proxy, with the user credential from stubs/myproxy-server.sh. */
public class CogTest {
    /**
     * POSIX mode string for owner read and write only, compared with the key and proxy files.
     */
    static final String OWNER_ONLY = "rw-------";
    /**
     * The proxy path is only recorded in the configuration; the file need not exist.
     */
    final File proxy = new File(GLOBUS, "x509up");
    MyProxyMain main;

    @Before
    public void setUp() throws Exception {
        reset();
        main = start();
    }

    @Test
    public void setupCogWritesTheConfigurationThatTheMenusFollow() throws Exception {
        // Cancel must write nothing, so ~/.globus is still absent afterwards.
        click(menu(main, "Config", "Setup Cog"));
        press(dialog("Setup Cog"), "Cancel");
        assertFalse(GLOBUS.exists());

        click(menu(main, "Config", "Setup Cog"));
        JDialog setup = dialog("Setup Cog");
        String cert = CREDS + "/usercert.pem", key = CREDS + "/userkey.pem", ca = CREDS + "/certificates";
        // A blank proxy field produces the missing-value warning before anything is written, so
        // ~/.globus still does not exist.
        fill(setup, cert, key, "", ca);
        press(setup, "Finish");
        assertTrue(answer("Need More Information", "OK").contains("proxy file"));
        assertFalse(GLOBUS.exists());

        fill(setup, cert, key, proxy.getPath(), ca);
        press(setup, "Finish");
        // Finish disposes the dialog only after save succeeds, so the dialog closing means
        // cog.properties is on disk.
        waitFor(() -> !setup.isShowing());
        Properties cog = load("cog.properties");
        assertEquals(cert, cog.getProperty("usercert"));
        assertEquals(key, cog.getProperty("userkey"));
        assertEquals(proxy.getPath(), cog.getProperty("proxy"));
        assertEquals(ca, cog.getProperty("cacert"));
        // The wizard's setters act on the shared default CoGProperties, so the running program
        // sees the values without rereading the file.
        assertEquals(cert, CoGProperties.getDefault().getUserCertFile());
        assertEquals(proxy.getPath(), CoGProperties.getDefault().getProxyFile());
        // menu() opens each menu on the way, which is when the program checks the disk, so these
        // items are enabled now that the file exists.
        assertTrue(menu(main, "Config", "Proxy").isEnabled());
        assertTrue(menu(main, "Config", "Credentials").isEnabled());
        assertTrue(menu(main, "Config", "MyProxy").isEnabled());
        assertTrue(menu(main, "File", "Look and Feel").isEnabled());
    }

    @Test
    public void credentialsInfoShowsTheUserCertificate() throws Exception {
        cog(proxy.getPath());
        click(menu(main, "Config", "Credentials", "Info"));
        String info = answer("Certificate Infortmation", "OK");
        assertTrue(info, info.contains("Subject:  O=Grid,OU=Test,CN=Test User"));
        assertTrue(info, info.contains("Issuer:  O=Grid,OU=Test,CN=Test CA"));
        assertTrue(info, info.contains("Start Date:") && info.contains("End Date:"));

        // With the copied certificate gone, Info must report that it cannot load it.
        new File(GLOBUS, "usercert.pem").delete();
        click(menu(main, "Config", "Credentials", "Info"));
        assertEquals("Unable to load the user certificate", answer("Error", "OK"));
    }

    @Test
    public void changeGridPassPhraseReencryptsTheUserKey() throws Exception {
        cog(proxy.getPath());
        Path key = new File(GLOBUS, "userkey.pem").toPath();
        // The mode is set first so the end of the test can show that the rewrite kept it.
        Files.setPosixFilePermissions(key, PosixFilePermissions.fromString(OWNER_ONLY));

        click(menu(main, "Config", "Credentials", "Change Grid PassPhrase"));
        JDialog change = dialog("Change Grid PassPhrase");
        // All three fields empty gives the missing-value warning.
        press(change, "Ok");
        answer("Need More Information", "OK");
        fill(change, GRID_PASS, "newpassphrase", "otherpassphrase");
        press(change, "Ok");
        assertTrue(answer("Need More Information", "OK").contains("do not match"));
        fill(change, "wrongpassphrase", "newpassphrase", "newpassphrase");
        press(change, "Ok");
        assertTrue(answer("Grid PassPhrase Error", "OK").contains("Is your Grid PassPhrase correct?"));
        // After a wrong current passphrase the dialog blanks that field, and the key file must
        // still parse.
        waitFor(() -> all(change, JTextField.class).get(0).getText().isEmpty());
        assertNotNull(new BouncyCastleOpenSSLKey(key.toString()));

        fill(change, GRID_PASS, "newpassphrase", "newpassphrase");
        press(change, "Ok");
        answer("Grid PassPhrase", "OK");
        waitFor(() -> !change.isShowing());
        BouncyCastleOpenSSLKey changed = new BouncyCastleOpenSSLKey(key.toString());
        changed.decrypt("newpassphrase");
        // The old passphrase must now fail with BadPaddingException.
        try {
            new BouncyCastleOpenSSLKey(key.toString()).decrypt(GRID_PASS);
            fail("the old Grid PassPhrase still opens the key");
        } catch (BadPaddingException expected) {
        }
        assertEquals(OWNER_ONLY, PosixFilePermissions.toString(Files.getPosixFilePermissions(key)));
        waitFor(() -> !change.isShowing());
    }

    @Test
    public void proxyCreateWritesAProxyThatProxyInfoReads() throws Exception {
        cog(proxy.getPath());
        // A file that is not a proxy makes Proxy Info report an error; it is then deleted so
        // Create starts with no proxy.
        Files.writeString(proxy.toPath(), "not a proxy");
        click(menu(main, "Config", "Proxy", "Info"));
        assertTrue(answer("Error", "OK").startsWith("Unable to load the user proxy"));
        proxy.delete();

        click(menu(main, "Config", "Proxy", "Create"));
        JDialog create = dialog("Create Proxy");
        fill(create, "wrongpassphrase");
        press(create, "Create");
        // A wrong passphrase keeps the Create Proxy dialog open and writes no file.
        answer("Proxy Error", "OK");
        assertTrue(create.isShowing());
        assertFalse(proxy.exists());

        fill(create, GRID_PASS);
        press(create, "Create");
        answer("Proxy created", "OK");
        waitFor(() -> !create.isShowing());
        assertEquals(OWNER_ONLY, PosixFilePermissions.toString(Files.getPosixFilePermissions(proxy.toPath())));

        click(menu(main, "Config", "Proxy", "Info"));
        String info = answer("Proxy Information", "OK");
        // Lines the Info message must contain; the subject goes on past a trailing CN= because the
        // proxy adds its own CN to the user's name.
        for (String line : new String[]{"Subject:  O=Grid,OU=Test,CN=Test User,CN=", "Issuer:  O=Grid,OU=Test,CN=Test User",
                "Identity:  O=Grid,OU=Test,CN=Test User", "Time Left:  11 h", "Type:  RFC 3820", "Strength:  512 bits"}) {
            assertTrue(info, info.contains(line));
        }
    }
}
