package com.torranor.applet.ui;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal dialog that asks for the certificate file and its password, or only the token PIN. Its
 * texts come from the messages and its layout, size and colors from the dialog layout entries, as
 * in MessageDialog. Any failure while building it is rethrown as DocumentSignException.
 */
public class CertificateDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField certificateFile = new JTextField();
	private final JPasswordField certificatePassword = new JPasswordField();
	private final boolean showCertificateFile;
	private boolean accepted = false;

	/**
	 * Constructor */
	public CertificateDialog(boolean showCertificateFile, boolean showPassword) throws DocumentSignException {
		this.showCertificateFile = showCertificateFile;
		try {
			Configuration configuration = Configuration.getInstance();
			String layoutClassName = configuration.getDialogLayoutElement("LAYOUT_CLASS_NAME");
			if (!layoutClassName.isEmpty()) {
				getContentPane().setLayout((LayoutManager) Class.forName(layoutClassName).newInstance());
			} else {
				getContentPane().setLayout(null);
			}
			String[] dimension = configuration.getDialogLayoutElement("CERTIFICATE_DIALOG_DIMENSION").split(",");
			setSize(Integer.parseInt(dimension[0].trim()), Integer.parseInt(dimension[1].trim()));
			getContentPane().setBackground(color(configuration.getDialogLayoutElement("DIALOG_RGB_BACKGROUND")));
			setTitle(configuration.getMessage(showCertificateFile ? "CERTIFICATE_TITLE" : "TOKEN_TITLE"));
			setResizable(Boolean.parseBoolean(configuration.getDialogLayoutElement("RESIZABLE")));
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);

			/* Certificate file row */
			if (showCertificateFile) {
				JButton browseButton = new JButton(configuration.getMessage("BROWSE"));
				browseButton.setBackground(color(configuration.getDialogLayoutElement("BUTTON_RGBCOLOR")));
				browseButton.addActionListener(e -> {
					JFileChooser fileChooser = new JFileChooser();
					if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
						certificateFile.setText(fileChooser.getSelectedFile().getAbsolutePath());
					}
				});
				add(new JLabel(configuration.getMessage("CERTIFICATE_FILE")), "CERTIFICATE_FILE_LABEL_DIMENSION");
				add(certificateFile, "CERTIFICATE_FILE_TEXT_DIMENSION");
				add(browseButton, "CERTIFICATE_BROWSE_BUTTON_DIMENSION");
			}
			/* Password or PIN row */
			if (showPassword) {
				add(new JLabel(configuration.getMessage(showCertificateFile ? "CERTIFICATE_PASSWORD" : "TOKEN_PIN")),
						"CERTIFICATE_PASSWORD_LABEL_DIMENSION");
				add(certificatePassword, "CERTIFICATE_PASSWORD_TEXT_DIMENSION");
			}

			/* OK and Cancel */
			JButton okButton = new JButton(configuration.getMessage("OK"));
			okButton.setBackground(color(configuration.getDialogLayoutElement("BUTTON_RGBCOLOR")));
			okButton.addActionListener(e -> close(true));
			add(okButton, "CERTIFICATE_OK_BUTTON_DIMENSION");
			JButton cancelButton = new JButton(configuration.getMessage("CANCEL"));
			cancelButton.setBackground(color(configuration.getDialogLayoutElement("BUTTON_RGBCOLOR")));
			cancelButton.addActionListener(e -> close(false));
			add(cancelButton, "CERTIFICATE_CANCEL_BUTTON_DIMENSION");
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					close(false);
				}
			});
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			/* Se define el botón por defecto al ser presionado el enter */
			getRootPane().setDefaultButton(okButton);
		} catch (Exception ex) {
			throw new DocumentSignException(ex.getMessage(), ex);
		}
	}

	/**
	 * Shows the dialog and blocks until OK (true), Cancel or close (false).
	 */
	public boolean run() {
		accepted = false;
		setModal(true);
		setVisible(true);
		return accepted;
	}

	/**
	 * Empty when the file row is hidden, which selects the token.
	 */
	public String getCertificateFileName() {
		return showCertificateFile ? certificateFile.getText() : "";
	}

	public String getCertificatePassword() {
		return new String(certificatePassword.getPassword());
	}

	private void close(boolean ok) {
		accepted = ok;
		setVisible(false);
	}

	/**
	 * Adds the component with the "x,y,width,height" bounds of the layout entry.
	 */
	private void add(Component component, String boundsKey) throws DocumentSignException {
		String[] bounds = Configuration.getInstance().getDialogLayoutElement(boundsKey).split(",");
		component.setBounds(new Rectangle(Integer.parseInt(bounds[0].trim()), Integer.parseInt(bounds[1].trim()),
				Integer.parseInt(bounds[2].trim()), Integer.parseInt(bounds[3].trim())));
		getContentPane().add(component, null);
	}

	/**
	 * "r,g,b", or the system control color when absent or not three parts.
	 */
	private static Color color(String rgb) {
		String[] parts = rgb == null ? new String[0] : rgb.split(",");
		if (parts.length != 3) {
			return SystemColor.control;
		}
		return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
	}
}
