/*
 * Package-private holder pairing a page's drawable content with its PDFPage, both fields open to
 * the package.
 */
package com.solvalio.viewer.cache;

import com.solvalio.android.pdfProcess.PDFPage;

/**
 * The drawable content of a page: a ContentCanvas, or a Picture when the page could not be read.
 */
class PageContent {
	Object content;
	PDFPage page;

	PageContent(Object content, PDFPage page) {
		this.content = content;
		this.page = page;
	}
}
