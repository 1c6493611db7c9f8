/*
 * Makes PdfDocument export produce a readable PDF under Robolectric: every page hands the app a
 * canvas that only records drawText calls, and finishing a page replays those lines into a PDFBox
 * page at the same place and size. Pages accumulate in one PDFBox document per shadowed
 * PdfDocument, which writeTo saves and close releases, so the app's usual order of start page,
 * finish page, write and close is what produces the file. Shapes, images and other canvas calls
 * are dropped.
 */
package com.mimebex.guardpatrol;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow: Robolectric has no PDF backend for android.graphics.pdf.PdfDocument, so the text
 * each page draws is written with PDFBox, and the exported file can be read back.
 */
@Implements(PdfDocument.class)
public class PdfBoxShadow {
    /**
     * One PDFBox document per shadowed PdfDocument; finishPage appends to it in order, so pages
     * come out in the order they were finished.
     */
    private final PDDocument pdf = new PDDocument();
    @RealObject
    private PdfDocument real;

    /** Keeps each line of text drawn on the page, with its place and size. */
    static class TextCanvas extends Canvas {
        /**
         * Each entry holds text, x, y and text size, in that order, as finishPage reads them.
         */
        final List<Object[]> texts = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(new Object[]{text, x, y, paint.getTextSize()});
        }
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // The Page constructor is not public, so reflection builds a real Page around the
        // recording canvas; the app then draws on it as usual.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new TextCanvas()), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // Page size comes from the app's PageInfo, so each PDF page matches the size the app asked
        // for.
        float height = page.getInfo().getPageHeight();
        PDPage out = new PDPage(new PDRectangle(page.getInfo().getPageWidth(), height));
        pdf.addPage(out);
        // Helvetica, one of the standard fonts, needs no font file embedded in the document.
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDPageContentStream cs = new PDPageContentStream(pdf, out)) {
            for (Object[] t : ((TextCanvas) page.getCanvas()).texts) {
                cs.beginText();
                cs.setFont(font, (Float) t[3]);
                // Android measures y down from the top and PDF measures it up from the bottom, so
                // y is flipped: on an 842-high page a line drawn at y 50 lands at 792.
                cs.newLineAtOffset((Float) t[1], height - (Float) t[2]);
                // The standard font has no glyphs beyond plain ASCII.
                cs.showText(((String) t[0]).replaceAll("[^\\x20-\\x7e]", "?"));
                cs.endText();
            }
        } catch (IOException e) {
            // finishPage cannot throw checked exceptions, so PDFBox errors are rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        // Saves every page finished so far; a page started but not finished is never written.
        pdf.save(out);
    }

    @Implementation
    protected void close() {
        // The real constructor opened a close guard; the real close is replaced, so close it here.
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mCloseGuard"), "close");
        try {
            // Releases the PDFBox document after the close guard is settled.
            pdf.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
