package uk.ac.dl.myproxy;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Dialog that collects the MyProxy username and both passphrases, then sends a proxy to the
 * server configured in its MyProxyGUI.
 */
public class MyProxyInsert extends JDialog {
	private final MyProxyGUI gui;

	private JTextField username;

	private JPasswordField pass1;

	private JPasswordField gridpass;

	private JButton ok;

	/**
	 * Opened from the main window: the configuration is read from the saved
	 * myproxy.properties by a MyProxyGUI that is not shown.
	 */
	public MyProxyInsert(JFrame parent, boolean modal) {
		super(parent, modal);
		// This MyProxyGUI is never shown. Setting its myinsert lets it reopen this dialog after a
		// failed send.
		gui = new MyProxyGUI(parent, false);
		gui.myinsert = this;
		initComponents();
	}

	/** Opened from the MyProxy Configuration dialog, which keeps it in its field myinsert. */
	public MyProxyInsert(MyProxyGUI parent, boolean modal) {
		super(parent, modal);
		gui = parent;
		initComponents();
	}

	private void initComponents() {
		username = new JTextField();
		pass1 = new JPasswordField();
		gridpass = new JPasswordField();
		setTitle("MyProxy Upload Details");
		setResizable(false);
		ok = layoutFields(this, new String[] { "Username", "MyProxy PassPhrase", "Grid PassPhrase" },
				new JTextField[] { username, pass1, gridpass }, "Ok", new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						okActionPerformed(evt);
					}
				});
		// Enter in any field acts as pressing Ok, as in MyProxyGet.
		KeyAdapter enter = new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				// The key is matched by its display name from getKeyText, not by its code.
				if (KeyEvent.getKeyText(evt.getKeyCode()).equals("Enter"))
					ok.doClick();
			}
		};
		username.addKeyListener(enter);
		pass1.addKeyListener(enter);
		gridpass.addKeyListener(enter);
	}

	/**
	 * Lays out the dialogs of this package that only ask for values: a label and a field a row,
	 * then the button that acts on them and a Cancel button that closes the dialog without
	 * acting. Returns the acting button.
	 */
	static JButton layoutFields(final JDialog dialog, String[] labels, JTextField[] fields,
			String okText, ActionListener okAction) {
		dialog.getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints gridBagConstraints;
		// labels and fields pair by index, so labels must be at least as long as fields. Rows
		// start at 1, and the buttons take the row after the last field.
		for (int i = 0; i < fields.length; i++) {
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = i + 1;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(2, 7, 2, 4);
			dialog.getContentPane().add(new JLabel(labels[i]), gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 2;
			gridBagConstraints.gridy = i + 1;
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			// Adds 150 pixels to each field's width, so an empty field still leaves room to type a
			// path.
			gridBagConstraints.ipadx = 150;
			gridBagConstraints.weightx = 2.0;
			gridBagConstraints.insets = new Insets(2, 0, 2, 7);
			dialog.getContentPane().add(fields[i], gridBagConstraints);
		}

		JButton ok = new JButton(okText);
		// The mnemonic is the first letter of the text, for example O for Ok and F for Finish. An
		// empty okText throws here.
		ok.setMnemonic(okText.charAt(0));
		ok.addActionListener(okAction);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = fields.length + 1;
		gridBagConstraints.insets = new Insets(5, 0, 5, 0);
		dialog.getContentPane().add(ok, gridBagConstraints);

		JButton cancel = new JButton("Cancel");
		cancel.setMnemonic('c');
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dialog.dispose();
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = fields.length + 1;
		dialog.getContentPane().add(cancel, gridBagConstraints);

		// The close box disposes the dialog like Cancel, so callers need no close handling of
		// their own.
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				dialog.dispose();
			}
		});
		// pack runs after every component is added, so the dialog is sized to fit them all.
		dialog.pack();
		return ok;
	}

	/**
	 * Hands the three values to the MyProxyGUI and sends the proxy. After a failure the
	 * MyProxyGUI reopens this dialog so the user can correct the values and retry.
	 */
	private void okActionPerformed(ActionEvent evt) {
		String _username = username.getText();
		String _password = new String(pass1.getPassword());
		String _gridpassword = new String(gridpass.getPassword());
		// The username is not trimmed. Any blank value stops here, before the MyProxyGUI is
		// changed.
		if (_username.equals("") || _password.equals("") || _gridpassword.equals("")) {
			JOptionPane.showMessageDialog(this,
					"Please enter a value for the username, password and/or  Grid PassPhrase",
					"Need More Information", JOptionPane.WARNING_MESSAGE);
			return;
		}
		gui.username = _username;
		gui.password = _password;
		gui.gridpassphrase = _gridpassword;
		// The dialog is hidden rather than disposed, so the MyProxyGUI can show it again after a
		// failure with the values still filled in.
		setVisible(false);
		gui.putIntoMyProxy();
	}
}
