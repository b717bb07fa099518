/*
 * One check box instance is reconfigured and returned for every row, so each property it shows is
 * set again on every call; list selection only changes the row colors, while the tick comes from
 * the item itself.
 */
package com.torranor.applet.ui;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JList;

/**
 * Draws each CheckListItem as a check box with its label and checked state.
 */
class ListCellRenderer extends JCheckBox implements javax.swing.ListCellRenderer<Object> {

	private static final long serialVersionUID = 1L;

	public Component getListCellRendererComponent(JList<?> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		setEnabled(list.isEnabled());
		// The cast requires every list element to be a CheckListItem; any other value throws
		// ClassCastException.
		setSelected(((CheckListItem) value).isSelected());
		setFont(list.getFont());
		setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
		setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
		setText(value.toString());
		return this;
	}
}
