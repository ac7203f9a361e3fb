package com.solvalio.android.pdf.annotations.appearance;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfViewer.model.PageResources;
import com.solvalio.android.pdfViewer.model.ResourceContext;

/**
 * PDF annotation that can contain a string
 */
public abstract
class ContentAnnotation extends BaseAnnotation {
    /* The contents of this annotation */
    protected String contents;

    /**
     * The argument is the page height passed to the base annotation.
     */
    public ContentAnnotation(float p) {
		super(p);
	}

    @Override
    protected void parseDictionary(PdfDictionary dictionary, ResourceContext resourceContext, PageResources resources, Destinations dests, float height) throws PDFException {
        // Contents must be a string object here; another type in that entry fails the cast.
        if( dictionary.getResolvedIgnoreCase( "Contents" ) != null ) {
            contents = ( ( PdfString ) dictionary.getResolvedIgnoreCase( "Contents" ) ).getText();
        }
    }

    /**
     * Gets the text contents of this annotation.
     */
    @Override
    public String getContents() {
        return contents;
    }

    public void setContents(String value) {
        setContentsInternal(value, true);
    }

    /**
     * Sets the text contents and updates the Contents entry of the dictionary.
     * @param value The contents.
     * @param setDirty Not used.
     */
    private void setContentsInternal(String value, boolean setDirty) {
    	this.contents = value;

    	// Without a dictionary only the field changes; a null value removes the entry instead of
    	// writing an empty string.
    	if( dictionary != null ) {
    		if( value != null ) {
    			dictionary.put( "Contents", new PdfString( value ) );
    		} else {
    			dictionary.removeIgnoreCase( "Contents" );
    		}
    	}
    }
}
