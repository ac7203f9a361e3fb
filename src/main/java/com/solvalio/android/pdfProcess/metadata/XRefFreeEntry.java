/*
 * A free xref entry: format prints the settable generation field in the offset column as the next
 * free object number, then the inherited generation.
 */
package com.solvalio.android.pdfProcess.metadata;

public class XRefFreeEntry extends XRefEntry {
	private int generation = 0;

	public XRefFreeEntry(int objNum, int gen) {
		super(objNum, gen, 0l);
	}

	@Override
	public String format(long offset) {
		return OFFSET_FORMAT.format(generation) + " " + GEN_FORMAT.format(super.generation) + " f \n";
	}


	public void setGeneration(int number) {
		generation = number;
	}
	public int getGeneration(){
		return generation;
	}

}
