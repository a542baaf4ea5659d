/*
 * Collects a MyProxy username, a MyProxy passphrase, a lifetime in hours and the passphrase of the
 * local grid key, then fetches a proxy credential from a MyProxy server and offers to save it to a
 * file. Pressing Ok validates the form and calls myProxyGet on the event thread. That method
 * starts a Task thread and shows a progress dialog that a Swing timer animates and closes once the
 * task reports done. Task reads the server settings from myproxy.properties, signs a short-lived
 * credential with the user's own certificate and key, and uses it to call the server. The form's
 * text is copied into the underscore fields before the thread starts, and the thread's result and
 * error are read only after it sets done.
 */
package uk.ac.dl.myproxy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

import org.globus.common.CoGProperties;
import org.globus.gsi.CertUtil;
import org.globus.gsi.CredentialException;
import org.globus.gsi.GSIConstants;
import org.globus.gsi.GlobusCredential;
import org.globus.gsi.OpenSSLKey;
import org.globus.gsi.X509Credential;
import org.globus.gsi.bc.BouncyCastleCertProcessingFactory;
import org.globus.gsi.bc.BouncyCastleOpenSSLKey;
import org.globus.gsi.gssapi.GlobusGSSCredentialImpl;
import org.globus.myproxy.MyProxy;
import org.globus.util.Util;
import org.gridforum.jgss.ExtendedGSSCredential;
import org.ietf.jgss.GSSCredential;

/**
 * Input form whose working state is the four underscore strings, copied from the fields on Ok, and
 * the proxy credential that the task fills in.
 */
public class MyProxyGet extends JDialog {
	/**
	 * Snapshots of the form taken in okActionPerformed; Task reads them on its own thread, so they
	 * must be set before task.start().
	 */
	private String _username = "";
	private String _password = "";
	private String _lifetime = "";
	private String _gridpassword = "";
	/**
	 * Assigned by Task when the server call returns and null until then; myProxyGet reads it only
	 * once the task is done with no error recorded.
	 */
	private GSSCredential proxy = null;

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton cancel;

	private JPasswordField gridpass;

	private JLabel jLabel1;

	private JLabel jLabel10;

	private JLabel jLabel11;

	private JLabel jLabel12;

	private JLabel jLabel2;

	private JLabel jLabel3;

	private JLabel jLabel4;

	private JLabel jLabel5;

	private JLabel jLabel6;

	private JLabel jLabel7;

	private JLabel jLabel8;

	private JLabel jLabel9;

	private JTextField lifetime;

	private JButton ok;

	private JPasswordField pass1;

	private JTextField username;

	// End of variables declaration//GEN-END:variables

