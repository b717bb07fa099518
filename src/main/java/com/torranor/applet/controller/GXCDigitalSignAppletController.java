/*
 * Supplies the Swing dialogs that the core signing controller calls back into, each using the
 * passed object, cast to Container, as the dialog parent. askTokenDriver asks whether to pick a
 * token driver file and, if one is chosen, records its path and a cleaned-up name in the inherited
 * selectedDriver and selectedDriverName fields and registers it as a temporary PKCS#11 library;
 * selectCertificate lets the user choose one of the given certificates.
 */
package com.torranor.applet.controller;

import com.torranor.core.configuration.Configuration;
import com.torranor.core.controller.GXCDigitalSignController;
import com.torranor.core.digitalSign.DigitalSign;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;
import com.torranor.core.digitalSign.signerStrategy.KeyStoreCetificateBean;
import com.torranor.core.utils.DriverFileFilter;
import com.torranor.core.utils.OSDetector;

import java.awt.Container;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class GXCDigitalSignAppletController extends GXCDigitalSignController {

    public GXCDigitalSignAppletController(DigitalSign digitalSign) {
        super(digitalSign);

    }

    /**
     * Returns true whenever the Yes option is picked, even if the file chooser is then cancelled;
     * choosing No or closing the question dialog returns false.
     */
    @Override
    public boolean askTokenDriver(Object object) throws DocumentSignException {
        Container contentPane = (Container) object;
        JOptionPane pane = new JOptionPane(
                Configuration.getInstance().getMessage("ASK_SELECT_TOKEN_QUESETION"));
        Object[] options = new String[]{
            Configuration.getInstance().getMessage("ASK_SELECT_TOKEN_YES"),
            Configuration.getInstance().getMessage("ASK_SELECT_TOKEN_NO")};
        pane.setOptions(options);
        JDialog dialogQuestion = pane.createDialog(contentPane,
                Configuration.getInstance().getMessage("ASK_SELECT_TOKEN_TITLE"));
        dialogQuestion.setVisible(true);
        Object obj = pane.getValue();

        // The choice is matched against the Yes message text, since the dialog's options are those
        // same strings.
        if (obj != null && obj.equals(Configuration.getInstance().getMessage("ASK_SELECT_TOKEN_YES"))) {
            JFileChooser fileChooser = new JFileChooser();
            DriverFileFilter tokenFileFilter = new DriverFileFilter();
            fileChooser.addChoosableFileFilter(tokenFileFilter);
            if (fileChooser.showOpenDialog(contentPane) == JFileChooser.APPROVE_OPTION) {
                selectedDriver = fileChooser.getSelectedFile().getAbsolutePath();
                selectedDriverName = fileChooser.getSelectedFile().getName();
                // The name loses its last extension, then spaces, dashes and remaining dots become
                // underscores: "my-token lib.v2.dll" gives "my_token_lib_v2". A name without a dot
                // is used unchanged.
                if (selectedDriverName.contains(".")) {
                    selectedDriverName = selectedDriverName.substring(
                            0, selectedDriverName.lastIndexOf("."));
                    selectedDriverName = selectedDriverName.replace(" ", "_");
                    selectedDriverName = selectedDriverName.replace("-", "_");
                    selectedDriverName = selectedDriverName.replace(".", "_");
                }
                // The library is keyed by the OS family, an underscore and the cleaned name, and
                // points at the chosen file's absolute path.
                Configuration.getInstance().addTokenPKCS11LibrariesToTemp(
                        OSDetector.getOSFamily() + "_" + selectedDriverName, selectedDriver);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public KeyStoreCetificateBean selectCertificate(Object object,
            List<KeyStoreCetificateBean> certificates) throws DocumentSignException {
        Container contentPane = (Container) object;
        // The list shows each certificate through its toString; cancelling yields null, which the
        // instanceof test turns into a null return.
        Object obj = JOptionPane.showInputDialog(
                contentPane,
                Configuration.getInstance().getMessage("ASK_CHOSSE_CERTIFICATE_QUESETION"),
                Configuration.getInstance().getMessage("ASK_CHOSSE_CERTIFICATE_TITLE"),
                JOptionPane.QUESTION_MESSAGE, null,
                certificates.toArray(),
                null);
        if (obj instanceof KeyStoreCetificateBean) {
            return (KeyStoreCetificateBean) obj;
        } else {
            return null;
        }
    }

}
