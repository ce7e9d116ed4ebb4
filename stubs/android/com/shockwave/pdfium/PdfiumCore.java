// Stand-in for PdfiumAndroid, whose native renderer is built for Android only. It reads a PDF's page
// objects (their /MediaBox sizes, inherited from /Pages) and its /Info strings, and renders each page as a
// plain white page; it has no outline and no links.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfiumCore {
    private static final Pattern OBJECT = Pattern.compile("(?s)\\d+\\s+\\d+\\s+obj(.*?)endobj");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages");

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            return newDocument(in.readAllBytes(), password);
        }
    }

    /**
     * Ignores the password, which the real core uses to open encrypted files.
     */
    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("File is not a PDF");
        Size inherited = new Size(612, 792);
        List<String> pages = new ArrayList<>();
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            String body = object.group(1);
            if (PAGES.matcher(body).find() && MEDIA_BOX.matcher(body).find()) inherited = MediaBox(body, inherited);
            else if (PAGE.matcher(body).find()) pages.add(body);
        }
        if (pages.isEmpty()) throw new IOException("PDF has no pages");
        List<Size> sizes = new ArrayList<>();
        for (String page : pages) sizes.add(MediaBox(page, inherited));
        PdfDocument.Meta meta = new PdfDocument.Meta();
        meta.title = Info(text, "Title");
        meta.author = Info(text, "Author");
        meta.subject = Info(text, "Subject");
        meta.keywords = Info(text, "Keywords");
        meta.creator = Info(text, "Creator");
        meta.producer = Info(text, "Producer");
        meta.creationDate = Info(text, "CreationDate");
        meta.modDate = Info(text, "ModDate");
        return new PdfDocument(sizes, meta);
    }

    private static Size MediaBox(String body, Size fallback) {
        Matcher m = MEDIA_BOX.matcher(body);
        if (!m.find()) return fallback;
        float x0 = Float.parseFloat(m.group(1)), y0 = Float.parseFloat(m.group(2));
        return new Size(Math.round(Float.parseFloat(m.group(3)) - x0), Math.round(Float.parseFloat(m.group(4)) - y0));
    }

    private static String Info(String text, String key) {
        Matcher m = Pattern.compile("/" + key + "\\s*\\(([^)]*)\\)").matcher(text);
        return m.find() ? m.group(1) : "";
    }

    public int getPageCount(PdfDocument document) {
        return document.mPageSizes.size();
    }

    public Size getPageSize(PdfDocument document, int index) {
        return document.mPageSizes.get(index);
    }

    /**
     * Opens nothing and returns the index, not a native page handle.
     */
    public long openPage(PdfDocument document, int index) {
        return index;
    }

    /**
     * Only fills the whole bitmap white, ignoring the page, the draw area and renderAnnot.
     */
    public void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex, int startX, int startY,
            int drawSizeX, int drawSizeY, boolean renderAnnot) {
        new Canvas(bitmap).drawColor(Color.WHITE);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument document) {
        return document.mMeta;
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument document) {
        return Collections.emptyList();
    }

    public List<PdfDocument.Link> getPageLinks(PdfDocument document, int pageIndex) {
        return Collections.emptyList();
    }

    /**
     * Ignores coords and rotate, returning the whole draw area instead of the mapped rectangle.
     */
    public RectF mapRectToDevice(PdfDocument document, int pageIndex, int startX, int startY, int sizeX, int sizeY,
            int rotate, RectF coords) {
        return new RectF(startX, startY, startX + sizeX, startY + sizeY);
    }

    /**
     * Frees nothing; the real call releases the native document.
     */
    public void closeDocument(PdfDocument document) {
    }
}