	/** Creates new form MyProxyGet */
	public MyProxyGet(JFrame parent, boolean modal) {
		super(parent, modal);

		initComponents();

	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		username = new JTextField();
		cancel = new JButton();
		ok = new JButton();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		pass1 = new JPasswordField();
		jLabel6 = new JLabel();
		jLabel7 = new JLabel();
		jLabel8 = new JLabel();
		jLabel9 = new JLabel();
		jLabel10 = new JLabel();
		jLabel11 = new JLabel();
		jLabel12 = new JLabel();
		gridpass = new JPasswordField();
		lifetime = new JTextField();
		// The form is a grid: column 1 holds the captions, column 2 the input fields in rows 1 to
		// 5, and the Ok and Cancel buttons sit in row 7.
		getContentPane()
				.setLayout(new GridBagLayout());

		setTitle("MyProxy Retrieval Details");
		setResizable(false);
		// Closing the window by its frame goes through closeDialog, which clears the stored values
		// before disposing.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		jLabel1.setText("Username");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		getContentPane().add(jLabel1, gridBagConstraints);

		jLabel2.setText("MyProxy PassPhrase");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		getContentPane().add(jLabel2, gridBagConstraints);

		jLabel3.setText("Proxy Lifetime");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.insets = new Insets(0, 4, 0, 4);
		getContentPane().add(jLabel3, gridBagConstraints);

		// Focus order runs username, MyProxy passphrase, lifetime, grid passphrase, Ok, Cancel,
		// then back to Ok.
		username.setNextFocusableComponent(pass1);
		// Each field's key listener turns Enter into a click on Ok, so the form can be submitted
		// from any field.
		username.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				usernameKeyPressed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 10;
		gridBagConstraints.weightx = 2.0;
		getContentPane().add(username,
				gridBagConstraints);

		cancel.setMnemonic('c');
		cancel.setText("Cancel");
		cancel.setToolTipText("");
		cancel.setNextFocusableComponent(ok);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelActionPerformed(evt);
			}
		});
		cancel.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				cancelKeyPressed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 7;
		getContentPane().add(cancel, gridBagConstraints);

		ok.setMnemonic('o');
		ok.setText("Ok");
		ok.setToolTipText("");
		ok
				.setBorder(new BevelBorder(BevelBorder.RAISED, Color.gray, Color.white, Color.black, Color.darkGray));
		// Minimum, maximum and preferred size are all pinned to 67 by 25 so the layout cannot
		// stretch or shrink the button.
		ok.setMaximumSize(new Dimension(67, 25));
		ok.setMinimumSize(new Dimension(67, 25));
		ok.setNextFocusableComponent(cancel);
		ok.setPreferredSize(new Dimension(67, 25));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				okActionPerformed(evt);
			}
		});
		ok.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				okKeyPressed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		// Anchored east in column 1 with a left inset of 54, Ok sits at the right edge of the
		// caption column, next to Cancel in column 2.
		gridBagConstraints.insets = new Insets(0, 54, 0, 0);
		getContentPane().add(ok, gridBagConstraints);

		// jLabel4 to jLabel11 never get text; they only fill grid cells, and their insets add
		// spacing in rows 4 and 6 and in columns 0 and 3.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		getContentPane().add(jLabel4, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.insets = new Insets(2, 0, 2, 0);
		getContentPane().add(jLabel5, gridBagConstraints);

		pass1.setNextFocusableComponent(lifetime);
		pass1.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				pass1KeyPressed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 10;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(1, 0, 0, 0);
		getContentPane().add(pass1,
				gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(0, 17, 0, 17);
		getContentPane().add(jLabel6, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new Insets(0, 7, 0, 7);
		getContentPane().add(jLabel7, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.insets = new Insets(0, 7, 0, 7);
		getContentPane().add(jLabel8, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(0, 7, 0, 7);
		getContentPane().add(jLabel9, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		getContentPane().add(jLabel10, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		getContentPane().add(jLabel11, gridBagConstraints);

		jLabel12.setText("Grid PassPhrase");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		getContentPane().add(jLabel12, gridBagConstraints);

		gridpass.setNextFocusableComponent(ok);
		gridpass.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				gridpassKeyPressed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 10;
		getContentPane().add(gridpass,
				gridBagConstraints);

		lifetime.setNextFocusableComponent(gridpass);
		lifetime.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				lifetimeActionPerformed(evt);
			}
		});
		lifetime.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				lifetimeKeyPressed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 10;
		getContentPane().add(lifetime,
				gridBagConstraints);

		// Centres a fixed 320 by 170 window; on a 1920 by 1080 screen the origin is (800, 455).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setBounds((screenSize.width - 320) / 2, (screenSize.height - 170) / 2,
				320, 170);
	}//GEN-END:initComponents

	private void lifetimeKeyPressed(KeyEvent evt) {//GEN-FIRST:event_lifetimeKeyPressed
		// Compares the key's display text to pick out Enter; every other key is ignored.
		if (KeyEvent.getKeyText(evt.getKeyCode()).equals("Enter"))
			ok.doClick();
	}//GEN-LAST:event_lifetimeKeyPressed

	private void gridpassKeyPressed(KeyEvent evt) {//GEN-FIRST:event_gridpassKeyPressed
		if (KeyEvent.getKeyText(evt.getKeyCode()).equals("Enter"))
			ok.doClick();
	}//GEN-LAST:event_gridpassKeyPressed

	/**
	 * Does nothing; Enter in the lifetime field reaches Ok through lifetimeKeyPressed.
	 */
	private void lifetimeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_lifetimeActionPerformed
	}//GEN-LAST:event_lifetimeActionPerformed

	/**
	 * Enter on the focused Cancel button fires Cancel, just as Enter on Ok fires Ok.
	 */
	private void cancelKeyPressed(KeyEvent evt) {//GEN-FIRST:event_cancelKeyPressed
		if (KeyEvent.getKeyText(evt.getKeyCode()).equals("Enter"))
			cancel.doClick();
	}//GEN-LAST:event_cancelKeyPressed

	private void okKeyPressed(KeyEvent evt) {//GEN-FIRST:event_okKeyPressed
		if (KeyEvent.getKeyText(evt.getKeyCode()).equals("Enter"))
			ok.doClick();

	}//GEN-LAST:event_okKeyPressed

	private void pass1KeyPressed(KeyEvent evt) {//GEN-FIRST:event_pass1KeyPressed
		if (KeyEvent.getKeyText(evt.getKeyCode()).equals("Enter"))
			ok.doClick();

	}//GEN-LAST:event_pass1KeyPressed

	private void usernameKeyPressed(KeyEvent evt) {//GEN-FIRST:event_usernameKeyPressed
		if (KeyEvent.getKeyText(evt.getKeyCode()).equals("Enter"))
			ok.doClick();

	}//GEN-LAST:event_usernameKeyPressed

	/**
	 * Copies the four fields and either rejects the form with a warning, leaving it open, or
	 * starts the retrieval.
	 */
	private void okActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okActionPerformed
		_username = username.getText();
		_password = pass1.getText();
		_lifetime = lifetime.getText();
		_gridpassword = gridpass.getText();
		try {
			// This only parses the value: negative and zero entries pass, while text with spaces
			// such as " 12" fails. An empty lifetime also fails here, so it gets the integer
			// message rather than the empty-field one.
			Integer.valueOf(_lifetime);
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this,
					"Please enter a integer for the Proxy Lifetime",
					"Need More Information", JOptionPane.WARNING_MESSAGE);

			return;
		}
		// The three text values must be non-empty; the lifetime was already covered by the parse
		// above.
		if (_username.equals("") || _password.equals("")
				|| _gridpassword.equals("")) {

			JOptionPane
					.showMessageDialog(
							this,
							"Please enter a value for the username, password and/or  Grid PassPhrase",
							"Need More Information", JOptionPane.WARNING_MESSAGE);

			return;
		}

		myProxyGet();
	}//GEN-LAST:event_okActionPerformed

	private void cancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelActionPerformed
		// Clears three of the stored values; _gridpassword and proxy keep whatever they held.
		_username = "";
		_password = "";
		_lifetime = "";
		dispose();
	}//GEN-LAST:event_cancelActionPerformed

	/** Closes the dialog */
	private void closeDialog(WindowEvent evt) {//GEN-FIRST:event_closeDialog

		_username = "";
		_password = "";
		_lifetime = "";
		dispose();
	}//GEN-LAST:event_closeDialog

	/**
	 * Runs on the event thread. It starts the task and shows a modal progress dialog until the
	 * task finishes or the user cancels, then either offers to save the proxy or explains the
	 * failure.
	 */
	private void myProxyGet() {

		final JLabel msgLabel = new JLabel("Retrieving proxy...");
		// The bar runs from 0 to 10 and the timer steps it every 250 ms modulo 10, so it cycles
		// through 0 to 9 every 2.5 seconds; for example, 9 becomes 0.
		final JProgressBar progressBar = new JProgressBar(0, 10);
		progressBar.setValue(0);
		Object[] comp = { msgLabel, progressBar };
		Object[] options = { "Cancel" };
		final JOptionPane pane = new JOptionPane(comp, JOptionPane.PLAIN_MESSAGE,
				JOptionPane.YES_NO_CANCEL_OPTION, null, options, options[0]);
		// The single Cancel option closes this dialog with options[0] as its value; closing it by
		// the window frame leaves the value null.
		final JDialog dialog = pane
				.createDialog(this, "Contacting MyProxy Server..");

		final Task task = new Task();

		Timer timer = new Timer(250, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!task.isDone()) {
					progressBar.setValue((progressBar.getValue() + 1) % 10);
				} else {
					// Disposing without a choice leaves the pane's value at UNINITIALIZED_VALUE,
					// which is how the code below tells a finished task from a cancel.
					dialog.dispose();
				}
			}
		});

		timer.start();
		task.start();
		try {
			// The sleep blocks the event thread, so timer ticks wait. It gives an early failure,
			// such as a missing properties file, time to be recorded so the progress dialog is
			// skipped.
			Thread.sleep(500);
		} catch (Exception e) {
		}

		Object selectedValue = null;
		// If the task has already failed, the dialog is never shown and the value is set by hand
		// to route straight to the error handling.
		if (task.getException() == null) {
			// show blocks until the timer disposes the dialog or the user picks Cancel or closes
			// it.
			dialog.show();
			selectedValue = pane.getValue();
		} else {
			selectedValue = JOptionPane.UNINITIALIZED_VALUE;
		}
		timer.stop();

		if (selectedValue == null || selectedValue == options[0]) {
			// Only raises the task's cancel flag; none of the result handling below runs.
			task.cancel();
		} else if (selectedValue == JOptionPane.UNINITIALIZED_VALUE) {
			Throwable e = task.getException();

			if (e == null) {
				// For a GlobusGSSCredentialImpl the prompt lists subject, issuer, identity, time
				// left, type and strength; otherwise it only asks whether to save.
				int savedproxy = 0;
				if (proxy instanceof GlobusGSSCredentialImpl) {
					X509Credential cred = ((GlobusGSSCredentialImpl) proxy)
							.getX509Credential();
					String strength;
					try {
						strength = String.valueOf(cred.getStrength());
					} catch (CredentialException ce) {
						strength = ce.getMessage();
					}

					savedproxy = JOptionPane.showConfirmDialog(this,
							"Proxy was successfully downloaded."
									+ "\nSubject:  " + cred.getSubject()
									+ "\nIssuer:  " + cred.getIssuer()
									+ "\nIdentity:  "
									+ cred.getIdentityCertificate()
											.getSubjectDN().toString()
									+ "\nTime Left:  "
									+ Util.formatTimeSec(cred.getTimeLeft())
									+ "\nType:  "
									+ CertUtil.getProxyTypeAsString(cred
											.getProxyType().getCode()) + "\nStrength:  "
									+ strength
									+ " bits.\nDo you wish to save the proxy?",
							"Save Proxy", JOptionPane.YES_NO_OPTION);

				} else {
					savedproxy = JOptionPane.showConfirmDialog(this,
							"Proxy was successfully downloaded."
									+ "\nDo you wish to save the proxy?",
							"Save Proxy", JOptionPane.YES_NO_OPTION);
				}
				// Any answer but Yes, including closing the prompt, drops the proxy and closes the
				// form.
				if (savedproxy != JOptionPane.YES_OPTION) {

					dispose();
					return;
				}

				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// The chooser opens in the JVM's temporary directory.
				fc.setCurrentDirectory(new File(System
						.getProperty("java.io.tmpdir")));

				int save = fc.showSaveDialog(this);
				// Only CANCEL_OPTION is tested here; an ERROR_OPTION falls through, and a null
				// selection is then caught by the check below.
				if (save == JFileChooser.CANCEL_OPTION) {

					dispose();
					return;
				}

				File saveFile = fc.getSelectedFile();
				if (saveFile == null || saveFile.equals("")) {

					JOptionPane
							.showMessageDialog(this, "Invalid File Name.",
									"Invalid File Name",
									JOptionPane.ERROR_MESSAGE);
					// This return leaves the form open instead of disposing it.
					return;
				}

				try {
					ExtendedGSSCredential c = (ExtendedGSSCredential) proxy;
					// Exports the credential as opaque bytes, which are written to the file
					// unchanged.
					byte[] data = c.export(ExtendedGSSCredential.IMPEXP_OPAQUE);
					// The file is made anew, read and write for the owner only where the system
					// allows it, before the proxy is written into it.
					saveFile.delete();
					try {
						Files.createFile(saveFile.toPath(), PosixFilePermissions
								.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
					} catch (UnsupportedOperationException notPosix) {
					}
					FileOutputStream out = new FileOutputStream(saveFile);
					out.write(data);
					out.close();
					// change the file permissions - only works on unix
					if (!(System.getProperty("os.name").startsWith("Windows"))) {
						// The value 600 requests owner read and write only. If the call fails, the
						// proxy stays on disk and the user is told to check the permissions.
						if (!Util.setFilePermissions(saveFile.toString(), 600)) {
							System.err
									.println("Warning: Please check file permissions for your proxy file.");
							JOptionPane
									.showMessageDialog(
											this,
											"Proxy was saved.  Warning: Please check file permissions for your proxy file.\nIt should be read and write only by you.",
											"Proxy saved", JOptionPane.INFORMATION_MESSAGE);
							dispose();
							return;
						}
						JOptionPane.showMessageDialog(this,
								"Proxy was successfully saved.", "Proxy saved",
								JOptionPane.INFORMATION_MESSAGE);
						dispose();
						return;

					}
					// On Windows the permission call is skipped and success is reported directly.
					JOptionPane.showMessageDialog(this,
							"Proxy was successfully saved.", "Proxy saved",
							JOptionPane.INFORMATION_MESSAGE);
					dispose();
					return;
				} catch (Exception eq) {
					// A failed export or write shows the message and leaves the form open.
					JOptionPane.showMessageDialog(this,
							"Unable to save proxy.\n" + eq.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
				}



			} else if (e instanceof java.lang.NoClassDefFoundError) {
				// Reached when a class the task needs is missing at run time; Task.run catches
				// that case separately.
				JOptionPane.showMessageDialog(this, e.getMessage()
						+ "\nMake sure you have downloaded the Bouncy Castle jar file.",
						"Error", JOptionPane.ERROR_MESSAGE);

			} else if (String.valueOf(e.getMessage()).startsWith(
					"org.bouncycastle.asn1.x509.X509Extension.getValue()")
					|| e instanceof java.lang.NoSuchMethodError) {

				// ask the user to remove an old jce jar file

				String java_home = System.getProperty("java.home");

				// Looks for one named JCE jar in the ext directory under java.home, then under
				// java.home/jre. The first one found is named in the message; if neither exists, a
				// general unsupported-system message is shown.
				File jce = new File(java_home + File.separator + "lib"
						+ File.separator + "ext" + File.separator
						+ "jce-jdk13-117.jar");
				File jce2 = new File(java_home + File.separator + "jre" + File.separator
						+ "lib" + File.separator + "ext"
						+ File.separator + "jce-jdk13-117.jar");

				if (jce.exists()) {
					JOptionPane
							.showMessageDialog(
									this,
									"You have an old version of the jce security classes in your java classpath.\nPlease remove "
											+ jce.getAbsolutePath()
											+ "\nAll java applications need to be closed before it can be removed.",
									"Data Portal Proxy Error",
									JOptionPane.ERROR_MESSAGE);

				} else if ((jce2.exists())) {
					JOptionPane
							.showMessageDialog(
									this,
									"You have an old version of the jce security classes in you class path.\nPlease remove "
											+ jce2.getAbsolutePath()
											+ "\nAll java applications need to be closed before it can be removed",
									"Data Portal Proxy Error",
									JOptionPane.ERROR_MESSAGE);

				} else {

					JOptionPane
							.showMessageDialog(
									this,
									"The Java Cog Kit used with the Data Portal Proxy does not fully support this Operating System.\nSending your credentials into the MyProxy Server does not work.\nPlease try the Data Portal Proxy with another OS.",
									"Data Portal Proxy Error",
									JOptionPane.ERROR_MESSAGE);

				}

			} else if (e instanceof BadPaddingException) {
				// myProxyGet reads a BadPaddingException as a wrong grid passphrase, so only that
				// field is cleared before the form is shown again.
				JOptionPane
						.showMessageDialog(
								this,
								"Failed to retrieve proxy: "
										+ e.getMessage()
										+ "\nIs your Grid PassPhrase correct?",
								"Proxy get Error", JOptionPane.ERROR_MESSAGE);

				gridpass.setText("");

				setVisible(true);

			} else if (String.valueOf(e.getCause()).endsWith("invalid credential passphrase")) {

				// Matched on the text of the exception's cause; String.valueOf turns a null cause
				// into "null", so a missing cause simply fails the test.
				JOptionPane.showMessageDialog(this,
						"MyProxy PassPhrase is incorrect", "Proxy get Error",
						JOptionPane.ERROR_MESSAGE);

				pass1.setText("");

				setVisible(true);
			} else {

				// Any other error, including a missing or malformed properties entry, shows the
				// raw message and keeps the other fields filled for another try.
				JOptionPane.showMessageDialog(this,
						"Failed to retrieve proxy: " + e.getMessage(),
						"Proxy get Error", JOptionPane.ERROR_MESSAGE);

				setVisible(true);
			}


		}


	}

	/**
	 * Runs the retrieval off the event thread. done and exception are written here and polled by
	 * the Swing timer and by myProxyGet, so both are volatile and exception is set before done.
	 */
	class Task extends Thread {


		private volatile boolean done = false;

		private volatile Throwable exception = null;

		/**
		 * Set by cancel and reported by isCancelled.
		 */
		private boolean cancel = false;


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

		/** creates thread class to do delegation */
		public void run() {
			try {

				// Settings come from a fixed path under user.home; without that file the task
				// fails at once with a message the form shows.
				File myproxy = new File(System.getProperty("user.home")
						+ File.separator + ".globus" + File.separator
						+ "myproxy.properties");

				if (!myproxy.exists()) {
					throw new Exception(
							"Please configure the MyProxy properties first");
				}

				Properties prop = new Properties();

				// try-with-resources closes the stream even if load fails.
				try (FileInputStream in = new FileInputStream(myproxy)) {
					prop.load(in);
				}

				// proxy_strength, server_port and server_url must be present; a missing number
				// makes parseInt throw NumberFormatException, which is reported through the
				// generic error branch.
				int strength = Integer.parseInt(prop.getProperty("proxy_strength"));

				int port = Integer.parseInt(prop.getProperty("server_port"));

				String name = prop.getProperty("server_url");

				MyProxy server = new MyProxy(name, port);

				// The user certificate and key paths come from the default CoG settings, not from
				// the properties file.
				CoGProperties properties = CoGProperties.getDefault();

				String usercert = properties.getUserCertFile();

				String userkey = properties.getUserKeyFile();

				X509Certificate cert = CertUtil.loadCertificate(usercert);

				// Load user's private key

				OpenSSLKey key = new BouncyCastleOpenSSLKey(userkey);

				// The grid passphrase unlocks the key file; a failure that surfaces as
				// BadPaddingException is what myProxyGet treats as a wrong passphrase.
				key.decrypt(_gridpassword);

				PrivateKey issuerKey = key.getPrivateKey();

				BouncyCastleCertProcessingFactory certFactory = BouncyCastleCertProcessingFactory
						.getDefault();

				// Create a credentials based on users certificate,

				// private key, hours and strength for a delegated

				// credential

				GlobusCredential delegateCred = certFactory.createCredential(
						new X509Certificate[] { cert }, issuerKey,
						strength, 2 * 3600, GSIConstants.DELEGATION_FULL);

				// The signed credential lasts 2 * 3600 = 7200 seconds and serves only to
				// authenticate the get request. Its key and chain are wrapped as a GSS credential
				// usable both to initiate and to accept.
				GSSCredential cred = new GlobusGSSCredentialImpl(new X509Credential(delegateCred.getPrivateKey(), delegateCred.getCertificateChain()),
						GSSCredential.INITIATE_AND_ACCEPT);

				// Traces the new credential's name and remaining lifetime to standard output.
				System.out.println("Created Proxy Credential");

				System.out.println("Credential info:");

				System.out.println("Subject : " + cred.getName());

				System.out
						.println("LifeTime : " + cred.getRemainingLifetime());

				// The lifetime field is in hours and the server call takes seconds, so an entry of
				// 12 becomes 12 * 3600 = 43200. The result goes into the dialog's proxy field.
				proxy = server.get(cred, _username, _password, Integer.parseInt(_lifetime) * 3600);

				// done is set only after proxy is assigned, so a reader that sees done with no
				// exception can use proxy.
				done = true;

			} catch (java.lang.NoClassDefFoundError b) {
				// A missing class gets its full stack trace printed, while other errors below
				// print only their toString.
				b.printStackTrace();
				exception = b;
				done = true;
			} catch (Throwable e) {
				System.out.println(e);
				exception = e;
				done = true;
			}

		}
	}

}
