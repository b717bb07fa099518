/*
 * Handles clicks on a list of CheckListItem documents: a click shows that document, taken from
 * docsData at the same index, either in a PdfPanel or as UTF-8 text in a JTextArea, depending on
 * which constructor built the listener. It then flips the item's check mark and enables signButton
 * only while some item is checked. docsData must hold one entry per list row, in row order.
 */
package com.torranor.applet.controller;

import com.torranor.applet.ui.CheckListItem;
import com.torranor.applet.ui.PdfPanel;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListModel;

public class SelectionListListener implements MouseListener {

    private enum Type {
        PDF, XML
    };

    /**
     * Row last shown, starting at -1 so the first click always loads a document; only one of
     * pdfPanel and textArea is set, matching type.
     */
    private int selectedIndex;
    private JList list;
    private Type type;
    private PdfPanel pdfPanel;
    private JTextArea textArea;
    private List<byte[]> docsData;
    private JButton signButton;

    public SelectionListListener(JList list, PdfPanel pdfPanel,
                                 List<byte[]> docsData, JButton signButton) {
        this.list = list;
        this.selectedIndex = -1;
        this.type = Type.PDF;
        this.pdfPanel = pdfPanel;
        this.docsData = docsData;
        this.signButton = signButton;
    }

    public SelectionListListener(JList list, JTextArea textArea,
                                 List<byte[]> docsData, JButton signButton) {
        this.list = list;
        this.selectedIndex = -1;
        this.type = Type.XML;
        this.textArea = textArea;
        this.docsData = docsData;
        this.signButton = signButton;
    }

    public void mousePressed(MouseEvent e) {
        
    }
    
    public void mouseClicked(MouseEvent e) {
        int index = list.locationToIndex(e.getPoint());

        // Clicking the row already shown only toggles its check mark and does not reload the
        // document.
        if (this.selectedIndex != index) {
            this.selectedIndex = index;
            if (this.type == Type.PDF) {
                this.pdfPanel.setDocument(this.docsData.get(index));
            } else {
                // Replacing from 0 to the current text length swaps out the whole text.
                this.textArea.replaceRange(new String(this.docsData.get(index),
                        StandardCharsets.UTF_8), 0,
                        this.textArea.getText().length());
            }
        }

        CheckListItem item = (CheckListItem) list.getModel().getElementAt(index);
        if (item.isSelected()) {
            item.setSelected(false);
        } else {
            item.setSelected(true);
        }

        // Sign button is enabled while at least one document is checked
        ListModel lmodel = list.getModel();
        boolean enabled = false;
        for (int checkbox = 0; checkbox < lmodel.getSize(); checkbox++) {
            CheckListItem element = (CheckListItem) lmodel.getElementAt(checkbox);
            if (element.isSelected()) {
                enabled = true;
                break;
            }
        }
        // updateUI is called so the rows are drawn again with their new check states.
        list.updateUI();
        this.signButton.setEnabled(enabled);
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }
}
