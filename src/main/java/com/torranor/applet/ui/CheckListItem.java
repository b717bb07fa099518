package com.torranor.applet.ui;

/**
 * A row of the document check list: its label and whether it is ticked.
 */
public class CheckListItem {

	private final String label;
	private boolean selected = false;

	public CheckListItem(String label) {
		this.label = label;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return label;
	}
}
