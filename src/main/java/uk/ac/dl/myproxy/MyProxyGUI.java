/*
 * Shows a modal MyProxy configuration dialog whose boxes hold the server host, server DN, port and
 * two lifetimes in hours; these are loaded from and saved to ~/.globus/myproxy.properties,
 * together with a proxy strength edited through the Config menu. Send and the username menu item
 * both copy the boxes into fields through getText and save, then open a MyProxyInsert dialog.
 * putIntoMyProxy starts a Task thread that decrypts the user key with gridpassphrase, builds a
 * proxy credential and puts it on the server, while a Swing timer animates a progress dialog until
 * the task sets its done flag. The task reads this class's plain fields, so they must be filled
 * before the upload starts.
 */
package uk.ac.dl.myproxy;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.OpenSSLKey;
import org.globus.gsi.X509Credential;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.bc.BouncyCastleOpenSSLKey;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.myproxy.MyProxy;
import org.ietf.jgss.GSSCredential;

/**
 * Contains all the MyProxy Configuration options
 */

public class MyProxyGUI extends JDialog {

    String servername="";
    String serverdn="";
    /**
     * Default MyProxy port, used when the properties file has no server_port; getText overwrites
     * it with the parsed box value.
     */
    int portnumber=7512;
    /**
     * Decrypts the user's private key in Task.run; a wrong value makes the upload fail, and
     * putIntoMyProxy then reshows myinsert for another try.
     */
    String gridpassphrase="";
    /**
     * Hours; Task.run multiplies by 3600, so the default 168 becomes 604800 seconds of proxy
     * lifetime.
     */
    int credentiallifetime=168;
    /**
     * Hours the server may issue delegated proxies for; passed to MyProxy.put as seconds, so 2
     * becomes 2 * 3600 = 7200.
     */
    int portallifetime = 2;
    /**
     * Has no text box: it changes only through the Proxy Options menu item and is saved and loaded
     * as proxy_strength.
     */
    int proxystrength = 512;
    boolean isSetFields=true;
    /**
     * Replaced by a fresh dialog on each openMyProxyInsert call; the failure branches of
     * putIntoMyProxy reshow whichever instance is stored here.
     */
    MyProxyInsert myinsert;
    /**
     * Credentials passed to MyProxy.put in Task.run to name and protect the stored proxy on the
     * server.
     */
    String username="";
    String password="";
    private boolean closeOnSuccess = false;

    /**
     * Fills the fields from ~/.globus/myproxy.properties when it holds them, the defaults
     * otherwise.
     */
    public MyProxyGUI(JFrame parent, boolean modal) {
        // The modal flag decides whether showing this dialog blocks its caller until it is hidden.
        super(parent, modal);
        // Must run before setTextFields below, because the text fields are created here and are
        // null until then.
        initComponents();
        try {
            Properties props = new Properties();
            // A missing file throws FileNotFoundException, which the catch below swallows, so a
            // first run keeps every default.
            try (FileInputStream in = new FileInputStream(System.getProperty("user.home")+File.separator+".globus"+File.separator+"myproxy.properties")) {
                props.load(in);
            }
            servername = props.getProperty("server_url", servername);
            serverdn = props.getProperty("server_dn", serverdn);
            // Each key falls back to the current field value; a non-integer value throws
            // NumberFormatException and skips the lines after it, e.g. a bad server_port keeps the
            // loaded server URL and DN but leaves both lifetimes and the strength at their
            // defaults.
            portnumber = Integer.parseInt(props.getProperty("server_port", String.valueOf(portnumber)));
            credentiallifetime = Integer.parseInt(props.getProperty("credentiallifetime", String.valueOf(credentiallifetime)));
            portallifetime = Integer.parseInt(props.getProperty("portallifetime", String.valueOf(portallifetime)));
            proxystrength = Integer.parseInt(props.getProperty("proxy_strength", String.valueOf(proxystrength)));
        } catch (Exception e) {
            // Load errors are only printed, so the dialog still opens with whatever fields were
            // read before the failure.
            System.out.println(e);
        }
        // Copies the loaded values into the five boxes; proxystrength has no box and is not shown.
        setTextFields();
    }

