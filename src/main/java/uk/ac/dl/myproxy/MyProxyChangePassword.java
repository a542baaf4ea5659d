/*
 * Dialog that re-encrypts the user key file named by the default CoGProperties, replacing its
 * current Grid PassPhrase with a new one typed twice. MyProxyInsert.layoutFields builds the rows,
 * and its Ok button calls okActionPerformed. Every failed check or exception shows a message and
 * returns with the dialog still open; only a successful rewrite disposes it.
 */
package uk.ac.dl.myproxy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;

import javax.crypto.BadPaddingException;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.globus.common.CoGProperties;
import org.globus.gsi.OpenSSLKey;
import org.globus.gsi.bc.BouncyCastleOpenSSLKey;

/**
 * Changes the Grid PassPhrase of the user key named in the CoG configuration.
 */
public class MyProxyChangePassword extends JDialog {
	/**
	 * Cleared after a BadPaddingException so the user retypes only the current passphrase.
	 */
	private JPasswordField oldpass;

	private JPasswordField newpass;

	/**
	 * Compared exactly with newpass, so leading or trailing spaces count as a mismatch.
	 */
	private JPasswordField newpass2;

	public MyProxyChangePassword(JFrame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	private void initComponents() {
		oldpass = new JPasswordField();
		newpass = new JPasswordField();
		newpass2 = new JPasswordField();
		setTitle("Change Grid PassPhrase");
		MyProxyInsert.layoutFields(this,
				new String[] { "Current Grid PassPhrase", "New Grid PassPhrase", "Confirm New Grid PassPhrase" },
				new JTextField[] { oldpass, newpass, newpass2 }, "Ok", new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						okActionPerformed(evt);
					}
				});
	}

	/**
	 * Decrypts the user key with the current passphrase and writes it back encrypted with the
	 * new one. The file is rewritten in place, so it keeps its owner-only mode.
	 */
	private void okActionPerformed(ActionEvent evt) {
		String _old = new String(oldpass.getPassword());
		String _new = new String(newpass.getPassword());
		// The confirmation is not tested for empty here: an empty confirmation fails the match
		// test below, because the new passphrase is already known to be non-empty.
		if (_old.equals("") || _new.equals("")) {
			JOptionPane.showMessageDialog(this,
					"Please enter the current and the new Grid PassPhrase",
					"Need More Information", JOptionPane.WARNING_MESSAGE);
			return;
		}
		if (!_new.equals(new String(newpass2.getPassword()))) {
			JOptionPane.showMessageDialog(this,
					"The new Grid PassPhrases do not match",
					"Need More Information", JOptionPane.WARNING_MESSAGE);
			return;
		}
		String keyfile = CoGProperties.getDefault().getUserKeyFile();
		try {
			OpenSSLKey key = new BouncyCastleOpenSSLKey(keyfile);
			// A wrong current passphrase fails here with BadPaddingException, before the file is
			// opened for writing, so the key on disk is left as it was.
			key.decrypt(_old);
			key.encrypt(_new);
			// Writing to the existing path truncates and reuses the same file rather than creating
			// a new one.
			FileOutputStream out = new FileOutputStream(keyfile);
			key.writeTo(out);
			out.close();
		} catch (BadPaddingException e) {
			JOptionPane.showMessageDialog(this,
					"Failed to change Grid PassPhrase: " + e.getMessage()
							+ "\nIs your Grid PassPhrase correct?",
					"Grid PassPhrase Error", JOptionPane.ERROR_MESSAGE);
			oldpass.setText("");
			return;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Failed to change Grid PassPhrase: " + e.getMessage(),
					"Grid PassPhrase Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		JOptionPane.showMessageDialog(this,
				"Grid PassPhrase was successfully changed.", "Grid PassPhrase",
				JOptionPane.INFORMATION_MESSAGE);
		dispose();
	}
}
