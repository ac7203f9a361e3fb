/*
 * Builds a one-page PDF by hand from a content stream of text lines and a fixed list of object
 * bodies, then writes a cross-reference table with byte offsets so a PDF parser can locate each
 * object. Object numbers follow array position (index + 1), so the "n 0 R" references inside the
 * bodies hold only while the array order stays as it is. With fields set, the catalog gains an
 * AcroForm and the page gains annotations; objects 6 to 11 are written either way but are
 * referenced only in that case.
 */
package de.melrobex.signosign;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes the small PDF 1.4 the Main tests open: one A4 page with text lines and, if asked, a text, a combo and a check box field. */
public final class TestPdf {
    private TestPdf() {
    }

    public static File write(File file, boolean fields, String... lines) throws IOException {
        // Uses "1.4" as the header version.
        return write(file, "1.4", fields, lines);
    }

    public static File write(File file, String version, boolean fields, String... lines) throws IOException {
        StringBuilder content = new StringBuilder();
        int y = 800;
        for (String line : lines) {
            // Each line is drawn at x=40, starting at y=800 and moving 40 points lower per line;
            // the text goes into a PDF literal string as it is, so lines must not carry unbalanced
            // parentheses or backslashes.
            content.append("BT /F1 10 Tf 40 ").append(y).append(" Td (").append(line).append(") Tj ET\n");
            y -= 40;
        }
        // Every widget names page 3 as its parent, uses flag 4 (print) and a Helvetica default
        // appearance that resolves through the AcroForm's /DR font entry.
        String widget = "/Type /Annot /Subtype /Widget /P 3 0 R /F 4 /DA (/Helv 10 Tf 0 g) ";
        // Objects in order: 1 catalog, 2 page tree, 3 page, 4 content stream, 5 font, 6 AcroForm,
        // 7 text field, 8 choice field, 9 check box, 10 and 11 the check box's Yes and Off
        // appearances; /Ff 2 marks the text field as required and /Ff 131072 (bit 18) makes the
        // choice field a combo box.
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R" + (fields ? " /AcroForm 6 0 R" : "") + " >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >>"
                + (fields ? " /Annots [7 0 R 8 0 R 9 0 R]" : "") + " >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Fields [7 0 R 8 0 R 9 0 R] /DR << /Font << /Helv 5 0 R >> >> /DA (/Helv 10 Tf 0 g) >>",
            "<< " + widget + "/FT /Tx /Ff 2 /T (Name) /Rect [300 700 500 720] >>",
            "<< " + widget + "/FT /Ch /Ff 131072 /T (Land) /Opt [(DE) (AT)] /Rect [300 660 500 680] >>",
            "<< " + widget + "/FT /Btn /T (Agb) /V /Off /AS /Off /Rect [300 620 315 635] /MK << /CA (4) >>"
                + " /AP << /N << /Yes 10 0 R /Off 11 0 R >> >> >>",
            "<< /Type /XObject /Subtype /Form /BBox [0 0 15 15] /Length 13 >>\nstream\n0 0 15 15 re f\nendstream",
            "<< /Type /XObject /Subtype /Form /BBox [0 0 15 15] /Length 0 >>\nstream\n\nendstream",
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ISO-8859-1 writes one byte per character, which is what lets the /Length taken from
        // content.length() and the offsets taken from out.size() stay correct.
        out.write(("%PDF-" + version + "\n").getBytes(StandardCharsets.ISO_8859_1));
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            // Each offset is taken before the object's "N 0 obj" header is written, since the xref
            // entry must point at that header.
            offsets[i] = out.size();
            out.write(((i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = out.size();
        // Entry 0 heads the free list; with 11 objects the section header reads "0 12".
        StringBuilder tail = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        // "%010d 00000 n \n" yields exactly the 20-byte entry the xref format requires, for
        // example "0000000009 00000 n \n" for the first object, which follows the 9-byte
        // "%PDF-1.4\n" header.
        for (int offset : offsets) tail.append(String.format("%010d 00000 n \n", offset));
        // startxref points at the byte where the "xref" keyword begins, and /Size counts entry 0
        // as well.
        tail.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }
}
