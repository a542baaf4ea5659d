/*
 * Builds the main window of a Swing tool for managing Globus credentials and a MyProxy server from
 * a menu bar. Each time the File, Config, MyProxy or Proxy menu opens, its entries are enabled or
 * disabled from files under the user's .globus directory: cog.properties, myproxy.properties, and
 * the proxy, key and certificate paths that cog.properties names. Menu actions open the
 * MyProxyGet, MyProxyInsert, MyProxyChangePassword, MyProxyGUI, ConfigurationWizard and
 * GridProxyInit dialogs, or show certificate and proxy details read through the CoG library. The
 * chosen look and feel is held in lookandfeel_user, restored from myproxy.properties at start-up
 * and written back on exit. A one-time check for an old JCE jar sets warned, which then keeps
 * Send, Retrieve and Create disabled whenever the Proxy or MyProxy menu opens.
 */
package uk.ac.dl.myproxy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;
import org.globus.gsi.GlobusCredential;
import org.globus.tools.proxy.GridProxyInit;
import org.globus.util.Util;

import uk.ac.dl.bbsrc.util.BrowserControl;

/**
 * Every menu item is a field so the menu listeners can toggle it. Each dialog field keeps only the
 * dialog most recently opened of its kind and is replaced each time that dialog is opened.
 */
public class MyProxyMain extends JFrame {
    /**
     * Reassigned by configureActionPerformed each time Configure is chosen.
     */
    MyProxyGUI myproxygui;
    private String username;
    private String password;
    /**
     * One-time guard shared by cogMenuSelected and myproxyMenuSelected. Whichever of those menus
     * opens first runs the jar check, and the check is then skipped for the rest of the run.
     */
    private boolean checkJCE = false;
    /**
     * Set to true only when the old jar is found and never cleared in this class. It makes every
     * later Proxy or MyProxy menu open disable Send, Retrieve and Create.
     */
    private boolean warned = false;
    /**
     * Both paths are set by initMyCom and are null until it runs. menuselected reads them without
     * a null check, so initMyCom must run before the Config menu can open.
     */
    private File cog_dir;
    private File cog_properties;
    UIManager.LookAndFeelInfo[] looks;

    /**
     * Class name of the look and feel in effect. setLookandFeel falls back to it when applying a
     * new one fails, and saveLookandFeel stores it. The initial Metal value therefore becomes the
     * fallback if the first attempt in the constructor fails.
     */
    String lookandfeel_user = "javax.swing.plaf.metal.MetalLookAndFeel";
    MyProxyChangePassword passwd = null;
    MyProxyInsert myinsert = null;
    MyProxyGet myget = null;
    GridProxyInit grid = null;
    ConfigurationWizard conf = null;

    /**
     * initComponents must run first because initMyCom and setLookandFeel both call methods on menu
     * items that it creates. Passing null with init=true applies the saved preference, or the
     * system look and feel if none is saved.
     */
    public MyProxyMain() {
        initComponents();
        initMyCom();
        setLookandFeel(null, true);

    }


