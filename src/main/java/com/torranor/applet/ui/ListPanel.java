/*
 * Builds the left panel used when several documents are offered: a Select All button above a
 * scrolling checkable list, added to the container's WEST region. The two constructors differ only
 * in the preview target passed to SelectionListListener, which is a PdfPanel or a JTextArea.
 * Select All marks every CheckListItem, redraws the list and enables the sign button.
 */
package com.torranor.applet.ui;

import com.torranor.applet.controller.SelectionListListener;
import com.torranor.core.configuration.Configuration;
import com.torranor.core.digitalSign.exceptions.DocumentSignException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class ListPanel {
	ListPanel(final JList list, Container contentPane, final PdfPanel pdfPanel, 
			final List<byte[]> docsData, final JButton signButton) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JButton selectAllButton;
		try {
			// If the message lookup throws DocumentSignException, the button falls back to a fixed
			// English label.
			selectAllButton = new JButton(Configuration.getInstance().getMessage("SELECT_ALL"));
		} catch (DocumentSignException e) {
			selectAllButton = new JButton("Select All");
		}
		selectAllButton.setAlignmentX(Component.CENTER_ALIGNMENT); 
		selectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i=0; i < list.getModel().getSize(); i++) {
					CheckListItem item = (CheckListItem)list.getModel().getElementAt(i);
					item.setSelected(true);
				}
				// The items change in place without firing model events, so the list must be told
				// to redraw its check marks.
				list.updateUI();
				signButton.setEnabled(true);
			}
		});
		panel.add(selectAllButton);

		JScrollPane listPanel = new JScrollPane();
		listPanel.setViewportView(list);
		// This is the same-package ListCellRenderer class, not the Swing interface of the same
		// name.
		list.setCellRenderer(new ListCellRenderer());
		// Clicks on the list go to SelectionListListener, which shares the document bytes and the
		// sign button with AppletPanel.
		list.addMouseListener(new SelectionListListener (list, pdfPanel, docsData, signButton));
		panel.add(listPanel);

		contentPane.add(panel, BorderLayout.WEST);		
	}
	
	/**
	 * Same layout as the PDF constructor, but the selection listener previews documents in a text
	 * area.
	 */
	ListPanel(final JList list, Container contentPane, final JTextArea textArea, 
			final List<byte[]> docsData, final JButton signButton) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		JButton selectAllButton;
		try {
			selectAllButton = new JButton(Configuration.getInstance().getMessage("SELECT_ALL"));
		} catch (DocumentSignException e) {
			selectAllButton = new JButton("Select All");
		}
		selectAllButton.setAlignmentX(Component.CENTER_ALIGNMENT); 
		selectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i=0; i < list.getModel().getSize(); i++) {
					CheckListItem item = (CheckListItem)list.getModel().getElementAt(i);
					item.setSelected(true);
				}
				list.updateUI();
				signButton.setEnabled(true);
			}
		});
		panel.add(selectAllButton);

		JScrollPane listPanel = new JScrollPane();
		listPanel.setViewportView(list);
		list.setCellRenderer(new ListCellRenderer());
		list.addMouseListener(new SelectionListListener (list, textArea, docsData, signButton));
		panel.add(listPanel);

		contentPane.add(panel, BorderLayout.WEST);		
	}
	
}
