// Stand-in for PdfiumAndroid: an opened PDF, with the page sizes and document information that
// PdfiumCore read from it.
package com.shockwave.pdfium;

import android.graphics.RectF;

import com.shockwave.pdfium.util.Size;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {
    /**
     * Page sizes are read once up front; the real document keeps native pointers and asks Pdfium
     * for each page's size.
     */
    final List<Size> mPageSizes;
    final Meta mMeta;

    PdfDocument(List<Size> pageSizes, Meta meta) {
        mPageSizes = pageSizes;
        mMeta = meta;
    }

    public static class Meta {
        /**
         * Fields start as empty strings; in the real class they start null until getDocumentMeta
         * fills them.
         */
        String title = "", author = "", subject = "", keywords = "", creator = "", producer = "", creationDate = "", modDate = "";

        public String getTitle() {
            return title;
        }

        public String getAuthor() {
            return author;
        }

        public String getSubject() {
            return subject;
        }

        public String getKeywords() {
            return keywords;
        }

        public String getCreator() {
            return creator;
        }

        public String getProducer() {
            return producer;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public String getModDate() {
            return modDate;
        }
    }

    public static class Bookmark {
        private final List<Bookmark> children = new ArrayList<>();
        String title;
        long pageIdx;

        public List<Bookmark> getChildren() {
            return children;
        }

        public boolean hasChildren() {
            return !children.isEmpty();
        }

        public String getTitle() {
            return title;
        }

        public long getPageIdx() {
            return pageIdx;
        }
    }

    public static class Link {
        private final RectF bounds;
        private final Integer destPageIdx;
        private final String uri;

        public Link(RectF bounds, Integer destPageIdx, String uri) {
            this.bounds = bounds;
            this.destPageIdx = destPageIdx;
            this.uri = uri;
        }

        public RectF getBounds() {
            return bounds;
        }

        public Integer getDestPageIdx() {
            return destPageIdx;
        }

        public String getUri() {
            return uri;
        }
    }
}