    /**
     * Fixes the two .globus paths and enables each look-and-feel radio item only if its class can
     * be loaded and reports support on this platform.
     */
    private void initMyCom() {
        // With user.home "/home/u", these resolve to /home/u/.globus and
        // /home/u/.globus/cog.properties.
        cog_dir = new File(System.getProperty("user.home") +
                File.separator + ".globus");
        cog_properties = new File(System.getProperty("user.home") +
                File.separator + ".globus" +
                File.separator + "cog.properties");
        // The class name of each installed look and feel is printed to standard output. The array
        // is not used to decide which items are enabled.
        looks = UIManager.getInstalledLookAndFeels();
        for (int i = 0; i < looks.length; i++) {
            System.out.println(looks[i].getClassName());
        }
        // isAvailableLookAndFeel instantiates each class. An item is therefore greyed out both
        // when its class is absent and when it exists but refuses this platform.
        liquid.setEnabled(this.isAvailableLookAndFeel("com.birosoft.liquid.LiquidLookAndFeel"));
        windows.setEnabled(this.isAvailableLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel"));
        gtk.setEnabled(this.isAvailableLookAndFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel"));
        motif.setEnabled(this.isAvailableLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel"));
        metal.setEnabled(this.isAvailableLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel"));
        mac.setEnabled(this.isAvailableLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel"));

    }

    /**
     * Creates every widget, arranges the menu tree and routes each listener to a private handler.
     * It does no file access, so the enabled states set here are only the Swing defaults until a
     * menu opens.
     */
    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        jPanel1 = new JPanel();
        jTextArea5 = new JTextArea();
        menu = new JMenuBar();
        file = new JMenu();
        lookandfeel = new JMenu();
        metal = new JRadioButtonMenuItem();
        motif = new JRadioButtonMenuItem();
        windows = new JRadioButtonMenuItem();
        liquid = new JRadioButtonMenuItem();
        jSeparator3 = new JSeparator();
        mac = new JRadioButtonMenuItem();
        gtk = new JRadioButtonMenuItem();
        jSeparator1 = new JSeparator();
        exit = new JMenuItem();
        configuration = new JMenu();
        setup = new JMenuItem();
        myproxy = new JMenu();
        send = new JMenuItem();
        retrieve = new JMenuItem();
        configure = new JMenuItem();
        jSeparator2 = new JSeparator();
        credentials = new JMenu();
        changepassword = new JMenuItem();
        info = new JMenuItem();
        cog = new JMenu();
        createproxy = new JMenuItem();
        proxyinfo = new JMenuItem();
        helpmenu = new JMenu();
        about = new JMenuItem();
        helppages = new JMenuItem();

        getContentPane().setLayout(new GridBagLayout());

        setTitle("MyProxy Upload Tool");
        // Showing the component, gaining focus and gaining window focus all lead only to
        // repaint().
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                formFocusGained(evt);
            }
        });

        // Closing the window goes through exitForm, which saves the look and feel before ending
        // the JVM, the same as File > Exit.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitForm(evt);
            }
        });

        addWindowFocusListener(new WindowFocusListener() {
            public void windowLostFocus(WindowEvent evt) {
            }

            public void windowGainedFocus(WindowEvent evt) {
                formWindowGainedFocus(evt);
            }
        });

        jPanel1.setBorder(new TitledBorder("Information"));
        jPanel1.setAutoscrolls(true);
        jPanel1.setMinimumSize(new Dimension(220, 52));
        jPanel1.setPreferredSize(new Dimension(240, 140));
        jPanel1.setVerifyInputWhenFocusTarget(false);
        jTextArea5.setBackground(new Color(204, 204, 204));
        jTextArea5.setEditable(false);
        jTextArea5.setLineWrap(true);
        jTextArea5.setRows(5);
        // The text area is read-only and transparent, so it appears as a label-like paragraph
        // inside the titled panel.
        jTextArea5.setText("Developed for the Data Portal project as a Java Web Start Application to help create and insert Globus proxy credentials into a MyProxy Server.  \nWritten by Sam Porter.");
        jTextArea5.setWrapStyleWord(true);
        jTextArea5.setOpaque(false);
        jTextArea5.setPreferredSize(new Dimension(260, 115));
        jTextArea5.setRequestFocusEnabled(false);
        jPanel1.add(jTextArea5);


        // The panel is the only child of the content pane. It spans a 3x3 cell block at the origin
        // and adds 35 by 10 pixels of internal padding to its minimum size. Its positive weights
        // let it take all extra space when the frame grows.
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.ipadx = 35;
        gridBagConstraints.ipady = 10;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.weighty = 2.0;
        getContentPane().add(jPanel1, gridBagConstraints);


        file.setMnemonic('f');
        file.setText("File");
        // Opening File enables its Look and Feel submenu only when cog.properties exists.
        file.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent evt) {
                fileMenuSelected(evt);
            }

            public void menuDeselected(MenuEvent evt) {
            }

            public void menuCanceled(MenuEvent evt) {
            }
        });

        lookandfeel.setMnemonic('l');
        lookandfeel.setText("Look and Feel");
        // The button group makes the six radio items mutually exclusive. setLookandFeel also sets
        // the selection from code to match the look and feel that was actually applied.
        buttonGroup1.add(metal);
        metal.setMnemonic('m');
        metal.setText("Metal");
        metal.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                metalActionPerformed(evt);
            }
        });

        lookandfeel.add(metal);

        buttonGroup1.add(motif);
        motif.setMnemonic('o');
        motif.setText("CDE/Motif");
        motif.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                motifActionPerformed(evt);
            }
        });

        lookandfeel.add(motif);

        buttonGroup1.add(windows);
        windows.setMnemonic('w');
        windows.setText("Windows");
        windows.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                windowsActionPerformed(evt);
            }
        });

        lookandfeel.add(windows);

        buttonGroup1.add(liquid);
        liquid.setMnemonic('l');
        liquid.setText("Liquid");
        liquid.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                liquidActionPerformed(evt);
            }
        });

        lookandfeel.add(liquid);

        lookandfeel.add(jSeparator3);

        buttonGroup1.add(mac);
        mac.setText("Mac");
        mac.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                macActionPerformed(evt);
            }
        });

        lookandfeel.add(mac);

        buttonGroup1.add(gtk);
        gtk.setMnemonic('x');
        // Linux starts selected. If the look and feel applied at start-up matches none of the six
        // known class names, setLookandFeel selects nothing and this default remains.
        gtk.setSelected(true);
        gtk.setText("Linux");
        gtk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                gtkActionPerformed(evt);
            }
        });

        lookandfeel.add(gtk);

        file.add(lookandfeel);

        file.add(jSeparator1);

        exit.setMnemonic('x');
        exit.setText("Exit");
        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitActionPerformed(evt);
            }
        });

        file.add(exit);

        menu.add(file);

        configuration.setMnemonic('c');
        configuration.setText("Config");
        // Opening Config recomputes which submenus are usable from the .globus files, through
        // menuselected.
        configuration.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent evt) {
                menuselected(evt);
            }

            public void menuDeselected(MenuEvent evt) {
            }

            public void menuCanceled(MenuEvent evt) {
            }
        });

        setup.setMnemonic('s');
        setup.setText("Setup Cog");
        setup.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                setupActionPerformed(evt);
            }
        });

        configuration.add(setup);

        myproxy.setMnemonic('m');
        myproxy.setText("MyProxy");
        // MyProxy is a submenu of Config, so menuselected has already run by the time this
        // listener fires.
        myproxy.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent evt) {
                myproxyMenuSelected(evt);
            }

            public void menuDeselected(MenuEvent evt) {
            }

            public void menuCanceled(MenuEvent evt) {
            }
        });

        send.setMnemonic('s');
        send.setText("Send");
        send.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                sendActionPerformed(evt);
            }
        });

        myproxy.add(send);

        retrieve.setMnemonic('r');
        retrieve.setText("Retrieve");
        retrieve.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                retrieveActionPerformed(evt);
            }
        });

        myproxy.add(retrieve);

        configure.setMnemonic('c');
        configure.setText("Configure");
        configure.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                configureActionPerformed(evt);
            }
        });

        myproxy.add(configure);

        configuration.add(myproxy);

        configuration.add(jSeparator2);

        credentials.setMnemonic('c');
        credentials.setText("Credentials");
        changepassword.setMnemonic('p');
        changepassword.setText("Change Grid PassPhrase");
        changepassword.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                changepasswordActionPerformed(evt);
            }
        });

        credentials.add(changepassword);

        info.setMnemonic('i');
        info.setText("Info");
        info.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                infoActionPerformed(evt);
            }
        });

        credentials.add(info);

        configuration.add(credentials);

        cog.setMnemonic('P');
        cog.setText("Proxy");
        // Proxy is also a submenu of Config. cogMenuSelected can only turn its Info item off;
        // menuselected turns it back on.
        cog.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent evt) {
                cogMenuSelected(evt);
            }

            public void menuDeselected(MenuEvent evt) {
            }

            public void menuCanceled(MenuEvent evt) {
            }
        });

        createproxy.setMnemonic('c');
        createproxy.setText("Create");
        createproxy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                createproxyActionPerformed(evt);
            }
        });

        cog.add(createproxy);

        proxyinfo.setMnemonic('i');
        proxyinfo.setText("Info");
        proxyinfo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                proxyinfoActionPerformed(evt);
            }
        });

        cog.add(proxyinfo);

        configuration.add(cog);

        menu.add(configuration);

        helpmenu.setMnemonic('h');
        helpmenu.setText("Help");
        helpmenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                helpmenuActionPerformed(evt);
            }
        });

        about.setMnemonic('a');
        about.setText("About");
        about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                aboutActionPerformed(evt);
            }
        });

        helpmenu.add(about);

        helppages.setMnemonic('p');
        helppages.setText("Help pages");
        helppages.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                helppagesActionPerformed(evt);
            }
        });

        helpmenu.add(helppages);

        menu.add(helpmenu);

        setJMenuBar(menu);

        // Centres a 309 by 236 window. On a 1920 by 1080 screen, x = (1920-309)/2 = 805 and y =
        // (1080-236)/2 = 422 with integer division.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width - 309) / 2, (screenSize.height - 236) / 2, 309, 236);
    }

    /**
     * Each radio handler passes a fixed class name with init=false, so the saved preference is not
     * reread and the chosen class is applied directly.
     */
    private void gtkActionPerformed(ActionEvent evt) {
        setLookandFeel("com.sun.java.swing.plaf.gtk.GTKLookAndFeel", false);
    }

    private void liquidActionPerformed(ActionEvent evt) {
        setLookandFeel("com.birosoft.liquid.LiquidLookAndFeel", false);
    }

    private void macActionPerformed(ActionEvent evt) {
        setLookandFeel("javax.swing.plaf.mac.MacLookAndFeel", false);
    }

    /**
     * A new retrieve dialog is built on every selection, replacing the previous reference in
     * myget.
     */
    private void retrieveActionPerformed(ActionEvent evt) {
        myget = new MyProxyGet(this, true);
        myget.setLocationRelativeTo(this);
        myget.show();
    }

    /**
     * Turns off Proxy Info when there are no default CoG properties or their proxy file is
     * missing. It then runs the shared one-time JCE jar check and reapplies its effect.
     */
    private void cogMenuSelected(MenuEvent evt) {
        // getDefault() is checked for null first because the else branch dereferences it.
        if (CoGProperties.getDefault() == null) {
            this.proxyinfo.setEnabled(false);
        } else if (!new File(CoGProperties.getDefault().getProxyFile()).exists()) {
            this.proxyinfo.setEnabled(false);
        }
        if (!checkJCE) {
            // The flag is set before the check, so the jar is looked for at most once per run
            // whether or not it is found.
            checkJCE = true;
            String java_home = System.getProperty("java.home");
            // Two locations are tried so the check works whether java.home is a JRE or a JDK root.
            // For java.home "/opt/jdk", they are /opt/jdk/lib/ext/jce-jdk13-117.jar and
            // /opt/jdk/jre/lib/ext/jce-jdk13-117.jar.
            File jce = new File(java_home + File.separator + "lib" + File.separator + "ext" + File.separator + "jce-jdk13-117.jar");
            File jce2 = new File(java_home + File.separator + "jre" + File.separator + "lib" + File.separator + "ext" + File.separator + "jce-jdk13-117.jar");
            // Only the first location found is reported, so the user sees at most one error
            // dialog.
            if (jce.exists()) {
                this.retrieve.setEnabled(false);
                this.send.setEnabled(false);
                this.createproxy.setEnabled(false);
                JOptionPane.showMessageDialog(this,
                        "You have an old version of the jce security classes in your java classpath.\n" +
                        "Please remove " + jce.getAbsolutePath() + "\n" +
                        "All java applications need to be closed before it can be removed.",
                        "Data Portal Proxy Error",
                        JOptionPane.ERROR_MESSAGE);
                warned = true;
            } else if (jce2.exists()) {
                this.retrieve.setEnabled(false);
                this.send.setEnabled(false);
                this.createproxy.setEnabled(false);
                JOptionPane.showMessageDialog(this,
                        "You have an old version of the jce security classes in your java classpath.\n" +
                        "Please remove " + jce2.getAbsolutePath() + "\n" +
                        "All java applications need to be closed before it can be removed.",
                        "Data Portal Proxy Error",
                        JOptionPane.ERROR_MESSAGE);
                warned = true;
            }
        }
        // This runs on every open, not just the first. Once warned is set, the three items stay
        // off even if another handler enabled them since the last open.
        if (warned) {
            this.retrieve.setEnabled(false);
            this.send.setEnabled(false);
            this.createproxy.setEnabled(false);

        }
    }

    /**
     * The change-passphrase dialog is rebuilt and made resizable on every selection.
     */
    private void changepasswordActionPerformed(ActionEvent evt) {
        passwd = new MyProxyChangePassword(this, true);
        passwd.setResizable(true);
        passwd.setLocationRelativeTo(this);
        passwd.setVisible(true);
    }

    /**
     * Loads the user certificate named by the default CoG properties and shows its subject, issuer
     * and validity dates. The path lookup is outside the try block, so only errors from loading
     * the certificate or building the message reach the error dialog.
     */
    private void infoActionPerformed(ActionEvent evt) {
        String file = CoGProperties.getDefault().getUserCertFile();
        X509Certificate cert = null;
        try {
            cert = CertUtil.loadCertificate(file);
            JOptionPane.showMessageDialog(this,
                    "Subject:  " + cert.getSubjectDN().getName() + "\nIssuer:  " + cert.getIssuerDN().getName() + "\nStart Date:  " + cert.getNotBefore().toString() + "\nEnd Date:  " + cert.getNotAfter().toString(),
                    "Certificate Infortmation",
                    JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) {
            // The user sees a generic message, and the exception's own message goes to standard
            // error.
            JOptionPane.showMessageDialog(this,
                    "Unable to load the user certificate",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            System.err.println("Unable to load the certificate : " + e.getMessage());

        }
    }

    /**
     * Shows the proxy in the default CoG proxy file. Any failure to load or inspect it is shown
     * along with the exception message.
     */
    private void proxyinfoActionPerformed(ActionEvent evt) {
        GlobusCredential proxy = null;
        try {
            String file = CoGProperties.getDefault().getProxyFile();
            proxy = new GlobusCredential(file);
            JOptionPane.showMessageDialog(this,
                    "Subject:  " + proxy.getSubject() +
                    "\nIssuer:  " + proxy.getIssuer() +
                    "\nIdentity:  " + proxy.getIdentityCertificate().getSubjectDN().toString() +
                    "\nTime Left:  " + Util.formatTimeSec(proxy.getTimeLeft()) +
                    "\nType:  " + CertUtil.getProxyTypeAsString(proxy.getProxyType()) +
                    "\nStrength:  " + proxy.getStrength() + " bits",
                    "Proxy Information",
                    JOptionPane.INFORMATION_MESSAGE);


        } catch (Exception e) {
            System.err.println("Unable to load the user proxy : " + e.getMessage());
            JOptionPane.showMessageDialog(this,
                    "Unable to load the user proxy\n" + e.getMessage(),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Opens the library's proxy-creation dialog, configured not to run as a standalone application
     * and to close once it succeeds. It is packed before it is positioned so the centring uses its
     * real size.
     */
    private void createproxyActionPerformed(ActionEvent evt) {
        grid = new GridProxyInit(this, true);
        grid.setRunAsApplication(false);
        grid.setCloseOnSuccess(true);
        grid.pack();
        grid.setLocationRelativeTo(this);
        grid.setVisible(true);
    }

    /**
     * Recomputes the same cog.properties path that initMyCom stores in cog_properties, and uses
     * its existence to gate the Look and Feel submenu.
     */
    private void fileMenuSelected(MenuEvent evt) {
        File myproxy = new File(System.getProperty("user.home") +
                File.separator + ".globus" + File.separator +
                "cog.properties");
        if (myproxy.exists()) {
            lookandfeel.setEnabled(true);
        } else {
            lookandfeel.setEnabled(false);
        }

    }

    private void windowsActionPerformed(ActionEvent evt) {
        setLookandFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel", false);
    }

    private void motifActionPerformed(ActionEvent evt) {
        setLookandFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel", false);
    }

    private void metalActionPerformed(ActionEvent evt) {
        setLookandFeel("javax.swing.plaf.metal.MetalLookAndFeel", false);
    }


    /**
     * Send and Retrieve are enabled only when myproxy.properties exists and holds non-empty
     * server_url and server_dn values. For example, a file with server_url set but server_dn blank
     * disables both. The method then runs the same one-time JCE check as cogMenuSelected.
     */
    private void myproxyMenuSelected(MenuEvent evt) {
        File myproxy = new File(System.getProperty("user.home") +
                File.separator + ".globus" + File.separator +
                "myproxy.properties");
        if (!myproxy.exists()) {
            this.send.setEnabled(false);
            this.retrieve.setEnabled(false);
        } else {
            try {
                String servername;
                String serverdn;
                Properties prop = new Properties();
                // try-with-resources closes the stream even when load throws. The outer catch then
                // shows the error and leaves Send and Retrieve as they were.
                try (FileInputStream in = new FileInputStream(myproxy)) {
                    prop.load(in);
                }
                servername = prop.getProperty("server_url");
                serverdn = prop.getProperty("server_dn");
                if ((servername != null) && (serverdn != null) && (!servername.equals("")) && (!serverdn.equals(""))) {
                    this.send.setEnabled(true);
                    this.retrieve.setEnabled(true);

                } else {
                    this.send.setEnabled(false);
                    this.retrieve.setEnabled(false);
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,
                        "Unable to read config file. \n" + e.getMessage(),
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }

        }
        // This block and the one in cogMenuSelected share checkJCE and warned, so the jar warning
        // appears once no matter which menu is opened first.
        if (!checkJCE) {
            checkJCE = true;
            String java_home = System.getProperty("java.home");
            File jce = new File(java_home + File.separator + "lib" + File.separator + "ext" + File.separator + "jce-jdk13-117.jar");
            File jce2 = new File(java_home + File.separator + "jre" + File.separator + "lib" + File.separator + "ext" + File.separator + "jce-jdk13-117.jar");
            if (jce.exists()) {
                this.retrieve.setEnabled(false);
                this.send.setEnabled(false);
                this.createproxy.setEnabled(false);
                JOptionPane.showMessageDialog(this,
                        "You have an old version of the jce security classes in your java classpath.\n" +
                        "Please remove " + jce.getAbsolutePath() + "\n" +
                        "All java applications need to be closed before it can be removed.",
                        "Data Portal Proxy Error",
                        JOptionPane.ERROR_MESSAGE);
                warned = true;
            } else if (jce2.exists()) {
                this.retrieve.setEnabled(false);
                this.send.setEnabled(false);
                this.createproxy.setEnabled(false);
                JOptionPane.showMessageDialog(this,
                        "You have an old version of the jce security classes in your java classpath.\n" +
                        "Please remove " + jce2.getAbsolutePath() + "\n" +
                        "All java applications need to be closed before it can be removed.",
                        "Data Portal Proxy Error",
                        JOptionPane.ERROR_MESSAGE);
                warned = true;
            }
        }
        // Runs after the properties check above, so it overrides any enabling done there once the
        // jar has been detected.
        if (warned) {
            this.retrieve.setEnabled(false);
            this.send.setEnabled(false);
            this.createproxy.setEnabled(false);

        }
    }

    /**
     * These three handlers only repaint the frame.
     */
    private void formWindowGainedFocus(WindowEvent evt) {
        repaint();
    }

    private void formComponentShown(ComponentEvent evt) {
        repaint();
    }

    private void formFocusGained(FocusEvent evt) {
        repaint();
    }

    /**
     * Unlike the other dialogs, MyProxyGUI is built with false as its second argument. A new
     * instance replaces myproxygui each time.
     */
    private void configureActionPerformed(ActionEvent evt) {
        myproxygui = new MyProxyGUI(this, false);
        myproxygui.setResizable(true);
        myproxygui.setLocationRelativeTo(this);
        myproxygui.setVisible(true);


    }

    /**
     * Builds a fresh insert dialog per selection and centres it on the main window.
     */
    private void sendActionPerformed(ActionEvent evt) {
        myinsert = new MyProxyInsert(this, true);
        myinsert.setLocationRelativeTo(this);
        myinsert.show();
    }


    /**
     * Sets the enabled state of the Config submenus in three cases: cog.properties exists; only
     * the .globus directory exists; or neither exists. Setup is never disabled here, so it remains
     * the way to create the configuration.
     */
    private void menuselected(MenuEvent evt) {


        if (cog_properties.exists()) {
            this.cog.setEnabled(true);
            try {
                Properties prop = new Properties();
                try (FileInputStream in = new FileInputStream(cog_properties)) {
                    prop.load(in);
                }
                // If the proxy, userkey or usercert property is missing, new File(null) throws
                // NullPointerException. The catch below then disables MyProxy and leaves the rest
                // unchanged.
                String proxy = prop.getProperty("proxy");
                File userkey = new File(prop.getProperty("userkey"));
                File usercert = new File(prop.getProperty("usercert"));
                File proxyfile = new File(proxy);

                // With a proxy file present, Proxy Info, MyProxy and Credentials are all usable.
                if (proxyfile.exists()) {
                    this.proxyinfo.setEnabled(true);
                    this.myproxy.setEnabled(true);
                    this.credentials.setEnabled(true);
                } else {
                    this.proxyinfo.setEnabled(false);
                    this.myproxy.setEnabled(true);
                    this.proxyinfo.setEnabled(false);
                    // Without a proxy, Credentials is enabled only if both the key and the
                    // certificate files exist. Otherwise it keeps whatever state it already had.
                    if (userkey.exists() && usercert.exists()) {
                        this.credentials.setEnabled(true);
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
                this.myproxy.setEnabled(false);
            }
        } else if (cog_dir.exists()) {
            this.setup.setEnabled(true);
            this.cog.setEnabled(false);
            this.credentials.setEnabled(false);
            this.myproxy.setEnabled(false);
        } else if (!cog_dir.exists()) {
            this.credentials.setEnabled(false);
            this.cog.setEnabled(false);
            this.setup.setEnabled(true);
            this.myproxy.setEnabled(false);
        }


    }

    /**
     * NoClassDefFoundError is an Error, not an Exception, so it is caught by name here. A class
     * missing when the wizard is built is reported in a dialog rather than left uncaught.
     */
    private void setupActionPerformed(ActionEvent evt) {
        try {
            conf = new ConfigurationWizard(this, true);
            conf.setResizable(false);
            conf.setLocationRelativeTo(this);
            conf.setVisible(true);
        } catch (NoClassDefFoundError cnfe) {
            JOptionPane.showMessageDialog(this,
                    cnfe.getMessage() + "\n" + "Make sure you have downloaded the Bouncy Castle jar file.",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);

        }
    }

    /**
     * If the browser cannot be launched, the help address is shown in a warning dialog so the user
     * can open it by hand.
     */
    private void helppagesActionPerformed(ActionEvent evt) {
        String help = "http://myproxy-help.example:8080/myproxy/help";
        try {
            BrowserControl.displayURL(help);
        } catch (Exception e) {
            System.out.println(e);
            JOptionPane.showMessageDialog(this,
                    "Unable to launch your browser. Please goto\n" + help,
                    "Browser",
                    JOptionPane.WARNING_MESSAGE);
        }

    }

    /**
     * Static text only. setLookandFeel disables this item while the Liquid look and feel is
     * active.
     */
    private void aboutActionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(this,
                "This is a simple application that helps to\ncreate and send Globus Proxy Certificates\nto a MyProxy Server.\nThis was written for the Data Portal project at Example Labs.\nVerison 3.1",
                "Information",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Placeholder handler attached to the Help menu itself that shows a fixed notice.
     */
    private void helpmenuActionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(this,
                "Function not available yet",
                "Info",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Saves the look and feel before System.exit, because nothing runs after exit.
     */
    private void exitActionPerformed(ActionEvent evt) {
        saveLookandFeel();
        System.exit(0);
    }

    /**
     * Same as File > Exit, so closing the window also persists the look and feel.
     */
    private void exitForm(WindowEvent evt) {
        saveLookandFeel();
        System.exit(0);
    }

    /**
     * Formats a count of seconds as HH:MM:SS with each part padded to two digits. For 3725, hours
     * = 1 gives "01" and leaves 125; minutes = 2 gives "02" and leaves 5; the result is
     * "01:02:05". Hours are not capped, so 360000 gives "100:00:00".
     */
    private static String formatTimeSecGlobus(long time) {
        StringBuffer str = new StringBuffer();
        long tt = time / (60 * 60);
        if (tt == 0) {
            str.append("00");
        } else {
            if (tt < 10) {
                str.append("0");
            }
            str.append(tt);
            time -= tt * (60 * 60);
        }

        str.append(":");
        tt = time / 60;
        if (tt == 0) {
            str.append("00");
        } else {
            if (tt < 10) {
                str.append("0");
            }
            str.append(tt);
            time -= tt * 60;
        }

        str.append(":");
        if (time == 0) {
            str.append("00");
        } else {
            if (time < 10) {
                str.append("0");
            }
            str.append(time);
        }
        return str.toString();
    }


    /**
     * Writes lookandfeel_user under the key lookandfeel in myproxy.properties. An existing file is
     * loaded first so keys such as server_url and server_dn survive the rewrite. If the file does
     * not exist, a new one is written with only this key.
     */
    public void saveLookandFeel() {
        File myproxy = new File(System.getProperty("user.home") +
                File.separator + ".globus" + File.separator +
                "myproxy.properties");
        if (myproxy.exists()) {
            try {
                Properties prop = new Properties();
                try (FileInputStream in = new FileInputStream(myproxy)) {
                    prop.load(in);
                }
                prop.setProperty("lookandfeel", this.lookandfeel_user);
                try (FileOutputStream out = new FileOutputStream(myproxy)) {
                    prop.store(out, "Myproxy");
                }
            } catch (Exception e) {
                System.out.println("Unable to save look and feel of user\n " + e);
            }
        } else {
            // If the .globus directory does not exist, FileOutputStream throws. The message is
            // printed and nothing is saved.
            try {
                Properties prop = new Properties();
                prop.setProperty("lookandfeel", this.lookandfeel_user);
                try (FileOutputStream out = new FileOutputStream(myproxy)) {
                    prop.store(out, "Myproxy");
                }
            } catch (Exception e) {
                System.out.println("Unable to save look and feel of user\n " + e);
            }
        }

    }

    /**
     * Constructing the frame already applies the saved look and feel, so the window appears with
     * it from the start.
     */
    public static void main(String[] args) {
        new MyProxyMain().show();
    }

    /**
     * Widgets created in initComponents. Both the menu handlers and setLookandFeel read them.
     */
    private ButtonGroup buttonGroup1;
    private JMenuItem changepassword;
    private JMenu cog;
    private JMenu configuration;
    private JMenuItem configure;
    private JMenuItem createproxy;
    private JMenu credentials;
    private JMenuItem exit;
    private JMenu file;
    private JRadioButtonMenuItem gtk;
    private JMenuItem info;
    private JMenu helpmenu;
    private JMenuItem about;
    private JMenuItem helppages;
    private JPanel jPanel1;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JTextArea jTextArea5;
    private JRadioButtonMenuItem liquid;
    private JMenu lookandfeel;
    private JRadioButtonMenuItem mac;
    private JMenuBar menu;
    private JRadioButtonMenuItem metal;
    private JRadioButtonMenuItem motif;
    private JMenu myproxy;
    private JMenuItem proxyinfo;
    private JMenuItem retrieve;
    private JMenuItem send;
    private JMenuItem setup;
    private JRadioButtonMenuItem windows;

    /**
     * Applies a look and feel and syncs the radio items to it. A null argument means the system
     * look and feel. With init=true and an existing myproxy.properties, the stored lookandfeel
     * value replaces the argument, and the system default is used if the key is missing or the
     * file cannot be read.
     */
    public void setLookandFeel(String _userlaf, boolean init) {
        Properties prop;
        String default_userlaf = UIManager.getSystemLookAndFeelClassName();
        if (_userlaf == null) {
            _userlaf = default_userlaf;
        }
        File myproxy = new File(System.getProperty("user.home") +
                File.separator + ".globus" + File.separator +
                "myproxy.properties");
        if (myproxy.exists() && init) {
            try {
                prop = new Properties();
                try (FileInputStream in = new FileInputStream(myproxy)) {
                    prop.load(in);
                }
                // getProperty with a default means a file without the key behaves like an absent
                // file.
                _userlaf = prop.getProperty("lookandfeel", default_userlaf);

            } catch (Exception e) {
                System.out.println(e);
                _userlaf = default_userlaf;

            }
        }
        // If applying fails, the previous lookandfeel_user is kept. For example, a stored class
        // that cannot load at start-up leaves _userlaf as the initial Metal name, so Metal is
        // selected. The failed look and feel is not retried.
        try {
            UIManager.setLookAndFeel(_userlaf);
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    "This Look and Feel is not supported",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            System.out.println(e);
            _userlaf = this.lookandfeel_user;

        }
        // Matching ignores case. A name outside these six, such as another system look and feel,
        // changes no radio selection.
        if (_userlaf.equalsIgnoreCase("javax.swing.plaf.metal.MetalLookAndFeel")) {
            this.metal.setSelected(true);
        } else if (_userlaf.equalsIgnoreCase("com.sun.java.swing.plaf.motif.MotifLookAndFeel")) {
            this.motif.setSelected(true);

        } else if (_userlaf.equalsIgnoreCase("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
            this.windows.setSelected(true);
        } else if (_userlaf.equalsIgnoreCase("com.birosoft.liquid.LiquidLookAndFeel")) {
            this.liquid.setSelected(true);
            // About is disabled only under Liquid, and the check below re-enables it for any other
            // look and feel.
            this.about.setEnabled(false);
        } else if (_userlaf.equalsIgnoreCase("javax.swing.plaf.mac.MacLookAndFeel")) {
            this.mac.setSelected(true);
        } else if (_userlaf.equalsIgnoreCase("com.sun.java.swing.plaf.gtk.GTKLookAndFeel")) {
            this.gtk.setSelected(true);
        }

        if (!_userlaf.equalsIgnoreCase("com.birosoft.liquid.LiquidLookAndFeel")) {
            this.about.setEnabled(true);
        }
        // Recorded after the attempt, so it always holds the name that was applied or the
        // fallback, which is what saveLookandFeel later stores.
        this.lookandfeel_user = _userlaf;
    }

    /**
     * Returns true only if the class loads, can be created through its public no-argument
     * constructor, casts to LookAndFeel and reports support. Any Exception along the way,
     * including ClassNotFoundException or ClassCastException, returns false.
     */
    protected boolean isAvailableLookAndFeel(String laf) {
        try {
            Class lnfClass = Class.forName(laf);
            LookAndFeel newLAF = (LookAndFeel)(lnfClass.newInstance());
            return newLAF.isSupportedLookAndFeel();
        } catch (Exception e) {
            return false;
        }
    }
}
