package com.torranor.applet.ui;

import com.torranor.core.utils.Utils;

import java.security.Security;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JPanel;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.common.views.DocumentViewControllerImpl;
import org.icepdf.ri.util.PropertiesManager;

/**
 * Wraps an ICEpdf controller and its viewer panel. createPdfPanel must run first; until then
 * controller and panel are null.
 */
public class PdfPanel {
	/** Establece los controles del PDf. */
	private SwingController controller;
	/* Es el panel donde se muestra el pdf. */
	private JPanel panel;	

	/**
	 * Valida los controles que se van a deseabilitar del visualizador de mensajes.
	 */
	void createPdfPanel(String showSave, String showPrint) {
		// showSave and showPrint must not be null, because Properties rejects null values. "true"
		// or "false" turns the save and print buttons on or off.
		// Left alone, ICEpdf puts Bouncy Castle ahead of the JDK's providers, and the JDK's PKCS#12
		// key store then fails to open the AES-protected files that Java 9+ and OpenSSL 3 write. Naming
		// the JDK's own JCE provider keeps the provider order as it is.
		System.setProperty("org.icepdf.core.security.jceProvider", Security.getProvider("SunJCE").getClass().getName());
		controller = new SwingController();
		/* Crea el componente pdf. */
		Properties props = new Properties();

		/* Esta propiedad nos permite deshabilitar el boton de guardar cuando se visualiza un 
		 * documento pdf. */
		props.setProperty("application.toolbar.show.utility.save", showSave);
		/* Esta propiedad nos permite deshabilitar el boton de imprimir cuando se visualiza un 
		 * documento pdf. */
		props.setProperty("application.toolbar.show.utility.print", showPrint);
		/* Esta propiedad deshabilita las anotaciones con las propiedades adicionales. */
		props.setProperty("application.toolbar.show.annotation", "false");
		props.setProperty("application.toolbar.show.utility.upane", "false");
		props.setProperty("application.utilitypane.show.annotation", "false");
		props.setProperty("application.utilitypane.show.annotation.flags", "false");
		props.setProperty("application.utilitypane.show.thumbs", "false");
		props.setProperty("application.utilitypane.show.bookmarks", "false");
		props.setProperty("application.utilitypane.show.layers", "false");
		/* Esta propiedad deshabilita el ultimo boton que muestra mano y texto. */
		props.setProperty("application.toolbar.show.fit", "false");
		props.setProperty("application.toolbar.show.rotate", "false");
		props.setProperty("application.showLocalStorageDialogs", "false");
		// Our props are layered with the system properties and the ICEpdf message bundle. They
		// must be complete here, because the builder reads them when it builds the toolbar and
		// panes.
		PropertiesManager properties = new PropertiesManager(
				System.getProperties(), 
				props,
				ResourceBundle.getBundle("org.icepdf.ri.resources.MessageBundle"));
		SwingViewBuilder factory = new SwingViewBuilder(controller, properties);
		factory.buildCloseMenuItem();
		/* Desde aca se obtiene el panel que visualiza el pdf. */
		panel = factory.buildViewerPanel();
		/* Se establece el panel visible. */
		panel.setVisible(true);
	}

	/**
	 * Se establece el documento pdf a visualizar.
	 */
	public void setDocument(byte[] pdf) {
		// Any previously shown document is closed before the new one opens. A null array fails at
		// pdf.length.
		controller.closeDocument();
		/* Se establece el documento para que sea visible en pantalla. */
		controller.setPageViewMode(DocumentViewControllerImpl.ONE_COLUMN_VIEW, true);
		/* Se abre el documento a visualizar. */
		controller.openDocument(pdf, 0, pdf.length, "PDF a firmar", null);

		/* Se refresca la vista del documento. */
		controller.updateDocumentView();
		Utils.cleanDirectory();
	}

	/**
	 * Gets the panel.
	 */
	JPanel getPanel() {
		// Null until createPdfPanel has run.
		return panel;
	}
}
