package uk.ac.dl.myproxy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.globus.common.CoGProperties;

/**
 * Sets up the CoG configuration, ~/.globus/cog.properties, that the rest of the program reads:
 * the user certificate, user key, proxy file and trusted CA certificates folder.
 */
public class ConfigurationWizard extends JDialog {
	private JTextField usercert;

	private JTextField userkey;

	private JTextField proxy;

	private JTextField cacert;

	public ConfigurationWizard(JFrame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	private void initComponents() {
		CoGProperties p = CoGProperties.getDefault();
		usercert = new JTextField(p.getUserCertFile());
		userkey = new JTextField(p.getUserKeyFile());
		proxy = new JTextField(p.getProxyFile());
		// The fields start from the current defaults, so reopening the wizard shows the values
		// last saved.
		cacert = new JTextField(p.getCaCertLocations());
		setTitle("Setup Cog");
		MyProxyInsert.layoutFields(this,
				new String[] { "User Certificate", "User Key", "Proxy File", "Trusted CA Certificates" },
				new JTextField[] { usercert, userkey, proxy, cacert }, "Finish", new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						finishActionPerformed(evt);
					}
				});
	}

	/**
	 * Writes the four values into ~/.globus/cog.properties, creating ~/.globus when it is
	 * missing. They are set on the default CoGProperties, so the rest of this run sees them too.
	 */
	private void finishActionPerformed(ActionEvent evt) {
		String _usercert = usercert.getText().trim();
		String _userkey = userkey.getText().trim();
		String _proxy = proxy.getText().trim();
		String _cacert = cacert.getText().trim();
		// All four values are required. While one is blank nothing is set or written, so ~/.globus
		// is not created.
		if (_usercert.equals("") || _userkey.equals("") || _proxy.equals("") || _cacert.equals("")) {
			JOptionPane.showMessageDialog(this,
					"Please enter a value for the user certificate, user key, proxy file and trusted CA certificates",
					"Need More Information", JOptionPane.WARNING_MESSAGE);
			return;
		}
		File cog_dir = new File(System.getProperty("user.home") + File.separator + ".globus");
		// The defaults change before the save, so they stay changed for this run even when the
		// save fails.
		CoGProperties p = CoGProperties.getDefault();
		p.setUserCertFile(_usercert);
		p.setUserKeyFile(_userkey);
		p.setProxyFile(_proxy);
		p.setCaCertLocations(_cacert);
		try {
			// The result of mkdirs is not checked, and an existing ~/.globus is left as it is.
			cog_dir.mkdirs();
			p.save(cog_dir.getPath() + File.separator + "cog.properties");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Unable to save the CoG configuration.\n" + e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// After a warning or a failed save the dialog stays open, so the user can correct the
		// values.
		dispose();
	}
}
