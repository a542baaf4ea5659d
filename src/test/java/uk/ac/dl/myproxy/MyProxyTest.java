/*
 * Tests of the MyProxy Configure, Send and Retrieve flows against a server on localhost that is
 * started outside these tests. Each test starts from reset() and cog(), which point at the test
 * credentials, and most tests write myproxy.properties through configured(). Each test sends under
 * its own username so its later retrievals find that credential. The tests check the saved
 * settings, each error message, which dialog stays open after a failure, and the mode and contents
 * of saved proxy files.
 */
package uk.ac.dl.myproxy;

import static org.junit.Assert.*;
import static uk.ac.dl.myproxy.Gui.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.globus.gsi.X509Credential;
import org.junit.Before;
import org.junit.Test;

/** Configure, Send and Retrieve against the server that stubs/myproxy-server.sh starts. */
public class MyProxyTest {
    /**
     * MyProxy passphrase used for every upload and retrieval.
     */
    static final String PASS = "myproxypass";
    final File proxy = new File(GLOBUS, "x509up");
    MyProxyMain main;

    @Before
    public void setUp() throws Exception {
        reset();
        cog(proxy.getPath());
        main = start();
    }

    /**
     * Writes a full configuration so Send and Retrieve are enabled; the port is stored as given.
     */
    private void configured(String port) throws Exception {
        store("myproxy.properties", "server_url", "localhost", "server_dn", HOST_DN, "server_port", port,
                "proxy_strength", "512", "credentiallifetime", "168", "portallifetime", "2");
    }

    /** MyProxy > Send with these values; returns the message titled title that answers it. */
    private String send(String title, String... values) throws Exception {
        // Values fill the username, MyProxy PassPhrase and Grid PassPhrase fields, in that order.
        click(menu(main, "Config", "MyProxy", "Send"));
        JDialog insert = dialog("MyProxy Upload Details");
        fill(insert, values);
        press(insert, "Ok");
        return answer(title, "OK");
    }

    private static void cancel(JDialog d) throws Exception {
        press(d, "Cancel");
        // Waits until the dialog is closed so later lookups by title cannot find it.
        waitFor(() -> !d.isShowing());
    }

    private static String[] texts(JDialog d) {
        // Text of every text and password field, in component order.
        return all(d, JTextField.class).stream().map(JTextField::getText).toArray(String[]::new);
    }

    @Test
    public void configureSavesTheSettingsAndSends() throws Exception {
        click(menu(main, "Config", "MyProxy", "Configure"));
        JDialog conf = dialog("MyProxy Configuration");
        // Fields in order: server, subject, port, credential lifetime and portal lifetime.
        fill(conf, "localhost", HOST_DN, "7512", "168", "2");
        click(menu(conf, "Config", "Proxy Options"));
        // A strength that is not a number must produce a warning before 512 is entered.
        fill(dialog("Proxy Options"), "many");
        press(dialog("Proxy Options"), "OK");
        answer("Need More Information", "OK");
        click(menu(conf, "Config", "Proxy Options"));
        fill(dialog("Proxy Options"), "512");
        press(dialog("Proxy Options"), "OK");
        waitFor(() -> !showing("Proxy Options"));
        // Send from Configure opens the upload dialog; success closes Configure and saves the
        // settings.
        press(conf, "Send");
        JDialog insert = dialog("MyProxy Upload Details");
        fill(insert, "configured", PASS, GRID_PASS);
        press(insert, "Ok");
        assertEquals("Proxy was successfully uploaded.", answer("Proxy upload", "OK"));
        waitFor(() -> !conf.isShowing());

        Properties saved = load("myproxy.properties");
        assertEquals("localhost", saved.getProperty("server_url"));
        assertEquals(HOST_DN, saved.getProperty("server_dn"));
        assertEquals("7512", saved.getProperty("server_port"));
        assertEquals("512", saved.getProperty("proxy_strength"));
        assertEquals("168", saved.getProperty("credentiallifetime"));
        assertEquals("2", saved.getProperty("portallifetime"));
        // Sending from the configuration dialog must not make the program exit.
        assertNull(exitStatus);
        assertTrue(main.isShowing());
        assertTrue(menu(main, "Config", "MyProxy", "Send").isEnabled());
        assertTrue(menu(main, "Config", "MyProxy", "Retrieve").isEnabled());

        click(menu(main, "Config", "MyProxy", "Configure"));
        // Reopening Configure must show the values that were saved.
        assertArrayEquals(new String[]{"localhost", HOST_DN, "7512", "168", "2"}, texts(dialog("MyProxy Configuration")));
    }

    @Test
    public void sendReportsEachFailure() throws Exception {
        configured("7512");
        // A blank Grid PassPhrase is caught in the dialog, which stays open until it is cancelled.
        assertTrue(send("Need More Information", "user", PASS, "").contains("Grid PassPhrase"));
        cancel(dialog("MyProxy Upload Details"));
        // After a wrong Grid PassPhrase the upload dialog is shown again, so it is cancelled
        // again.
        assertTrue(send("Proxy send Error", "user", PASS, "wrongpassphrase").contains("Is your Grid PassPhrase correct?"));
        cancel(dialog("MyProxy Upload Details"));

        click(menu(main, "Config", "MyProxy", "Configure"));
        JDialog conf = dialog("MyProxy Configuration");
        // A port that is not an integer is rejected before the upload dialog opens.
        fill(conf, "localhost", HOST_DN, "port");
        press(conf, "Send");
        assertTrue(answer("Need More Information", "OK").contains("integer"));
        // Sending to port 7513 fails, which exercises the general failure message.
        fill(conf, "localhost", HOST_DN, "7513");
        press(conf, "Send");
        JDialog insert = dialog("MyProxy Upload Details");
        fill(insert, "user", PASS, GRID_PASS);
        press(insert, "Ok");
        assertTrue(answer("Proxy send Error", "OK").startsWith("Failed to send proxy: "));
        // After the failure the upload dialog is shown again for a retry.
        dialog("MyProxy Upload Details");
    }

