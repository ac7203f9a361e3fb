/*
 * Reads a sampled function's stream dictionary into packed sample bytes, per-dimension sample
 * counts, bit depth, interpolation order and the encode and decode mappings. Missing Encode and
 * Decode entries get defaults at construction, so evaluators can rely on both being non-null.
 * createEvaluator then picks an evaluator by the number of inputs, and each evaluator reads these
 * fields through the function it is given.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.output.NumberParser;

/**
 * A sampled (type 0) function. The stream dictionary holds these entries:
	KEY 	TYPE 	VALUE
	Range 	array 	Required; an array of 2 x n numbers, where n is the number of output parameters
	Domain 	array 	Required; an array of 2 x m numbers, where m is the number of input values
	Size 	array 	Required; shall be an m-element array of integers specifying the number of samples in each input dimension of the sample table
	BitsPerSample 	integer 	Required; number of bits used to represent each sample
	Order 	integer 	Optional; the order of interpolation between samples
	Encode 	array 	Optional; an array of m pairs of numbers specifying the linear mapping of inputs values into the domain of the function's sample table
	Decode 	array 	Optional; an array of n pairs of numbers specifying the linear mapping of sample values into the range appropriate for the function's output values
 */
public class SampledFunction extends FunctionBase {
	
	private static final String DECODE_KEY 			= "Decode";
	private static final String ORDER_KEY 			= "Order";
	private static final String BITS_PER_SAMPLE_KEY = "BitsPerSample";
	private static final String ENCODE_KEY 			= "Encode";
	private static final String SIZE_KEY 			= "Size";

	protected byte[] rawData;
	
	/**
	 * The number of bits used to represent each sample value.
	 */
	protected int bitsPerSample;
	
	/**
	 * The maximum value of the sample.
	 */
	protected int maxSampleValue;
	
	/**
	 * m elements in the array ( number of input parameters )
	 * 
	 * An array of m numbers specifying the number of samples in each 
	 * input dimension of the sample table
	 */
	protected int[] sizes; 
	
	/**
	 * m x 2 array
	 * 
	 * An array of m pairs of numbers specifying the linear mapping 
	 * of inputs values into the domain of the function's sample table
	 */
	protected float[][] encode;
	
	/**
	 * n x 2 array
	 * 
	 * An array of n pairs of numbers specifying the linear mapping of 
	 * sample values into the range appropriate for the function’s output values.
	 */
	protected float[][] decode;

	private int order;

	/**
	 * Size and BitsPerSample are required here: the casts and conversions assume both entries are
	 * present.
	 */
	public SampledFunction(PDFStream shade) throws PDFException {
		super(shade);
		
		//Samples are packed densely in a continuous bit stream,
		//with the most significant bits first.
		rawData = shade.getDecodedData();
		
		PdfArray sizesArray = (PdfArray)shade.getResolvedIgnoreCase(SIZE_KEY);
		sizes = new int[sizesArray.size()];
		for ( int i=0; i < sizesArray.size(); i++ )
			sizes[i] = NumberParser.toInt(sizesArray.getObject(i));
		
		bitsPerSample = NumberParser.toInt(shade.getResolvedIgnoreCase(BITS_PER_SAMPLE_KEY));		
		// For example, 8 bits per sample gives 255 and 16 bits gives 65535.
		maxSampleValue = (int) Math.pow ( 2, bitsPerSample ) -1;
		
		// When Order is absent the order defaults to 1.
		if ( shade.getResolvedIgnoreCase(ORDER_KEY) != null)
			order = NumberParser.toInt(shade.getResolvedIgnoreCase(ORDER_KEY));
		else
			order = 1;
		
		encode = readPairs((PdfArray)shade.getResolvedIgnoreCase(ENCODE_KEY));
		// For example, a dimension with Size 256 maps inputs onto 0 through 255.
		if ( encode == null  ) { //Default to the full extent of the sample table
			encode = new float[sizes.length][2];
			for ( int i=0; i < sizes.length; i++ ) {
				encode[i][0] = 0;
				encode[i][1] = sizes[i]-1;
			}
		}
		
		decode = readPairs((PdfArray)shade.getResolvedIgnoreCase(DECODE_KEY));
		// Without a Decode entry, decode refers to the same array object as range rather than a
		// copy.
		if ( decode == null  )
			decode = range;
	}

	@Override
	public FunctionEvaluator createEvaluator() {
		// One input uses SingleOutputEvaluator, two inputs use DualOutputEvaluator, and three or
		// more use multilinear interpolation.
		if ( domain.length == 1 )
			return new SingleOutputEvaluator(this);
		else if ( domain.length == 2 )
			return new DualOutputEvaluator(this);
		else
			return new MultilinearFunctionEvaluator (this);	
	}

	public int getOrder() {
		return order;
	}
	
}
