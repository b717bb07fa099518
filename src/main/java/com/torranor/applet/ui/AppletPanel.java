/*
 * Builds the signing applet's content pane from a JSON array of document descriptors. It loads
 * each document's bytes into a shared static list and shows them in either a PDF viewer or a
 * read-only text area. It also adds a sign button wired to SignerButtonListener. When more than
 * one document is given, a checkable list lets the user choose which ones to sign. All state lives
 * in static fields, so the static methods act on whatever the most recent constructor built;
 * getSelectedIndexes is only current after getDocsToSign has run.
 */
package com.torranor.applet.ui;

import com.google.gson.JsonArray;
import com.torranor.applet.controller.SignerButtonListener;
import com.torranor.core.configuration.Configuration;
import com.torranor.core.controller.GXCDigitalSignController;
import com.torranor.core.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class AppletPanel {
	private static String[] docsLocations;
	private static JButton button;

	/**
	 * Holds document bytes in the same order as the JSON entries and the list items, so a list
	 * index also indexes this list.
	 */
	private static List<byte[]> docsData=new ArrayList<byte[]>();
	private static JList list = null;
	/**
	 * Stays null until getDocsToSign runs with more than one document.
	 */
	private static List<Integer>documentsToSignIndex;

	public AppletPanel(Container contentPane, GXCDigitalSignController controller,
			boolean nativeWS, String algorithmName, String signType,  JsonArray jsonArray, 
			String oneTimePassWord,String digitalSignReceiverLocation,String digitalSignMultipleLocation,
			String digitalSignFinishLocation, String fontName, String fontSize, boolean useToken, 
			boolean includeCertificate, String strReferenceTag, int pdfCertificationLevel, 
			String visibleSignature, boolean showSave, boolean showPrint, boolean appletEmbedded, JApplet applet) throws Exception{
		contentPane.setLayout(new BorderLayout());
		// The fields are static, so a later construction must start from an empty list rather than
		// append to the earlier documents.
		docsData = new ArrayList<byte[]>();

		docsLocations = new String[jsonArray.size()];
		String[] docsOTP = new String[jsonArray.size()];
		String[] docsFriendlyName = new String[jsonArray.size()];
		// Each entry needs DocumentLocation, DocumentOTP and DocumentFriendlyName; if a key is
		// missing, Gson's get returns null and the chained getAsString fails.
		for(int index=0; index<jsonArray.size(); index++) {
			docsLocations[index] = jsonArray.get(index).getAsJsonObject().get("DocumentLocation").getAsString(); 
			docsOTP[index] = jsonArray.get(index).getAsJsonObject().get("DocumentOTP").getAsString();
			docsFriendlyName[index] = jsonArray.get(index).getAsJsonObject().get("DocumentFriendlyName").getAsString(); 
		}

		//create Panel
		//Options Panel
		//Sign button
		boolean digitalSignMultiple = jsonArray.size()>1;
		button = new JButton(Configuration.getInstance().getMessage("SIGN"));
		button.addActionListener(new SignerButtonListener(contentPane, controller, nativeWS, algorithmName, signType, 
				oneTimePassWord, docsOTP, docsFriendlyName, digitalSignReceiverLocation, digitalSignMultipleLocation, digitalSignFinishLocation, 
				useToken, includeCertificate, strReferenceTag, pdfCertificationLevel, visibleSignature, appletEmbedded, digitalSignMultiple, applet));
		// With several documents, signing waits until something enables the button, such as Select
		// All in ListPanel or buttonSetEnabled.
		if (digitalSignMultiple)
			button.setEnabled(false);
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.CENTER));
		panel.setBackground(Color.WHITE);
		panel.add(button);
		contentPane.add(panel,BorderLayout.NORTH);

		// Matching is a case-insensitive substring test, so "signPdf" becomes "SIGNPDF" and takes
		// this branch; PDF is checked before XML.
		if(signType.toUpperCase().contains("PDF")){
			PdfPanel pdfPanel= new PdfPanel();
			pdfPanel.createPdfPanel(Boolean.toString(showSave),Boolean.toString(showPrint));
			// A single document gets no selection list, so the static list keeps whatever an
			// earlier construction left in it.
			if (docsLocations.length == 1) {
				byte[] doc = Utils.getBinaryData(docsLocations[0]);
				docsData.add(doc);
			} else {
			     DefaultListModel model = new DefaultListModel();
			     list = new JList(model);
				 list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			     int index = 0;
			     for (String docLocation : docsLocations) {
			    	 byte[] doc = Utils.getBinaryData(docLocation);
					 docsData.add(doc);
			    	 model.addElement(new CheckListItem(docsFriendlyName[index]));
			    	 index++;
			     }
				 // Selected once the list holds the documents; an empty list ignores it.
				 list.setSelectedIndex(0);
			     new ListPanel(list, contentPane, pdfPanel, docsData, button);
			}
			// The first document is always previewed first; an empty JSON array reaches get(0)
			// here and throws.
			pdfPanel.setDocument(docsData.get(0));
			contentPane.add(pdfPanel.getPanel(), BorderLayout.CENTER);
			}
		else{
			JScrollPane scrollPane;
			JTextArea textArea = null;
			if(signType.toUpperCase().contains("XML")) {
				if (docsLocations.length == 1) {
					// The text is read back from docsData, so this call is relied on to place the
					// document at index 0.
					Utils.getTextData(docsLocations[0], docsData);
				    textArea = new JTextArea(new String(docsData.get(0), StandardCharsets.UTF_8));
				} else {
				     DefaultListModel model = new DefaultListModel();
				     list = new JList(model);
					 list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				     int index = 0;
				     for (String docLocation : docsLocations) {
				    	 Utils.getTextData(docLocation, docsData);
				    	 model.addElement(new CheckListItem(docsFriendlyName[index]));
				    	 index++;
				     }
					 list.setSelectedIndex(0);
				     textArea = new JTextArea(new String(docsData.get(0), StandardCharsets.UTF_8));
				     new ListPanel(list, contentPane, textArea, docsData, button);
				}
			} else {
				// Types that are neither PDF nor XML show only the first location, using the text
				// that getTextData returns.
				textArea = new JTextArea(Utils.getTextData(docsLocations[0], docsData));
			}
			scrollPane = new JScrollPane(textArea);
			scrollPane.setSize( 400, 400 );

			textArea.setEditable(false);
			Font font;
			// A size that is not an integer, such as "abc" or null, falls back to 12 point.
			try {
				font = new Font (fontName , Font.PLAIN, Integer.parseInt(fontSize));
			} catch (NumberFormatException e) {
				font = new Font (fontName , Font.PLAIN, 12);
			}
			textArea.setFont(font);
			// With no constraint, BorderLayout puts the scroll pane in CENTER.
			contentPane.add(scrollPane);
		}
	}	

	/**
	 * With several documents, returns only the checked items in list order and records their
	 * indexes. For example, with three documents and items 0 and 2 checked, it returns [doc0,
	 * doc2] and the indexes become [0, 2]. With one document, it returns the shared list itself
	 * and leaves the indexes untouched.
	 */
	public static List<byte[]> getDocsToSign() {
		if (docsLocations.length > 1) {
			List<byte[]> docsToSign = new ArrayList<>();
			documentsToSignIndex = new ArrayList<Integer>();
		    ListModel lmodel = list.getModel();
		    for (int index=0; index < lmodel.getSize(); index++) {
		            CheckListItem element = (CheckListItem) lmodel.getElementAt(index);
		            if (element.isSelected()) {
		            	docsToSign.add(docsData.get(index));
		            	documentsToSignIndex.add (index);
		            }
		    }
			return docsToSign;
		} else {
			return docsData;
		}
	}
	
	/**
	 * Returns the indexes recorded by the last multi-document getDocsToSign call, or null if there
	 * has been none.
	 */
	public static List<Integer> getSelectedIndexes() {
		return documentsToSignIndex;
	}
	
	public static void buttonSetEnabled(Boolean enable) {
		button.setEnabled(enable);
	}
}
