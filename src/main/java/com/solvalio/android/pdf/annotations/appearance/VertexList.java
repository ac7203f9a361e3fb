/*
 * Stores an ordered vector of points that, together with a modified flag, tracks edits made
 * through addVertex, removeVertex and setVertices. Callers reset the flag with setModified.
 */
package com.solvalio.android.pdf.annotations.appearance;

import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.Vertices;

import java.util.Vector;

public class VertexList implements Vertices {

	private boolean modified = false;
	private Vector<PointF> vertices;

	public VertexList() {
		vertices = new Vector<PointF>();
	}


	public void clearVertices() {
		vertices.clear();
	}


	/**
	 * Keeps the given vector itself rather than a copy, and starts unmodified.
	 */
	public VertexList(Vector<PointF> vertices) {
		this.vertices = vertices;
	}


	public void setVertices(Vector<PointF> vertices) {
		this.vertices = vertices;
		modified = true;
	}


	public PointF addVertex(float x, float y) {
		modified = true;
		PointF p = new PointF(x, y);
		vertices.add(p);
		return p;
	}


	/**
	 * Returns the live vector, so changes made through it do not set the modified flag.
	 */
	public Vector<PointF> getVertices() {
		return vertices;
	}

	@Override
	public PointF getVertex(int idx) {
		return vertices.get(idx);
	}
	

	public int getVertexCount() {
		return vertices.size();
	}

	
	public boolean isModified() {
		return modified;
	}


	/**
	 * Throws ArrayIndexOutOfBoundsException for an index outside 0 to getVertexCount() - 1.
	 */
	public void removeVertex(int idx) {
		modified = true;
		vertices.remove(idx);
	}

	
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	
}
