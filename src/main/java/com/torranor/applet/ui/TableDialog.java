package com.torranor.applet.ui;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

/**
 * Dialog that lists each map entry as a row of two columns, using the same layout entries as
 * MessageDialog. Configuration and reflection errors propagate unwrapped.
 */
public class TableDialog extends JDialog {

	/**
	 * Constructor */
	public TableDialog(Map<String, String> results) throws DocumentSignException, ClassNotFoundException, InstantiationException, IllegalAccessException {
		/* Se crea el contenido grafico */
		/* --------------------------------------------------------- */
		/* Panel */
		/* --------------------------------------------------------- */

		String layoutClassName = Configuration.getInstance().getDialogLayoutElement("LAYOUT_CLASS_NAME");
		// The entry must not be null. An empty value selects a null layout so the setBounds calls
		// position the components.
		if (!layoutClassName.isEmpty()){
			Class<?> clase = Class.forName(layoutClassName);
			LayoutManager layout = (LayoutManager) clase.newInstance();
			getContentPane().setLayout(layout);
		} else {
			getContentPane().setLayout(null);
		}

		String[] dimension = Configuration.getInstance().getDialogLayoutElement("DIALOG_DIMENSION").split(",");
		setSize(Integer.parseInt(dimension[0].trim()), Integer.parseInt(dimension[1].trim()));

		String[] colorArray = null;

		// Aca obtenemos los valores de RGB Color
		String color = Configuration.getInstance().getDialogLayoutElement("DIALOG_RGB_BACKGROUND");

		if (color != null){
			// Aca se validan los formatos de los valores RGB ingresados
			colorArray = color.split(",");
		}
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

		// Same rule as parseBoolean: only "true", ignoring case, enables resizing, and null gives
		// false.
		setResizable(Boolean.valueOf(resizable));

		/* Centrar el JDialog */
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Must follow setSize. A 1920x1080 screen and an 800x400 dialog give (560, 340).
		Dimension dialogSize = getSize();
		int centerPosX = (screenSize.width - dialogSize.width) / 2;
		int centerPosY = (screenSize.height - dialogSize.height) / 2;
		setLocation(centerPosX, centerPosY); 

		/* --------------------------------------------------------- */
		/* Table */
		/* --------------------------------------------------------- */

		JTable table = buildTable(results);

		// Only the last column absorbs width changes, so the document column keeps its width.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

		//Make sure the customer can use scroll bars.
		JScrollPane panel = new JScrollPane(table);
		// Insets the table 10 pixels on every side inside the configured bounds.
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));

		// Format "x,y,width,height". Fewer than four parts throws.
		String[] tableDimension = Configuration.getInstance().getDialogLayoutElement("INFORMATION_TABLE").split(",");
		panel.setBounds(new Rectangle(Integer.parseInt(tableDimension[0].trim()), Integer.parseInt(tableDimension[1].trim()), 
				Integer.parseInt(tableDimension[2].trim()), Integer.parseInt(tableDimension[3].trim())));

		/* --------------------------------------------------------- */
		/* Cancel Button */
		/* --------------------------------------------------------- */
		JButton cancelButton = new JButton(Configuration.getInstance().getMessage("OK"));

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

		cancelButton.setFocusCycleRoot(true);

		/* Se activan los componentes */
		getContentPane().add(panel, null);
		getContentPane().add(cancelButton, null);

		/* Se define el botón por defecto al ser presionado el enter */
		getRootPane().setDefaultButton(cancelButton);
	}

	/**
	 * Hides without disposing, so run can show the dialog again.
	 */
	private void cancelButton_actionPerformed() {
		/* Se cierra la ventana cuando presiona el botón cancel */
		setVisible(false);
		setModal(false);
	}

	private JTable buildTable(Map<String, String> mapData) throws DocumentSignException{
		String[] columnNames = {
				Configuration.getInstance().getMessage("DOCUMENT_COLUMN"),
				Configuration.getInstance().getMessage("RESULT_COLUMN")
		};

		// Rows follow the map's iteration order. An empty map gives a table with headers only. The
		// map must not change while it is copied, since the array is sized from its count.
		Object[][] data = new Object[mapData.size()][2];
		int i =0;
		for (Map.Entry<String, String> entry : mapData.entrySet()) {
			data[i][0] = entry.getKey();
			data[i][1] = entry.getValue();
			i++;
		}
		// Cells of this table are editable. Edits change the data array only, never the map.
		return new JTable( data, columnNames );
	}

	/**
	 * run */
	public void run() {
		// Modality is set before showing, so the caller blocks until OK hides the dialog.
		setModal(true);
		setVisible(true);
	}
}
