/*
 * The appearance is drawn in a separate one-page template document, not in the target, and the
 * template's page copies the target page's media box. getSignPage turns the type and coordinates
 * into a page index; createVisibleSignature uses it, builds a field, widget, appearance stream and
 * text, then serializes the template. Set the type and coordinates before calling
 * createVisibleSignature. The signature's name and sign date must already be set, since the drawn
 * text reads them and a missing date throws.
 */
package com.torranor.core.digitalSign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * Builds the appearance of a visible PDF signature: a box with the signer's name and the signing
 * date, placed by the visible signature type. The result is a one-page PDF template for
 * SignatureOptions.setVisualSignature.
 */
public class PDFDigitalSignVisible {

    /**
     * Box size in PDF user space units, also used as the appearance bounding box.
     */
    private static final float WIDTH = 220;
    private static final float HEIGHT = 50;
    /**
     * Offset of the box's lower-left corner from the page's lower-left corner for every type
     * except CUSTOM.
     */
    private static final float MARGIN = 36;

    private final PDDocument document;
    private final PDSignature signature;
    private VisibleSignatureType visibleSignatureType = VisibleSignatureType.AT_THE_END;
    private int page;
    private float x;
    private float y;

    public PDFDigitalSignVisible(PDDocument document, PDSignature signature) {
        this.document = document;
        this.signature = signature;
    }

    /**
     * @param page Page, starting at 1, used by CUSTOM.
     * @param x Left edge of the box from the left of the page, used by CUSTOM.
     * @param y Bottom edge of the box from the bottom of the page, used by CUSTOM.
     */
    public void setCoordinates(int page, float x, float y) {
        this.page = page;
        this.x = x;
        this.y = y;
    }

    public void setVisibleSignatureType(VisibleSignatureType visibleSignatureType) {
        this.visibleSignatureType = visibleSignatureType;
    }

    /**
     * @return The page of the signature, starting at 0.
     */
    public int getSignPage() {
        switch (visibleSignatureType) {
            case CUSTOM:
                // Out-of-range pages are clamped: page 0 gives max(-1, 0) = 0, and page 9 of a
                // 3-page document gives min(8, 2) = 2.
                return Math.min(Math.max(page - 1, 0), document.getNumberOfPages() - 1);
            case PRE_FIX:
                return 0;
            // AT_THE_END and any other type that is neither CUSTOM nor PRE_FIX uses the last page.
            default:
                return document.getNumberOfPages() - 1;
        }
    }

    public InputStream createVisibleSignature() throws IOException {
        PDRectangle mediaBox = document.getPage(getSignPage()).getMediaBox();
        // CUSTOM places the lower-left corner at (x, y); the other types ignore x and y.
        PDRectangle rect = visibleSignatureType == VisibleSignatureType.CUSTOM
                ? new PDRectangle(x, y, WIDTH, HEIGHT)
                : new PDRectangle(MARGIN, MARGIN, WIDTH, HEIGHT);
        try (PDDocument template = new PDDocument()) {
            // The template page takes the target page's media box, so the widget rectangle maps to
            // the same position on the signed page.
            template.addPage(new PDPage(mediaBox));
            PDAcroForm acroForm = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(acroForm);
            PDSignatureField signatureField = new PDSignatureField(acroForm);
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);
            acroForm.getCOSObject().setDirect(true);
            acroForm.getFields().add(signatureField);
            // The new field's first widget is the annotation that carries the rectangle and the
            // appearance.
            PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            widget.setRectangle(rect);

            PDFormXObject form = new PDFormXObject(new PDStream(template));
            form.setResources(new PDResources());
            form.setFormType(1);
            // The bounding box starts at the origin, so the drawing below uses coordinates
            // relative to the box, not to the page.
            form.setBBox(new PDRectangle(WIDTH, HEIGHT));
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
            appearance.setNormalAppearance(appearanceStream);
            widget.setAppearance(appearance);

            try (PDPageContentStream cs = new PDPageContentStream(template, appearanceStream)) {
                // Inset by half a unit, so the default one-unit stroke stays inside the bounding
                // box.
                cs.addRect(0.5f, 0.5f, WIDTH - 1, HEIGHT - 1);
                cs.stroke();
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 8);
                // The first baseline sits at 50 - 15 = 35, and the leading of 12 puts the date
                // line at 23.
                cs.newLineAtOffset(5, HEIGHT - 15);
                cs.setLeading(12);
                cs.showText(fit(signature.getName()));
                cs.newLine();
                // SimpleDateFormat formats in the JVM's default time zone.
                cs.showText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(signature.getSignDate().getTime()));
                cs.endText();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            template.save(output);
            // The bytes are copied out before try-with-resources closes the template, so the
            // returned stream stays usable.
            return new ByteArrayInputStream(output.toByteArray());
        }
    }

    /**
     * Keeps the name inside the box and inside the font's character set.
     */
    private static String fit(String name) {
        // Characters outside printable ASCII become "?", because showText with the standard
        // Helvetica font can throw on characters it cannot encode.
        String text = name == null ? "" : name.replaceAll("[^\\x20-\\x7E]", "?");
        // A 60-character name becomes its first 47 characters plus "...", which is 50; a name of
        // 50 characters or fewer is kept as is.
        return text.length() > 50 ? text.substring(0, 47) + "..." : text;
    }
}