    /**
     * Lays the dialog out on a GridBagLayout: column 0 and column 8 hold empty padding labels,
     * column 1 the captions, columns 2 to 7 the text fields, and row 7 the Send and Cancel
     * buttons. Row 4 holds only padding labels, leaving a gap between the port and the lifetime
     * rows.
     */
    private void initComponents() {
        servernamefield = new JTextField();
        serverdnfield = new JTextField();
        portnumberfield = new JTextField();
        credentiallifetimefield = new JTextField();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel5 = new JLabel();
        cancel = new JButton();
        send = new JButton();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        jLabel13 = new JLabel();
        jLabel14 = new JLabel();
        jLabel15 = new JLabel();
        portallifetimefield = new JTextField();
        jLabel4 = new JLabel();
        jMenuBar1 = new JMenuBar();
        config = new JMenu();
        proxyproperties = new JMenuItem();
        usernamepassword = new JMenuItem();
        getContentPane().setLayout(new GridBagLayout());

        setTitle("MyProxy Configuration");
        setResizable(false);
        // Closing the window disposes the dialog through exitForm, unlike Cancel, which only hides
        // it.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exitForm(e);
            }
        });

        // Fires when Enter is pressed in the server box; the handler only prints to standard
        // output.
        servernamefield.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                servernamefieldActionPerformed(evt);
            }
        });

        // Spans six columns and fills its cells, with a horizontal weight of 2 so this column
        // group takes the extra width of the row.
        GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
        gridBagConstraints31.gridx = 2;
        gridBagConstraints31.gridy = 1;
        gridBagConstraints31.gridwidth = 6;
        gridBagConstraints31.fill = GridBagConstraints.BOTH;
        gridBagConstraints31.ipady = 4;
        gridBagConstraints31.weightx = 2;
        gridBagConstraints31.insets = new Insets(1, 0, 1, 0);
        getContentPane().add(servernamefield, gridBagConstraints31);

        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 2;
        gridBagConstraints4.gridy = 2;
        gridBagConstraints4.gridwidth = 6;
        gridBagConstraints4.fill = GridBagConstraints.BOTH;
        gridBagConstraints4.ipady = 4;
        gridBagConstraints4.insets = new Insets(1, 0, 1, 0);
        getContentPane().add(serverdnfield, gridBagConstraints4);

        GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
        gridBagConstraints21.gridx = 2;
        gridBagConstraints21.gridy = 3;
        gridBagConstraints21.gridwidth = 6;
        gridBagConstraints21.fill = GridBagConstraints.BOTH;
        gridBagConstraints21.ipady = 4;
        gridBagConstraints21.insets = new Insets(1, 0, 1, 0);
        getContentPane().add(portnumberfield, gridBagConstraints21);

        GridBagConstraints gridBagConstraints111 = new GridBagConstraints();
        gridBagConstraints111.gridx = 2;
        gridBagConstraints111.gridy = 5;
        gridBagConstraints111.gridwidth = 6;
        gridBagConstraints111.fill = GridBagConstraints.BOTH;
        gridBagConstraints111.ipady = 4;
        gridBagConstraints111.insets = new Insets(1, 0, 1, 0);
        getContentPane().add(credentiallifetimefield, gridBagConstraints111);

        jLabel1.setText("MyProxy Server");

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.insets = new Insets(0, 0, 0, 7);
        getContentPane().add(jLabel1, gridBagConstraints2);

        jLabel2.setText("MyProxy Server DN");

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.insets = new Insets(0, 0, 0, 5);
        getContentPane().add(jLabel2, gridBagConstraints3);

        jLabel3.setText("MyProxy Port");

        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 3;
        gridBagConstraints6.insets = new Insets(0, 0, 0, 6);
        getContentPane().add(jLabel3, gridBagConstraints6);

        jLabel5.setText("Credential Lifetime (hours)");

        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 1;
        gridBagConstraints13.gridy = 5;
        gridBagConstraints13.insets = new Insets(0, 0, 0, 5);
        getContentPane().add(jLabel5, gridBagConstraints13);

        cancel.setMnemonic('c');
        cancel.setText("Cancel");
        cancel.setToolTipText("Exit the program");
        // Send and Cancel name each other as next focus, so Tab cycles between the two buttons.
        cancel.setNextFocusableComponent(send);
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
        gridBagConstraints22.gridx = 6;
        gridBagConstraints22.gridy = 7;
        gridBagConstraints22.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints22.weightx = 2;
        getContentPane().add(cancel, gridBagConstraints22);

        send.setMnemonic('s');
        send.setText("Send");
        send.setToolTipText("Set password for the MyProxy server");
        send.setNextFocusableComponent(cancel);
        send.setSelected(true);
        send.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                sendActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints23 = new GridBagConstraints();
        gridBagConstraints23.gridx = 4;
        gridBagConstraints23.gridy = 7;
        gridBagConstraints23.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints23.weightx = 2;
        getContentPane().add(send, gridBagConstraints23);

        // The labels added from here to the menu setup have no text; they only reserve cells at
        // the left and right edges.
        GridBagConstraints gridBagConstraints112 = new GridBagConstraints();
        gridBagConstraints112.gridx = 0;
        gridBagConstraints112.gridy = 5;
        getContentPane().add(jLabel6, gridBagConstraints112);

        GridBagConstraints gridBagConstraints113 = new GridBagConstraints();
        gridBagConstraints113.gridx = 0;
        gridBagConstraints113.gridy = 4;
        getContentPane().add(jLabel7, gridBagConstraints113);

        GridBagConstraints gridBagConstraints114 = new GridBagConstraints();
        gridBagConstraints114.gridx = 0;
        gridBagConstraints114.gridy = 3;
        getContentPane().add(jLabel8, gridBagConstraints114);

        GridBagConstraints gridBagConstraints115 = new GridBagConstraints();
        gridBagConstraints115.gridx = 0;
        gridBagConstraints115.gridy = 2;
        getContentPane().add(jLabel9, gridBagConstraints115);

        GridBagConstraints gridBagConstraints1110 = new GridBagConstraints();
        gridBagConstraints1110.gridx = 0;
        gridBagConstraints1110.gridy = 1;
        // Horizontal insets of 16 on the row-1 padding label set the left margin width for the
        // whole of column 0.
        gridBagConstraints1110.insets = new Insets(0, 16, 0, 16);
        getContentPane().add(jLabel10, gridBagConstraints1110);

        GridBagConstraints gridBagConstraints1111 = new GridBagConstraints();
        gridBagConstraints1111.gridx = 8;
        gridBagConstraints1111.gridy = 5;
        getContentPane().add(jLabel11, gridBagConstraints1111);

        GridBagConstraints gridBagConstraints1112 = new GridBagConstraints();
        gridBagConstraints1112.gridx = 8;
        gridBagConstraints1112.gridy = 4;
        getContentPane().add(jLabel12, gridBagConstraints1112);

        GridBagConstraints gridBagConstraints1113 = new GridBagConstraints();
        gridBagConstraints1113.gridx = 8;
        gridBagConstraints1113.gridy = 3;
        getContentPane().add(jLabel13, gridBagConstraints1113);

        GridBagConstraints gridBagConstraints1114 = new GridBagConstraints();
        gridBagConstraints1114.gridx = 8;
        gridBagConstraints1114.gridy = 2;
        getContentPane().add(jLabel14, gridBagConstraints1114);

        GridBagConstraints gridBagConstraints1115 = new GridBagConstraints();
        gridBagConstraints1115.gridx = 8;
        gridBagConstraints1115.gridy = 1;
        // Insets of 18 on the row-1 padding label set the right margin width for column 8.
        gridBagConstraints1115.insets = new Insets(0, 18, 0, 18);
        getContentPane().add(jLabel15, gridBagConstraints1115);

        portallifetimefield.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                portallifetimefieldActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 2;
        gridBagConstraints12.gridy = 6;
        gridBagConstraints12.gridwidth = 6;
        gridBagConstraints12.fill = GridBagConstraints.BOTH;
        gridBagConstraints12.ipady = 4;
        gridBagConstraints12.insets = new Insets(1, 0, 1, 0);
        getContentPane().add(portallifetimefield, gridBagConstraints12);

        jLabel4.setText("Maximum Proxy Lifetime (hours)");

        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 6;
        gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.insets = new Insets(0, 0, 0, 5);
        getContentPane().add(jLabel4, gridBagConstraints5);

        config.setMnemonic('f');
        config.setText("Config");
        // The handlers wired to the Config menu itself, configActionPerformed and
        // configMenuSelected, have empty bodies; only the two items below act.
        config.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                configActionPerformed(evt);
            }
        });
        config.addMenuListener(new javax.swing.event.MenuListener() {
            public void menuCanceled(javax.swing.event.MenuEvent evt) {
            }
            public void menuDeselected(javax.swing.event.MenuEvent evt) {
            }
            public void menuSelected(javax.swing.event.MenuEvent evt) {
                configMenuSelected(evt);
            }
        });
               proxyproperties.setText("Proxy Options");
        // Edits proxystrength through proxypropertiesActionPerformed.
        proxyproperties.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                proxypropertiesActionPerformed(evt);
            }
        });

        config.add(proxyproperties);
        usernamepassword.setMnemonic('u');
        usernamepassword.setText("Set username and password");
        // Same path as the Send button: both end in openMyProxyInsert.
        usernamepassword.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                usernamepasswordActionPerformed(evt) ;
            }
        });

        config.add(usernamepassword);
        jMenuBar1.add(config);
        
        setJMenuBar(jMenuBar1);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres a fixed 470 by 213 window; on a 1920 by 1080 screen it is placed at x =
        // (1920-470)/2 = 725 and y = (1080-213)/2 = 433.
        setBounds((screenSize.width-470)/2,(screenSize.height-213)/2,470,213);
    }//end initComponents

    /**
     * Called each time the Config menu opens; it does nothing.
     */
    private void configMenuSelected(javax.swing.event.MenuEvent evt) {//GEN-FIRST:event_configMenuSelected
    }//GEN-LAST:event_configMenuSelected

    private void proxypropertiesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_editProxyOptions
        // The prompt is prefilled with the current strength; it returns null when the user cancels
        // or closes it.
        String strength = (String) JOptionPane.showInputDialog(this, "Proxy strength (bits)", "Proxy Options",
                JOptionPane.QUESTION_MESSAGE, null, null, String.valueOf(proxystrength));
        // Cancelling leaves proxystrength unchanged.
        if (strength == null)
            return;
        try {
            // A parsed value is kept in memory only; it reaches the properties file the next time
            // save runs. No range is checked, so 0 or a negative number is accepted.
            proxystrength = Integer.parseInt(strength.trim());
        } catch (NumberFormatException e) {
            // On bad input the old strength stays and the prompt is not repeated.
            JOptionPane.showMessageDialog(this, "Please enter a integer for the proxy strength",
                    "Need More Information", JOptionPane.WARNING_MESSAGE);
        }
    }//GEN-LAST:event_editProxyOptions

	/**
	 * Bound to Enter in the proxy lifetime box; it does nothing, and the value is read only by
	 * getText.
	 */
	private void portallifetimefieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_portallifetimefieldActionPerformed
        }//GEN-LAST:event_portallifetimefieldActionPerformed
    
        /**
         * Menu route to the same flow as the Send button.
         */
        private void usernamepasswordActionPerformed(ActionEvent evt) {//GEN-FIRST:event_openPasswordPassPhrase
		openMyProxyInsert();
        }//GEN-LAST:event_openPasswordPassPhrase

        /**
         * Saves the configuration, then asks for the username and passphrases in MyProxyInsert.
         */
        public void openMyProxyInsert() {
                // save reads the boxes and writes the file first, so MyProxyInsert only opens once
                // the configuration is valid and stored.
                try {
                        save();
                } catch (NumberFormatException e) {
                        // Raised by getText when the port or a lifetime box is not an integer.
                        JOptionPane.showMessageDialog(this, "Please enter a integer for the port and lifetimes",
                                "Need More Information", JOptionPane.WARNING_MESSAGE);
                        return;
                } catch (Exception e) {
                        // Covers the empty server or DN checks in save and file errors, showing
                        // their message text.
                        JOptionPane.showMessageDialog(this, e.getMessage(),
                                "Need More Information", JOptionPane.WARNING_MESSAGE);
                        return;
                }
                // A new dialog is built on every call and stored in myinsert, replacing any
                // earlier one.
                myinsert = new MyProxyInsert(this, true);
                myinsert.setLocationRelativeTo(this);
                myinsert.setVisible(true);
        }
       
	/**
	 * Action handler on the Config menu; its body is empty.
	 */
	private void configActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_configActionPerformed

        }//GEN-LAST:event_configActionPerformed

	private void sendActionPerformed(ActionEvent evt) {//GEN-FIRST:event_sendActionPerformed
		// Send does not upload directly; it saves and then hands over to MyProxyInsert.
		openMyProxyInsert();
	}//GEN-LAST:event_sendActionPerformed

	/**
	 * Creates and uploads the proxy off the event thread. It reads the server, port, passphrase,
	 * lifetimes, username and password from gui when run starts, so they must be set before start
	 * is called; putIntoMyProxy polls isDone and getException to learn the outcome.
	 */
	static class Task extends Thread {
            // Polled from the event thread, so both are volatile and exception is set before done.
            private volatile boolean done;
            private volatile Throwable exception;
            /**
             * Set by cancel from putIntoMyProxy when the user cancels; unlike done it is not
             * volatile.
             */
            private boolean cancel;
            private final MyProxyGUI gui;
            
            Task(MyProxyGUI gui) {
                this.gui = gui;
                done = false;
                exception = null;
                cancel = false;
            }
            
            public boolean isDone() {
                return done;
            }
            
            public void cancel() {
                cancel = true;
            }
            
            public boolean isCancelled() {
                return cancel;
            }
            
            public Throwable getException() {
                return exception;
            }
            
            public void run() {
                try {
                    // The connection target comes from the fields filled by getText or the
                    // properties file.
                    MyProxy myproxy  = new MyProxy(gui.servername, gui.portnumber) ;
                    
                    CoGProperties p = CoGProperties.getDefault();
                    // Certificate and key locations come from the CoG Kit defaults, not from this
                    // dialog.
                    String certfile = p.getUserCertFile();
                    String keyfile = p.getUserKeyFile();
                    X509Certificate usercert = CertUtil.loadCertificate(certfile);
                    OpenSSLKey key = new BouncyCastleOpenSSLKey(keyfile);
                    // Decryption with the grid passphrase; if it fails, the exception is stored
                    // below and putIntoMyProxy picks a message by its type.
                    key.decrypt(gui.gridpassphrase);
                    PrivateKey userkey = key.getPrivateKey();
                    // Builds a proxy from the user certificate and its decrypted key. The key size
                    // is 2048 and the lifetime is given in seconds, so credentiallifetime 168 hours
                    // becomes 168 * 3600 = 604800 seconds.
                    GlobusCredential cred =
                            BouncyCastleCertProcessingFactory.getDefault()
                            .createCredential(new X509Certificate[]{usercert},
                                    userkey, 2048, gui.credentiallifetime * 3600, GSIConstants.DELEGATION_FULL);
                    // Wraps the new proxy key and chain as a GSS credential usable for both
                    // initiating and accepting, which is the form MyProxy.put takes.
                    GSSCredential c = new GlobusGSSCredentialImpl(new X509Credential(cred.getPrivateKey(), cred.getCertificateChain()), GSSCredential.INITIATE_AND_ACCEPT);
                    System.out.println("Created Proxy Credential");
                    System.out.println("Credential info:");
                    System.out.println("Subject : " + c.getName());
                    System.out.println("LifeTime : " + c.getRemainingLifetime());
                    // Stores the proxy under username and password, allowing retrieval for
                    // portallifetime hours converted to seconds.
                    myproxy.put(c,gui.username,gui.password,gui.portallifetime*3600);
                    // Set only after put returns, so the polling timer hides the progress dialog
                    // only once the upload has finished.
                    done = true;
                } catch (NoClassDefFoundError e) {
                            // Missing classes are logged with a full stack trace; putIntoMyProxy
                            // later turns this case into a hint about the Bouncy Castle jar.
                            e.printStackTrace();
                            exception = e;
                            done = true;
                } catch (Throwable e) {
                        System.out.println(e);
                        // exception is written before done in every catch, so a poller that sees
                        // done also sees the stored error.
                        exception = e;
                        done = true;
		}
            } //end run
          
        }; //end class Task
   
     /**
      * Shows a modal progress dialog with a single Cancel button while a Task uploads the proxy,
      * then reports success or explains the failure. Result values: UNINITIALIZED_VALUE means the
      * timer closed the dialog or the task failed early, options[0] means Cancel was pressed, and
      * null means the dialog window was closed.
      */
     void putIntoMyProxy() {
		JLabel label = new JLabel("Sending proxy...");
		// Range 0 to 10, stepped by the timer to show activity, not real progress.
		final JProgressBar progress = new JProgressBar(0,10);
		progress.setValue(0);
		Object[] text = { label, progress };
		Object[] options = {"Cancel"};
		final JOptionPane pane = new JOptionPane(text,
                                           JOptionPane.PLAIN_MESSAGE,
                                           JOptionPane.YES_NO_CANCEL_OPTION,
                                           null,
                                           options,
                                           options[0]);

		final JDialog d = pane.createDialog(this, "Contacting MyProxy Server..");
		
		final Task task = new Task(this); 
                       
		// Runs on the event thread every 250 ms: once the task is done it hides the dialog, which
		// ends the blocking show call below; otherwise it advances the bar, wrapping 9 to (9 + 1)
		// % 10 = 0.
		Timer timer = new Timer(250, new ActionListener() {
            	public void actionPerformed(ActionEvent e) {
                    if (task.isDone())
                            d.setVisible(false);
                    else
                         progress.setValue((progress.getValue() + 1) % 10);
	                }
        	});
        	timer.start();
        	// start the upload in the background
        	task.start();
        
		try {
            	// Gives the task half a second, so an early failure such as a missing class or bad
            	// passphrase is reported without flashing the progress dialog.
            	Thread.sleep(500);
        	} catch (Exception e) {
            	// ignore
        	}
		Object result = null;
	
        	// Only when no error has appeared yet is the dialog shown; show blocks until the timer
        	// hides it or the user cancels or closes it.
        	if (task.getException() == null) {
            	d.show();
            	// If the timer hid the dialog, no option was chosen, so the value is still
            	// UNINITIALIZED_VALUE.
            	result = pane.getValue();
    		} 
		else {
            	// Forces the early failure into the same branch as a finished task, so its
            	// exception is reported below.
            	result = JOptionPane.UNINITIALIZED_VALUE;
        	}
        // Stopped on every path after the dialog has closed, so it no longer polls the task.
        timer.stop();
        if ((result != null) && (result != options[0])) {
        if (result == JOptionPane.UNINITIALIZED_VALUE) {
            Throwable exc = task.getException();
            // The task finished without a stored exception, so put succeeded.
            if (exc == null) {
                JOptionPane.showMessageDialog(this, 
                    "Proxy was successfully uploaded.", "Proxy upload", JOptionPane.INFORMATION_MESSAGE);
                // On success the process exits only when closeOnSuccess is set; otherwise this
                // dialog closes and the main window stays.
                if(this.closeOnSuccess) {
                    System.exit(-1);
                }
                    // Hides rather than disposes, so the configuration dialog can be shown again.
                    this.setVisible(false);
            }
            else {
		//handle different exceptions
		if (exc instanceof NoClassDefFoundError) {
			JOptionPane.showMessageDialog(this,
                     exc.getMessage()+"\n"+"Make sure you have downloaded the Bouncy Castle jar file.", "Error", JOptionPane.ERROR_MESSAGE);
		}
		else if (String.valueOf(exc.getMessage()).startsWith("org.bouncycastle.asn1.x509.X509Extension.getValue()") 
				|| (exc instanceof NoSuchMethodError) ) {
			//get system properties
			String userpath = System.getProperty("java.home");
			// java.home may be a JRE root, checked here, or a JDK root whose runtime sits in a jre
			// subdirectory, checked by the next path.
			File jcedir = new File(userpath+File.separator+"lib"+File.separator+
			"ext"+File.separator+"jce-jdk13-117.jar");
			File jcedirjre= new File(userpath+File.separator+"jre"+File.separator+
			"lib"+File.separator+"ext"+File.separator+"jce-jdk13-117.jar");
			// The first match wins; if neither jar is found, the final message blames the platform
			// instead.
			if(jcedir.exists()) {
				JOptionPane.showMessageDialog(this,
					"You have an old version of the jce security classes in your java classpath.\nPlease remove "+jcedir.getAbsolutePath()
					+"\n"+"All java applications need to be closed before it can be removed."
                     		,"Data Portal Proxy Error", JOptionPane.ERROR_MESSAGE);
			}
			else if(jcedirjre.exists()) {
				JOptionPane.showMessageDialog(this,
					"You have an old version of the jce security classes in you class path.\nPlease remove "+jcedirjre.getAbsolutePath()
					+"\n"+"All java applications need to be closed before it can be removed"
                     		,"Data Portal Proxy Error", JOptionPane.ERROR_MESSAGE);
			}
			else {
			JOptionPane.showMessageDialog(this,
					"The Java Cog Kit used with the Data Portal Proxy does not fully support this Operating System.\nSending your credentials into the MyProxy Server does not work.\nPlease try the Data Portal Proxy with another OS."
                     			, "Data Portal Proxy Error", JOptionPane.ERROR_MESSAGE);
			}
			
		}
		else if (exc instanceof BadPaddingException) { 
		
			// Shown when decrypting the user key failed with bad padding, so a wrong grid
			// passphrase is suggested.
			JOptionPane.showMessageDialog(this,
                    "Failed to send proxy: " + exc.getMessage()+"\n"+
                    "Is your Grid PassPhrase correct?", "Proxy send Error", JOptionPane.ERROR_MESSAGE);
	           // myinsert has to be set before this point, because it is used to let the user re-enter
	           // the passphrase.
	           myinsert.setVisible(true);
		}
		else {
                // Any other failure shows its message and reopens MyProxyInsert so the user can
                // change the details and retry.
                JOptionPane.showMessageDialog(this,
                    "Failed to send proxy: " + exc.getMessage(), "Proxy send Error", JOptionPane.ERROR_MESSAGE);
		myinsert.setVisible(true);
            	}
        }
	
    }
    }
    else {
      // Reached on Cancel or on closing the window: only the task's flag is set and no message is
      // shown.
      task.cancel();
	}  
}

	/**
	 * Reads the boxes into the fields and merges them into ~/.globus/myproxy.properties. Any
	 * exception leaves the file as it was, except that an empty file may have been created.
	 */
	private void save() throws Exception{
		// A non-integer box throws NumberFormatException here, before the file is touched.
		getText();
		File myproxy = new File(System.getProperty("user.home")+File.separator+".globus"+File.separator+"myproxy.properties");
            
		// Creates an empty file so the load below has something to read; if the .globus directory
		// is missing, createNewFile throws IOException, which openMyProxyInsert shows as a
		// warning.
		if ( ! myproxy.isFile() )
			myproxy.createNewFile();
		Properties props = new Properties();
		// Existing keys are loaded first, so keys this dialog does not manage survive the rewrite.
		try (FileInputStream in = new FileInputStream(myproxy)) {
			props.load(in);
		}

                    	    props.setProperty("server_url", servername) ;
            		    props.setProperty("server_dn", serverdn) ;
		// getText trims the box, so a server name of only spaces also counts as empty; throwing
		// here skips the store below.
		if(servername.equals(""))
			throw new Exception("MyProxy Server cannot be empty");
		if(serverdn.equals("")) 
			throw new Exception("MyProxy Server DN cannot be empty");

            		    props.setProperty("server_port", String.valueOf(portnumber)) ;
            		    // Stored from the in-memory value set through Proxy Options, since no box
            		    // holds it.
            		    props.setProperty("proxy_strength", String.valueOf(proxystrength)) ;
            		    props.setProperty("credentiallifetime", String.valueOf(credentiallifetime)) ;
	            	    props.setProperty("portallifetime", String.valueOf(portallifetime)) ;
		// Replaces the whole file with the merged properties under a comment header.
		FileOutputStream os = new FileOutputStream(myproxy);
		props.store(os,"Myproxy");
		os.close();
	}



        /**
         * Hides the dialog without disposing it, so its fields and boxes keep their values if it
         * is shown again.
         */
        private void cancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelActionPerformed
        //set its visibility to false
        this.setVisible(false);
        }//GEN-LAST:event_cancelActionPerformed

        /**
         * Handler for Enter in the server box; it only logs.
         */
        private void servernamefieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_servernamefieldActionPerformed
                System.out.println("open box");
        }//GEN-LAST:event_servernamefieldActionPerformed

        /** Closes the dialog */
        final void exitForm(WindowEvent evt) {//GEN-FIRST:event_exitForm
                // Releases the dialog's window resources; closing through the window frame uses
                // this path.
                dispose();
        }//GEN-LAST:event_exitForm

        // Variables declaration - do not modify//GEN-BEGIN:variables
        private javax.swing.JButton cancel;
        private javax.swing.JButton send;
        private javax.swing.JLabel jLabel1;
        private javax.swing.JLabel jLabel10;
        private javax.swing.JLabel jLabel11;
        private javax.swing.JLabel jLabel12;
        private javax.swing.JLabel jLabel13;
        private javax.swing.JLabel jLabel14;
        private javax.swing.JLabel jLabel15;
        private javax.swing.JLabel jLabel2;
        private javax.swing.JLabel jLabel3;
        private javax.swing.JLabel jLabel4;
        private javax.swing.JLabel jLabel5;
        private javax.swing.JLabel jLabel6;
        private javax.swing.JLabel jLabel7;
        private javax.swing.JLabel jLabel8;
        private javax.swing.JLabel jLabel9;
        private javax.swing.JMenu config;
        private javax.swing.JMenuBar jMenuBar1;
        private javax.swing.JMenuItem usernamepassword;
        private javax.swing.JTextField servernamefield;
        private javax.swing.JTextField serverdnfield;
        private javax.swing.JTextField portnumberfield;
        private javax.swing.JTextField portallifetimefield;
        private javax.swing.JTextField credentiallifetimefield;
        private javax.swing.JMenuItem proxyproperties;
        // End of variables declaration//GEN-END:variables
        
        //Reads the boxes
        public void getText() throws NumberFormatException {
                // Values are parsed in order port, credential lifetime, portal lifetime; if one
                // fails, the earlier fields are already updated, e.g. a valid port with lifetime
                // "abc" changes servername, serverdn and portnumber but keeps the old
                // credentiallifetime.
                servername = servernamefield.getText().trim();
                serverdn = serverdnfield.getText().trim();
                portnumber = Integer.parseInt(portnumberfield.getText().trim());
                credentiallifetime = Integer.parseInt(credentiallifetimefield.getText().trim());
                portallifetime = Integer.parseInt(portallifetimefield.getText().trim());
          }
       
        /**
         * This is the reverse of getText.
         */
        public void setTextFields() {
                // Fills the five boxes from the fields; proxystrength is left out because it has
                // no box.
                servernamefield.setText(servername);
                serverdnfield.setText(serverdn);
                portnumberfield.setText(String.valueOf(portnumber));
                portallifetimefield.setText(String.valueOf(portallifetime));
                credentiallifetimefield.setText(String.valueOf(credentiallifetime));
        }
}//end class