    /** MyProxy > Retrieve of the proxy sent as "retrieved"; answers Save Proxy and returns its question. */
    private String retrieve(String save) throws Exception {
        click(menu(main, "Config", "MyProxy", "Retrieve"));
        JDialog get = dialog("MyProxy Retrieval Details");
        // Username, MyProxy PassPhrase, Grid PassPhrase and lifetime in hours.
        fill(get, "retrieved", PASS, GRID_PASS, "1");
        press(get, "Ok");
        return answer("Save Proxy", save);
    }

    private static JFileChooser chooser() throws Exception {
        // The file chooser inside the dialog titled Save.
        return all(dialog("Save"), JFileChooser.class).get(0);
    }

    private void saveAs(File file) throws Exception {
        JFileChooser chooser = chooser();
        edt(() -> {
            // Selecting a file and approving it replaces typing a name and pressing Save.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    @Test
    public void retrieveSavesTheProxySentBefore() throws Exception {
        configured("7512");
        assertEquals("Proxy was successfully uploaded.", send("Proxy upload", "retrieved", PASS, GRID_PASS));
        assertNull(exitStatus);

        String details = retrieve("Yes");
        for (String line : new String[]{"Proxy was successfully downloaded.", "Subject:  O=Grid,OU=Test,CN=Test User,CN=",
                "Identity:  O=Grid,OU=Test,CN=Test User", "Time Left:  ", "Type:  ", "Strength:  "}) {
            assertTrue(details, details.contains(line));
        }
        // The chooser must start in the system temporary folder.
        assertEquals(new File(System.getProperty("java.io.tmpdir")).getCanonicalFile(), chooser().getCurrentDirectory().getCanonicalFile());
        saveAs(proxy);
        assertEquals("Proxy was successfully saved.", answer("Proxy saved", "OK"));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(proxy.toPath())));
        assertTrue(Files.readString(proxy.toPath()).startsWith("-----BEGIN CERTIFICATE-----"));
        // The proxy that Send made is next to last in the chain, below the user certificate.
        X509Certificate[] chain = new X509Credential(proxy.getPath()).getCertificateChain();
        // The key of that proxy must be 2048 bits long.
        assertEquals(2048, ((RSAPublicKey) chain[chain.length - 2].getPublicKey()).getModulus().bitLength());
        click(menu(main, "Config", "Proxy", "Info"));
        assertTrue(answer("Proxy Information", "OK").contains("Identity:  O=Grid,OU=Test,CN=Test User"));

        proxy.delete();
        // Answering No closes the retrieval dialog without a chooser and writes no file.
        retrieve("No");
        waitFor(() -> !showing("MyProxy Retrieval Details"));
        assertFalse(showing("Save"));
        assertFalse(proxy.exists());

        // Without chmod the file is still made owner-only before the proxy goes in.
        Path chmod = BIN.toPath().resolve("chmod");
        // Deleting the link makes chmod unavailable on PATH.
        Files.delete(chmod);
        try {
            retrieve("Yes");
            saveAs(proxy);
            // The save succeeds, but the message begins with a warning.
            assertTrue(answer("Proxy saved", "OK").startsWith("Proxy was saved.  Warning"));
        } finally {
            // Restored in finally so later tests still find chmod.
            Files.createSymbolicLink(chmod, Path.of("/bin/chmod"));
        }
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(proxy.toPath())));
    }

    @Test
    public void retrieveReportsEachFailure() throws Exception {
        configured("7512");
        assertEquals("Proxy was successfully uploaded.", send("Proxy upload", "failing", PASS, GRID_PASS));
        click(menu(main, "Config", "MyProxy", "Retrieve"));
        JDialog get = dialog("MyProxy Retrieval Details");

        // The lifetime is checked before the empty username.
        fill(get, "", "", "", "hours");
        press(get, "Ok");
        assertTrue(answer("Need More Information", "OK").contains("integer"));
        fill(get, "", "", "", "1");
        press(get, "Ok");
        assertTrue(answer("Need More Information", "OK").contains("username"));

        // A wrong MyProxy PassPhrase clears only that field; the other fields keep their text and
        // the dialog stays open.
        fill(get, "failing", "wrongpassphrase", GRID_PASS, "1");
        press(get, "Ok");
        assertEquals("MyProxy PassPhrase is incorrect", answer("Proxy get Error", "OK"));
        waitFor(() -> texts(get)[1].isEmpty());
        assertArrayEquals(new String[]{"failing", "", GRID_PASS, "1"}, texts(get));
        assertTrue(get.isShowing());

        // A wrong Grid PassPhrase clears the third field instead.
        fill(get, "failing", PASS, "wrongpassphrase", "1");
        press(get, "Ok");
        assertTrue(answer("Proxy get Error", "OK").contains("Is your Grid PassPhrase correct?"));
        waitFor(() -> texts(get)[2].isEmpty());
        assertTrue(get.isShowing());

        // With myproxy.properties gone, retrieval must report that the configuration is missing.
        new File(GLOBUS, "myproxy.properties").delete();
        fill(get, "failing", PASS, GRID_PASS, "1");
        press(get, "Ok");
        assertEquals("Failed to retrieve proxy: Please configure the MyProxy properties first", answer("Proxy get Error", "OK"));
    }
}
