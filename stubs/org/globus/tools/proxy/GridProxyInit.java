/*
 * Stand-in for the old CoG kit's proxy-init dialog, which no served package has. It holds only
 * the members that MyProxyMain calls, and creates a real proxy with JGlobus 2.
 */
package org.globus.tools.proxy;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.OpenSSLKey;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.bc.BouncyCastleOpenSSLKey;
import org.globus.util.Util;

/**
 * Asks for the Grid PassPhrase and writes a proxy of the configured user certificate and key to
 * the configured proxy file, with mode 600.
 */
public class GridProxyInit extends JDialog {
    private final JPasswordField passphrase = new JPasswordField(20);
    private boolean runAsApplication = true;
    private boolean closeOnSuccess = false;

    public GridProxyInit(Frame parent, boolean modal) {
        super(parent, "Create Proxy", modal);
        JButton create = new JButton("Create");
        create.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                createProxy();
            }
        });
        passphrase.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                createProxy();
            }
        });
        JPanel panel = new JPanel();
        panel.add(new JLabel("Grid PassPhrase"));
        panel.add(passphrase);
        panel.add(create);
        getContentPane().add(panel);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent evt) {
                if (runAsApplication) {
                    System.exit(0);
                }
            }
        });
    }

    public void setRunAsApplication(boolean runAsApplication) {
        this.runAsApplication = runAsApplication;
    }

    public void setCloseOnSuccess(boolean closeOnSuccess) {
        this.closeOnSuccess = closeOnSuccess;
    }

    private void createProxy() {
        CoGProperties p = CoGProperties.getDefault();
        String proxyFile = p.getProxyFile();
        try {
            X509Certificate usercert = CertUtil.loadCertificate(p.getUserCertFile());
            OpenSSLKey key = new BouncyCastleOpenSSLKey(p.getUserKeyFile());
            key.decrypt(new String(passphrase.getPassword()));
            GlobusCredential proxy = BouncyCastleCertProcessingFactory.getDefault().createCredential(
                    new X509Certificate[]{usercert}, key.getPrivateKey(),
                    p.getProxyStrength(), p.getProxyLifeTime() * 3600, GSIConstants.DELEGATION_FULL);
            FileOutputStream out = new FileOutputStream(proxyFile);
            Util.setFilePermissions(proxyFile, 600);
            proxy.save(out);
            out.close();
        } catch (Exception e) {
            passphrase.setText("");
            JOptionPane.showMessageDialog(this, "Unable to create the proxy: " + e.getMessage(),
                    "Proxy Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JOptionPane.showMessageDialog(this, "Your proxy was written to " + proxyFile,
                "Proxy created", JOptionPane.INFORMATION_MESSAGE);
        if (closeOnSuccess) {
            dispose();
        }
    }
}
