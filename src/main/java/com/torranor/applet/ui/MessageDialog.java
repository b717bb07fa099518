package com.torranor.applet.ui;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * Modal message dialog whose layout class, size, colors and component bounds all come from the
 * dialog layout entries in Configuration. Any failure while building it, such as a bad number or a
 * layout class that cannot be loaded, is rethrown as DocumentSignException.
 */
public class MessageDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor */
	public MessageDialog(String message, int code) throws DocumentSignException {
		try {
			/* Se crea el contenido grafico */
			/* --------------------------------------------------------- */
			/* Panel */
			/* --------------------------------------------------------- */
			String layoutClassName = Configuration.getInstance().getDialogLayoutElement("LAYOUT_CLASS_NAME");
			// The entry must not be null, since isEmpty is called on it. An empty value selects a
			// null layout, so the setBounds calls below place each component; with a configured
			// LayoutManager those bounds may be overridden.
			if (!layoutClassName.isEmpty()){
				Class<?> clase = Class.forName(layoutClassName);
				// The configured class needs an accessible no-argument constructor and must
				// implement LayoutManager, otherwise construction fails.
				LayoutManager layout = (LayoutManager) clase.newInstance();
				getContentPane().setLayout(layout);
			} else {
				getContentPane().setLayout(null);
			}

			// Format "width,height": "400, 200" gives a 400x200 dialog. Fewer than two parts or a
			// non-numeric part throws.
			String[] dimension = Configuration.getInstance().getDialogLayoutElement("DIALOG_DIMENSION").split(",");
			setSize(Integer.parseInt(dimension[0].trim()), Integer.parseInt(dimension[1].trim()));

			String[] colorArray = null;

			// Aca obtenemos los valores de RGB Color
			String color = Configuration.getInstance().getDialogLayoutElement("DIALOG_RGB_BACKGROUND");

			if (color != null){
				// Aca se validan los formatos de los valores RGB ingresados
				colorArray = color.split(",");
			}
			// Only exactly three parts are used as RGB, otherwise the system control color
			// applies. Each part must be 0-255 or Color throws.
			if ((colorArray != null) && (colorArray.length == 3)){
				// set background color
				getContentPane().setBackground(new Color(Integer.parseInt(colorArray[0].trim()), Integer.parseInt(colorArray[1].trim()), Integer.parseInt(colorArray[2].trim())));
			} else {
				// If the property is absent, the original configuration is set.
				getContentPane().setBackground(SystemColor.control);
			}

			setTitle(Configuration.getInstance().getMessage("INFORMATION"));

			// Aca obtenemos los si es redimensionable.
			String resizable = Configuration.getInstance().getDialogLayoutElement("RESIZABLE");

			// Only "true", in any case, makes the dialog resizable; null or any other value gives
			// false.
			setResizable(Boolean.parseBoolean(resizable));
			
			/* Centrar el JDialog */
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Must follow setSize because it reads the size. A 1920x1080 screen and a 400x200
			// dialog give (760, 440); a dialog larger than the screen gets a negative offset.
			Dimension dialogSize = getSize();
			int centerPosX = (screenSize.width - dialogSize.width) / 2;
			int centerPosY = (screenSize.height - dialogSize.height) / 2;
			setLocation(centerPosX, centerPosY); 

			/* --------------------------------------------------------- */
			/* Icono */
			/* --------------------------------------------------------- */
			// code 0 equals ERROR
			// code 1 equals INFORMATION
			// code 2 equals WARNING
			Icon icon;
			// Code 0 shows the error icon and 2 the warning icon; every other code, including 1,
			// shows the information icon.
			switch (code) {
			case JOptionPane.ERROR_MESSAGE:
				icon = UIManager.getIcon("OptionPane.errorIcon");
				break;
			case JOptionPane.WARNING_MESSAGE:
				icon = UIManager.getIcon("OptionPane.warningIcon");
				break;			
			default:
				icon = UIManager.getIcon("OptionPane.informationIcon");
				break;
			}

			JLabel dialogIcon = new JLabel(icon);

			// Aca se obtienen las coordenadas para posicionar el icono.
			String[] iconDimension = Configuration.getInstance().getDialogLayoutElement("INFORMATION_ICON_DIMENSION").split(",");
			// Format "x,y,width,height", trimmed per part.
			dialogIcon.setBounds(new Rectangle(Integer.parseInt(iconDimension[0].trim()), Integer.parseInt(iconDimension[1].trim()), Integer.parseInt(iconDimension[2].trim()), Integer.parseInt(iconDimension[3].trim())));
			
			/* --------------------------------------------------------- */
			/* JLabel */
			/* --------------------------------------------------------- */
			JLabel messageLabel = new JLabel("<html>" + message + "</html>" , JLabel.CENTER);
			// These bounds are applied to the scroll pane holding the label, not to the label
			// itself.
			String[] labelDimension = Configuration.getInstance().getDialogLayoutElement("INFORMATION_LABEL_DIMENSION").split(",");

			String[] labelFont = Configuration.getInstance().getDialogLayoutElement("INFORMATION_LABEL_FONT").split(",");
			// Format "name,style,size". The name is not trimmed, and style takes the java.awt.Font
			// constants (0 plain, 1 bold, 2 italic).
			messageLabel.setFont(new Font(labelFont[0], Integer.parseInt(labelFont[1].trim()), Integer.parseInt(labelFont[2].trim())));
			
			//Make sure the customer can use scroll bars.
			JScrollPane scrollPane = new JScrollPane(messageLabel);
			scrollPane.setBounds(new Rectangle(Integer.parseInt(labelDimension[0].trim()), Integer.parseInt(labelDimension[1].trim()),
					Integer.parseInt(labelDimension[2].trim()), Integer.parseInt(labelDimension[3].trim())));


			/* --------------------------------------------------------- */
			/* Cancel Button */
			/* --------------------------------------------------------- */
			JButton cancelButton;
			// Code 1 captions the button OK and any other code Cancel; both close the dialog the
			// same way.
			if (code == JOptionPane.INFORMATION_MESSAGE) {
				cancelButton = new JButton(Configuration.getInstance().getMessage("OK"));
			} else {
				cancelButton = new JButton(Configuration.getInstance().getMessage("CANCEL"));
			}

			String[] buttonColorArray = null;

			// Aca obtenemos los valores de RGB Color
			String buttonColor = Configuration.getInstance().getDialogLayoutElement("BUTTON_RGBCOLOR");

			if (buttonColor != null){
				// Aca se validan los formatos de los valores RGB ingresados
				buttonColorArray = buttonColor.split(",");
			}
			if ((buttonColorArray != null) && (buttonColorArray.length == 3)){
				// set background color
				cancelButton.setBackground(new Color(Integer.parseInt(buttonColorArray[0].trim()), Integer.parseInt(buttonColorArray[1].trim()), Integer.parseInt(buttonColorArray[2].trim())));
			} else {
				// If the property is absent, the original configuration is set.
				cancelButton.setBackground(SystemColor.control);
			}

			String[] cancelButtonDimension = Configuration.getInstance().getDialogLayoutElement("INFORMATION_CANCEL_BUTTON_DIMENSION").split(",");
			cancelButton.setBounds(new Rectangle(Integer.parseInt(cancelButtonDimension[0].trim()), Integer.parseInt(cancelButtonDimension[1].trim()), Integer.parseInt(cancelButtonDimension[2].trim()), Integer.parseInt(cancelButtonDimension[3].trim())));

			/* --------------------------------------------------------- */
			/* Se definen acciones */
			/* --------------------------------------------------------- */
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelButton_actionPerformed();
				}
			});

			/* Se activan los componentes */
			getContentPane().add(dialogIcon, null);
			// The label is added only through its scroll pane; adding it directly too would take
			// it out of the pane.
			getContentPane().add(scrollPane, null);
			getContentPane().add(cancelButton, null);

			/* Se define el botón por defecto al ser presionado el enter */
			getRootPane().setDefaultButton(cancelButton);
		} catch (Exception ex) {
			throw new DocumentSignException(ex.getMessage(), ex);
		}
	}

	/**
	 * Hides without disposing, so run can show the same dialog again.
	 */
	private void cancelButton_actionPerformed() {
		/* Se cierra la ventana cuando presiona el botón cancel */
		setVisible(false);
		setModal(false);
	}

	/**
	 * run */
	public void run() {
		// Modality is set before showing, so setVisible blocks the caller until the button hides
		// the dialog.
		setModal(true);
		setVisible(true);
	}
}
