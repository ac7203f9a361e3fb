/*
 * Interprets Type 1 and Type 2 font charstring programs, turning their operand and operator bytes
 * into drawing calls on an Android Path and reporting the glyph's advance width.
 * interpretCharString builds a fresh ExecutionState and passes a reader over the glyph's byte
 * range to runCharStringLoop. That loop pushes decoded numbers and dispatches one-byte operators
 * itself, escaped operators through runOpcode, and OtherSubrs through callOtherSubroutine.
 * Subroutine calls re-enter the same loop with the same ExecutionState, so the current point,
 * open-contour flag, hint count, width and operand stack carry across nesting levels, and nesting
 * stops at MAX_SUBR_DEPTH.
 */
package com.solvalio.android.pdfViewer.fonts.charstring;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;

import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Each instance holds one glyph program's byte range plus the font tables it reads, and every
 * interpretCharString call starts from a new ExecutionState over that same range.
 */
public class CharStringInterpreter {
	/**
	 * Together with offset and length, this array delimits the bytes that interpretCharString
	 * executes.
	 */
	private byte[] fontData;
	private int length;
	private int offset;
	/**
	 * Selects the four-byte operand layout in readNumber and is the type passed to every
	 * subroutine run.
	 */
	private int charStringType;
	/**
	 * Picks the per-font entries from the GlyphData arrays: subroutines, subrOffsets,
	 * advanceWidths, glyphExtents and glyphCodes.
	 */
	private int fontIndex;
	private GlyphData fontTables;
	private GlyphSource glyphSource;

	/**
	 * Static, so every interpreter shares it; pushRandomValue creates it on first use.
	 */
	private static Random random;

	/* maximum nesting depth of subroutine calls */
	private static final int MAX_SUBR_DEPTH = 10;

	/**
	 * Executes a CharString program to draw the glyph outline on the specified Path.
	 * 
	 * @param path
	 *            where to put the glyph drawing result
	 * @param type
	 *            the charstring type
	 * @return the advance width of the glyph
	 * @throws Exception
	 */
	public int interpretCharString(Path path, int type) throws Exception {
		// Only the transient memory is sized from maxStackDepth; the operand stack is always 64
		// entries.
		ExecutionState executionState = new ExecutionState(fontTables.maxStackDepth);
		// The type argument drives the width and seac decisions at this level, while subroutines
		// always run with charStringType.
		runCharStringLoop(path, executionState, new ByteRangeReader(fontData, offset, length), type);
		// Stays 0 when the program never reaches hsbw, sbw, a Type 2 width argument or an endchar
		// default.
		return executionState.advanceWidth;
	}

	// decodes an operand whose first byte is op
	private int readNumber(InputStream in, int op) throws IOException {
		int res;
		// Single-byte range: op 32 gives -107, op 139 gives 0, op 246 gives 107.
		if (op <= 246) {
			res = op - 139;
		} else if (op <= 250) {
			// Positive two-byte form: op 247 with next byte 0 gives 108; op 250 with 255 gives (3
			// << 8) + 255 + 108 = 1131.
			res = ((op - 247) << 8) + in.read() + 108;
		} else if (op <= 254) {
			// Negative mirror of the previous range: op 251 with 0 gives -108; op 254 with 255
			// gives -1131.
			res = -((op - 251) << 8) - in.read() - 108;
		} else {
			// All four bytes are consumed in both charstring types, so the stream stays aligned on
			// the next byte.
			int a = in.read();
			int b = in.read();
			int c = in.read();
			int d = in.read();
			// Type 2 keeps only the high 16 bits as a signed integer and drops the fraction bytes
			// c and d; a = 0xFF, b = 0xFE gives 0xFFFE with the sign extended, which is -2.
			if (charStringType == 2) {
				res = (a << 8) + b;
				if ((a & 0x80) != 0)
					res |= 0xffff0000;
			} else {
				// Type 1 reads a full big-endian 32-bit integer.
				res = (a << 24) + (b << 16) + (c << 8) + d;
			}
		}
		return res;
	}

	/**
	 * All mutable per-glyph state, shared by the top-level program and every subroutine it calls.
	 */
	private class ExecutionState {
		/**
		 * Set from the first six stack entries by escaped opcode 2, and the first two also by
		 * hstem/hstemhm.
		 */
		int transformA, transformB, transformC, transformD, transformE, transformF;

		/**
		 * Set by escaped opcode 1, and the first two also by vstem/vstemhm.
		 */
		int savedTransformA, savedTransformB, savedTransformC, savedTransformD, savedTransformE, savedTransformF;

		/* current glyph position */
		int currentX, currentY;

		/* flex points */
		Point flexPoints[];
		
		/* flex index */
		int pointIndex;

		/**
		 * Set by hsbw, sbw and the Type 2 endchar accent branch.
		 */
		int startX;

		int lastY;

		/* true while the current contour has unclosed segments */
		boolean pathOpen;

		/* controlled by hsbw/sbw and the width argument */
		boolean widthSet;
		
		/* width */
		private int advanceWidth;

		/* number of stem hints seen so far */
		int hintCount;
		
		/* is charstring incomplete ? */
		boolean incomplete;

		/* execution stack and stack size */
		int[] stack;
		/**
		 * Both the element count and the index of the next free slot; popValue and pushValue do no
		 * bounds checks.
		 */
		int stackSize;

		/* in flex */
		boolean inFlex;

		/* transient memory data */
		int[] transientMemory;

		/* current subroutine nesting depth */
		int subrDepth;

		public int popValue() {
			return stack[--stackSize];
		}

		public void pushValue(int v) {
			stack[stackSize++] = v;
		}

		public ExecutionState(int maxStack) {
			super();

			transformA = transformB = transformC = transformD = 0;
			transformE = transformF = 0;

			savedTransformA = savedTransformB = savedTransformC = savedTransformD = 0;
			savedTransformE = savedTransformF = 0;
			
			currentX = currentY = lastY = startX = 0;

			pathOpen = widthSet = false;
			
			advanceWidth = 0;

			incomplete = false;

			stack = new int[64];
			stackSize = 0;
			
			inFlex = false;
			transientMemory = new int[maxStack];
			
			// Slot 0 receives the reference point; slots 1 to 6 are the control and end points of
			// the two curves that OtherSubr 0 draws.
			flexPoints = new Point[7];
			
			for( int i = 0; i < 7; i++ ) 
				flexPoints[i] = new Point();
		}

	}

	// handles the Type 1 OtherSubrs (flex, hint replacement, blending) and the arithmetic helpers
	private void callOtherSubroutine(int index, int count, Path path, ExecutionState es) {
		// Reached from escaped opcode 16, which pops the index first (top of stack) and the count
		// second.
		switch (index) {
		// Slot 0 is not drawn; the first curve starts from the Path's current point.
		case 0: { // end of flex: draw the two curves from the collected points
			Point[] points = es.flexPoints;
			path.cubicTo(points[1].x, points[1].y, points[2].x, points[2].y, points[3].x, points[3].y);
			path.cubicTo(points[4].x, points[4].y, points[5].x, points[5].y, points[6].x, points[6].y);
			es.inFlex = false;
			return;
		}
		case 1: // start of flex
			// Resetting the index lets the next seven OtherSubr 2 calls fill slots 0 to 6 in
			// order.
			es.pointIndex = 0;
			es.inFlex = true;
			return;
		case 2: { // add a flex point
			int pointIndex = es.pointIndex;
			// Calls beyond the seventh still advance pointIndex but store nothing.
			if (pointIndex < 7) {
				Point point = es.flexPoints[pointIndex];
				point.x = es.currentX;
				point.y = es.currentY;
			}
			es.pointIndex = pointIndex + 1;
			return;
		}
		// These only discard their count arguments from the stack.
		case 12:
		case 13:
			es.stackSize -= count;
			return;
		// Indexes 14 to 17 fall through to the blend code below; 18 is bumped to 19 so that
		// subtracting 13 gives 6. So 14 blends 1 value, 17 blends 4 and 18 blends 6.
		case 14:
		case 15:
		case 16:
		case 17:
			break;
		case 18:
			index++;
			break;
		case 19: {
			// Copies the whole glyphFlags weight vector into transient memory from the popped
			// start index; with 4 weights and 32 slots, start 28 fits and start 29 is rejected.
			int start = es.popValue();
			if (start < 0 || fontTables.glyphFlags.length + start > es.transientMemory.length) {
				return;
			}
			for (int i = 0; i < fontTables.glyphFlags.length; i++) {
				es.transientMemory[start + i] = fontTables.glyphFlags[i];
			}
			return;
		}
		case 20: {
			int[] stack = es.stack;
			int size = es.stackSize;
			// The result replaces the second entry from the top and the top is dropped.
			stack[size - 2] = stack[size - 2] + stack[size - 1];
			es.stackSize = size - 1;
			return;
		}
		case 21: {
			int[] stack = es.stack;
			int size = es.stackSize;
			stack[size - 2] = stack[size - 2] - stack[size - 1];
			es.stackSize = size - 1;
			return;
		}
		case 22: {
			int[] stack = es.stack;
			int size = es.stackSize;
			int divisor = stack[size - 1];
			// 16.16 fixed-point multiply done in double so the product cannot overflow int:
			// 0x20000 (2.0) times 0x18000 (1.5) gives 0x30000 (3.0).
			stack[size - 2] = (int) ((double) stack[size - 2] * divisor / 65536.0);
			es.stackSize = size - 1;
			return;
		}
		case 23: {
			int[] stack = es.stack;
			int size = es.stackSize;
			int divisor = stack[size - 1];
			// 16.16 fixed-point divide: 0x30000 / 0x20000 is 1.5, scaled back to 98304.
			stack[size - 2] = (int) ((double) stack[size - 2] / divisor * 65536.0);
			es.stackSize = size - 1;
			return;
		}
		case 24:
		case 26: {
			// Pops the memory index first, then the value; out-of-range indexes are ignored by
			// storeTransient.
			int memoryIndex = es.popValue();
			int value = es.popValue();
			storeTransient(value, memoryIndex, es);
			return;
		}
		case 25: {
			int memoryIndex = es.popValue();
			es.pushValue(getTransient(memoryIndex, es));
			return;
		}
		case 27: {
			// Pops from the top as v2, v1, s1, s2; with 10 20 5 3 on the stack, 5 > 3 pushes s1 =
			// 20.
			int v2 = es.popValue();
			int v1 = es.popValue();
			int s1 = es.popValue();
			int s2 = es.popValue();
			if (v1 > v2) {
				es.pushValue(s1);
				return;
			}
			es.pushValue(s2);
			return;
		}
		case 28:
			pushRandomValue(es);
			return;
		case 29: {
			int[] stack = es.stack;
			int size = es.stackSize;
			// Duplicates the top in place, writing one slot past the current size.
			stack[size] = stack[size - 1];
			es.stackSize = size + 1;
			return;
		}
		case 30: {
			int[] stack = es.stack;
			int size = es.stackSize;
			int tmp = stack[size - 1];
			stack[size - 1] = stack[size - 2];
			stack[size - 2] = tmp;
			return;
		}
		default:
			return;
		}
		// blend OtherSubrs 14-18 take 1, 2, 3, 4 or 6 values
		index -= 13;
		// With no masters, the operands stay on the stack untouched.
		if (fontTables.glyphCount == 0) {
			return;
		}
		blendValues(index, es);
		es.stackSize = es.stackSize - index * (fontTables.glyphCount - 1);
	}

	// executes an escaped (12 x) operator; op == -1 reads the operator from the stream
	private void runOpcode(int op, ExecutionState es, InputStream in, int type, Path p) throws Exception {
		// Used only by cases that end with break; cases that return adjust the stack themselves.
		int newStackSize;
		// op is -1 when callSubroutine finishes an escape that a subroutine left as its last byte,
		// so the operator byte comes from the caller's stream.
		switch (op == -1 ? in.read() : op) {
		case 0: // dotsection
			newStackSize = 0;
			break;
		case 1: {
			int[] stack = es.stack;
			es.savedTransformA = stack[0];
			es.savedTransformB = stack[1];
			es.savedTransformC = stack[2];
			es.savedTransformD = stack[3];
			es.savedTransformE = stack[4];
			es.savedTransformF = stack[5];
			newStackSize = 0;
			break;
		}
		case 2: {
			int[] stack = es.stack;
			es.transformA = stack[0];
			es.transformB = stack[1];
			es.transformC = stack[2];
			es.transformD = stack[3];
			es.transformE = stack[4];
			es.transformF = stack[5];
			newStackSize = 0;
			break;
		}
		case 3: { // and
			// and, or and not always push 0 or 1, treating any nonzero value as true.
			int x = es.popValue();
			if (es.popValue() != 0 && x != 0) {
				es.pushValue(1);
				return;
			}
			es.pushValue(0);
			return;
		}
		case 4: { // or
			int x = es.popValue();
			if (es.popValue() == 0 && x == 0) {
				es.pushValue(0);
				return;
			}
			es.pushValue(1);
			return;
		}
		case 5: // not
			if (es.popValue() == 0) {
				es.pushValue(1);
				return;
			}
			es.pushValue(0);
			return;
		case 6: { // seac: accented character built from two StandardEncoding glyphs
			int adx;
			int ady;
			int baseCode;
			int accentCode;
			// A Type 2 endchar with exactly four operands has no leading width. Otherwise stack[0]
			// is skipped as the side bearing or width, and the four seac values sit at
			// stack[1..4].
			if (type == 2 && es.stackSize == 4) {
				int[] stack = es.stack;
				adx = stack[0];
				ady = stack[1];
				baseCode = stack[2];
				accentCode = stack[3];
			} else {
				int[] stack = es.stack;
				adx = stack[1];
				ady = stack[2];
				baseCode = stack[3];
				accentCode = stack[4];
			}
			FontEncoding encoding = FontEncoding.getEncoding("StandardEncoding");
			// Both codes are mapped through StandardEncoding before the glyphs are drawn through
			// glyphSource.
			char baseChar = encoding.getCharacter((char) baseCode);
			char accentChar = encoding.getCharacter((char) accentCode);
			es.stackSize = 0;
			Path basePath = new Path();
			glyphSource.appendGlyphPath(baseChar, basePath);
			Path accentPath = new Path();
			glyphSource.appendGlyphPath(accentChar, accentPath);
			Matrix matrix = new Matrix();
			// Only the accent is shifted, by (adx, ady); with adx 100 and ady 200 every accent
			// point moves right 100 and up 200 before the two paths are merged.
			matrix.preTranslate(adx, ady);
			accentPath.transform(matrix);
			basePath.addPath(accentPath);
			p.addPath(basePath);
			return;
		}
		case 7: { // sbw
			// Width is stack[2], the side-bearing point is stack[0] and stack[1]. cntrmask also
			// reaches this case with a synthetic four-entry stack.
			es.widthSet = true;
			es.advanceWidth = es.stack[2];
			int[] stack = es.stack;
			int y = stack[1];
			es.lastY = y;
			es.currentY = y;
			es.startX = es.currentX = stack[0];
			es.lastY = y;
			es.stackSize = 0;
			return;
		}
		case 8: { // store
			// Pops from the top as count, memoryIndex, registryOffset, registry. The copy runs
			// only for registries 0 to 2 when both ranges fit; otherwise nothing changes.
			int count = es.popValue();
			int memoryIndex = es.popValue();
			int registryOffset = es.popValue();
			int registry = es.popValue();
			if (registry >= 0 && registry < 3 && memoryIndex >= 0 && memoryIndex + count <= es.transientMemory.length
					&& registryOffset >= 0 && registryOffset + count <= fontTables.operandStacks[registry].length) {
				for (int i = 0; i < count; i++) {
					fontTables.operandStacks[registry][registryOffset + i] = es.transientMemory[memoryIndex + i];
				}
				return;
			}
			return;
		}
		case 9: // abs
			es.pushValue(Math.abs(es.popValue()));
			return;
		case 10: { // add
			int n2 = es.popValue();
			es.pushValue(es.popValue() + n2);
			return;
		}
		case 11: { // sub
			int n2 = es.popValue();
			es.pushValue(es.popValue() - n2);
			return;
		}
		case 12:
		case 25: { // div
			int n2 = es.popValue();
			// Integer division truncates toward zero: 7 divided by -2 gives -3.
			es.pushValue(es.popValue() / n2);
			return;
		}
		case 13: { // load
			int count = es.popValue();
			int memoryIndex = es.popValue();
			int registry = es.popValue();
			// Unlike store, load always copies from the start of the registry array.
			if (registry >= 0 && registry < 3 && memoryIndex >= 0 && memoryIndex + count <= es.transientMemory.length
					&& count <= fontTables.operandStacks[registry].length) {
				for (int i = 0; i < count; i++) {
					es.transientMemory[memoryIndex + i] = fontTables.operandStacks[registry][i];
				}
				return;
			}
			return;
		}
		case 14: // neg
			es.pushValue(-es.popValue());
			return;
		case 15: { // eq
			int n1 = es.popValue();
			if (es.popValue() == n1) {
				es.pushValue(1);
				return;
			}
			es.pushValue(0);
			return;
		}
		case 16: // callothersubr
			// Java evaluates arguments left to right, so the index is the top value and the count
			// lies beneath it.
			callOtherSubroutine(es.popValue(), es.popValue(), p, es);
			return;
		case 18: // drop
			newStackSize = es.stackSize - 1;
			break;
		case 19:
		case 20: { // put
			int memoryIndex = es.popValue();
			// Pops the index first, then the value stored there.
			storeTransient(es.popValue(), memoryIndex, es);
			return;
		}
		case 21: // get
			es.pushValue(getTransient(es.popValue(), es));
			return;
		case 22: { // ifelse
			int v2 = es.popValue();
			int v1 = es.popValue();
			int s1 = es.popValue();
			int s2 = es.popValue();
			// Same selection as OtherSubr 27 phrased the other way: s1 wins only when v1 > v2.
			if (v1 <= v2) {
				es.pushValue(s2);
				return;
			}
			es.pushValue(s1);
			return;
		}
		case 23: // random
			pushRandomValue(es);
			return;
		case 24: { // mul
			int n2 = es.popValue();
			es.pushValue(es.popValue() * n2);
			return;
		}
		case 26: // sqrt
			// Fractions are truncated; a negative operand yields NaN, which the int cast turns
			// into 0.
			es.pushValue((int) Math.sqrt(es.popValue()));
			return;
		case 27: // dup
			es.pushValue(es.stack[es.stackSize - 1]);
			return;
		case 28: { // exch
			int tmp2 = es.stack[es.stackSize - 1];
			es.stack[es.stackSize - 1] = es.stack[es.stackSize - 2];
			es.stack[es.stackSize - 2] = tmp2;
			return;
		}
		case 29: { // index
			int[] stack = es.stack;
			int size = es.stackSize;
			int bias = stack[size - 1];
			// Replaces the top with the entry bias places below the next one, treating a negative
			// bias as 0; with a b c 1 on the stack the result is a b c b.
			stack[size - 1] = stack[size - 2 - (bias < 0 ? 0 : bias)];
			return;
		}
		case 30: { // roll
			int shift = es.popValue();
			int num = es.popValue();
			int base = es.stackSize - num;
			int save = es.stack[base];
			// incr is the step through the rolled window. Rolling a b c by num 3, shift 1 gives
			// incr 2 and ends as c a b.
			int incr = -shift % num;
			if (incr < 0)
				incr += num;
			int in1 = incr;
			int out1 = base;
			while (true) {
				int[] stack = es.stack;
				int from = base + in1;
				stack[out1] = stack[from];
				in1 += incr;
				if (in1 >= num)
					in1 -= num;
				if (in1 == 0) {
					stack[from] = save;
					return;
				}
				out1 = from;
			}
		}
		case 33: // setcurrentpoint
			newStackSize = 0;
			// Pops y then x; the break then clears the stack through newStackSize. The Path is not
			// moved.
			es.currentY = es.popValue();
			es.currentX = es.popValue();
			break;
		case 34: { // hflex
			int[] stack = es.stack;
			// Operands are read from the bottom of the stack, not popped. Both curves share the
			// height y2, and the glyph ends back at the starting y.
			int x1 = stack[0] + es.currentX;
			int y = es.currentY;
			int x2 = stack[1] + x1;
			int y2 = stack[2] + y;
			int x3 = stack[3] + x2;
			int x4 = stack[4] + x3;
			int x5 = stack[5] + x4;
			int x6 = stack[6] + x5;
			es.stackSize = 0;
			p.cubicTo(x1, y, x2, y2, x3, y2);
			p.cubicTo(x4, y2, x5, y, x6, y);
			es.pathOpen = true;
			es.currentX = x6;
			es.currentY = y;
			es.inFlex = false;
			return;
		}
		case 35: { // flex
			// The flex depth on top is dropped; the twelve deltas below it each chain from the
			// previous point.
			es.popValue();
			int[] stack = es.stack;
			int x1 = stack[0] + es.currentX;
			int y1 = stack[1] + es.currentY;
			int x2 = stack[2] + x1;
			int y2 = stack[3] + y1;
			int x3 = stack[4] + x2;
			int y3 = stack[5] + y2;
			int x4 = stack[6] + x3;
			int y4 = stack[7] + y3;
			int x5 = stack[8] + x4;
			int y5 = stack[9] + y4;
			int x6 = stack[10] + x5;
			int y6 = stack[11] + y5;
			es.stackSize = 0;
			p.cubicTo(x1, y1, x2, y2, x3, y3);
			p.cubicTo(x4, y4, x5, y5, x6, y6);
			es.pathOpen = true;
			es.currentX = x6;
			es.currentY = y6;
			es.inFlex = false;
			return;
		}
		case 36: { // hflex1
			int[] stack = es.stack;
			// Like hflex, but the two curves may leave the starting height by dy1 and dy5; the end
			// point returns to startY.
			int x1 = stack[0] + es.currentX;
			int startY = es.currentY;
			int y1 = stack[1] + startY;
			int x2 = stack[2] + x1;
			int y2 = stack[3] + y1;
			int x3 = stack[4] + x2;
			int x4 = stack[5] + x3;
			int x5 = stack[6] + x4;
			int y5 = stack[7] + y2;
			int x6 = stack[8] + x5;
			es.stackSize = 0;
			p.cubicTo(x1, y1, x2, y2, x3, y2);
			p.cubicTo(x4, y2, x5, y5, x6, startY);
			es.pathOpen = true;
			es.currentX = x6;
			es.currentY = startY;
			es.inFlex = false;
			return;
		}
		case 37: { // flex1
			int d6 = es.popValue();
			int[] stack = es.stack;
			int startX = es.currentX;
			int x1 = stack[0] + startX;
			int y1 = stack[1] + es.currentY;
			int x2 = stack[2] + x1;
			int y2 = stack[3] + y1;
			int x3 = stack[4] + x2;
			int y3 = stack[5] + y2;
			int x4 = stack[6] + x3;
			int y4 = stack[7] + y3;
			int x5 = stack[8] + x4;
			int y5 = stack[9] + y4;
			int endX;
			int endY;
			// The last delta goes along whichever axis the first five points moved further. A
			// start at (0,0) with x5 = 500 and y5 = 20 ends at (x5 + d6, 0).
			if (Math.abs(x5 - startX) > Math.abs(y5 - es.currentY)) {
				endY = es.currentY;
				endX = d6 + x5;
			} else {
				endX = es.currentX;
				endY = d6 + y5;
			}
			es.stackSize = 0;
			p.cubicTo(x1, y1, x2, y2, x3, y3);
			p.cubicTo(x4, y4, x5, y5, endX, endY);
			es.pathOpen = true;
			es.currentX = endX;
			es.currentY = endY;
			es.inFlex = false;
			return;
		}
		default:
			return;
		}
		// Applies the size chosen by cases that end with break, such as dotsection, drop and
		// setcurrentpoint.
		es.stackSize = newStackSize;
	}

	// return transientMemory[d1] or zero
	private int getTransient(int d1, ExecutionState executionState) {
		// Out-of-range indexes read as 0 instead of failing.
		if (d1 >= 0 && d1 < executionState.transientMemory.length) {
			return executionState.transientMemory[d1];
		}
		return 0;
	}

	// replace transientMemory[d1] with v1, if possible
	private void storeTransient(int v1, int d1, ExecutionState executionState) {
		// Out-of-range indexes are silently ignored.
		if (d1 >= 0 && d1 < executionState.transientMemory.length) {
			executionState.transientMemory[d1] = v1;
		}
	}

	// interpolate n values with their deltas using the weight vector, in 16.16 fixed point
	private void blendValues(int n, ExecutionState executionState) {
		int masters = fontTables.glyphCount;
		if (masters == 4) {
			int base = executionState.stackSize - (n << 2); /* point to first blend vector */
			int delt = base + n; /* point to first delta vert */
			int v0 = fontTables.glyphFlags[0];
			int v1 = fontTables.glyphFlags[1];
			int v2 = fontTables.glyphFlags[2];
			int v3 = fontTables.glyphFlags[3];
			for (int i = 0; i < n; ++i) {
				int v = executionState.stack[base + i];
				int i1 = v * v0 + (v + executionState.stack[delt]) * v1;
				int i2 = i1 + (v + executionState.stack[delt + 1]) * v2;
				// Addition binds tighter than the shift, so 32768 is added before the shift to
				// round the result.
				int i3 = i2 + (v + executionState.stack[delt + 2]) * v3 + 32768 >> 16;
				executionState.stack[base + i] = i3; // replace first of blend values with result
				delt += 3; // point to 1st delta vert of next blend vector
			}
		} else {
			int base = executionState.stackSize - masters * n; /* point to first blend vector */
			int delt = base + n; /* point to first delta vert */
			for (int i = 0; i < n; ++i) {
				int sum = executionState.stack[base + i] * fontTables.glyphFlags[0];
				for (int ir = 1; ir < fontTables.glyphCount; delt++, ir++)
					sum += (executionState.stack[base + i] + executionState.stack[delt]) * fontTables.glyphFlags[ir];
				// Each result overwrites the slot of its base value; callers lower stackSize
				// afterwards.
				executionState.stack[base + i] = sum + 32768 >> 16;
			}
		}
	}

	/**
	 * Runs the subroutine at the given index.
	 * 
	 * @param index
	 *            index of the subroutine
	 * @param subroutines
	 *            the subroutine index, may be null
	 */
	private boolean callSubroutine(ExecutionState executionState, Path p, InputStream charProg, int index,
			CharStringIndex subroutines) throws Exception {
		// A null index makes the call a no-op that still reports success.
		if (subroutines != null) {
			// false is returned only at the depth limit, and the calling loop then stops as well.
			if (executionState.subrDepth >= MAX_SUBR_DEPTH)
				return false;
			executionState.subrDepth++;
			try {
				// Cleared before each run so that a stale flag from an earlier subroutine cannot
				// trigger the escape completion below.
				executionState.incomplete = false;
				InputStream is = subroutines.openEntry(index, fontTables.subrOffsets[fontIndex]);
				// The loop's own result is discarded here, so an endchar inside a subroutine ends
				// only that subroutine's loop.
				runCharStringLoop(p, executionState, is, charStringType);
				if (executionState.incomplete)
					runOpcode(-1, executionState, charProg, charStringType, p);
			} finally {
				// Restores the depth even when the subroutine throws.
				executionState.subrDepth--;
			}
		}
		return true;
	}

	// consumes the optional leading width argument of a Type 2 charstring
	private void applyNominalWidth(int i, ExecutionState executionState, int type) {
		// i is the operator's expected argument count; exactly one extra value in a Type 2 program
		// is the width. For rmoveto with 30 10 20 on the stack, the width becomes 30 plus the
		// nominal width and the stack shifts to 10 20.
		if (executionState.stackSize == i + 1 && type == 2) {
			// A width set earlier is kept, but the extra operand is still removed.
			if (!executionState.widthSet) {
				executionState.advanceWidth = executionState.stack[0] + fontTables.advanceWidths[fontIndex];
			}
			for (int j = 0; j < executionState.stackSize - 1; j++)
				executionState.stack[j] = executionState.stack[j + 1];
			executionState.stackSize--;
			executionState.widthSet = true;
		}
	}

	public CharStringInterpreter(byte[] fontData, int length, int offset, int charStringType, int fontIndex,
			GlyphData fontTables, GlyphSource glyphSource) {
		super();
		this.fontData = fontData;
		this.length = length;
		this.offset = offset;
		this.charStringType = charStringType;
		this.fontIndex = fontIndex;
		this.fontTables = fontTables;
		this.glyphSource = glyphSource;
	}

	/**
	 * Keeps the low 16 bits, so the pushed value is always between 0 and 65535.
	 */
	private void pushRandomValue(ExecutionState ei) {
		if( random == null ) 
			random = new Random();
		ei.pushValue(random.nextInt() & 0xffff);
	}
	
	// the main loop for executing CharString programs
	private boolean runCharStringLoop(Path p, ExecutionState es, InputStream charProgStream, int type) throws Exception {
		int b0;
		while ((b0 = charProgStream.read()) != -1) {
			// Bytes 0 to 31 are operators; everything else starts an operand.
			if (b0 < 32) {
				switch (b0) {
				case 1: // hstem
				case 18: // hstemhm
					// Rounding the size down to an even count treats an odd leftover as a width; a
					// size of 5 becomes 4, and 5 == 4 + 1 consumes the width.
					applyNominalWidth(es.stackSize / 2 * 2, es, type); /* allow missing args */
					es.transformB = es.stack[1];
					es.transformA = es.stack[0];
					// Stems are counted as pairs, and hintmask and cntrmask later rely on this
					// count to size their mask bytes.
					es.hintCount += es.stackSize / 2;
					es.stackSize = 0;
					break;

				case 3: // vstem
				case 23: // vstemhm
					applyNominalWidth(es.stackSize / 2 * 2, es, type); /* allow missing args */
					es.savedTransformB = es.stack[1];
					es.savedTransformA = es.stack[0];
					es.hintCount += es.stackSize / 2;
					es.stackSize = 0;
					break;

				case 4: // vmoveto
					applyNominalWidth(1, es, type); /* flush previous stack, apply width if necessary */
					es.currentY += es.stack[0];
					es.stackSize = 0;
					// During Type 1 flex a moveto only updates the current point, which OtherSubr
					// 2 then records; otherwise any open contour is closed first.
					if (!es.inFlex) {
						if (es.pathOpen) {
							p.close();
							es.pathOpen = false;
						}
						p.moveTo(es.currentX, es.currentY);
					}
					break;

				case 5: // rlineto
					for (int i = 0; i < es.stackSize; i += 2)
						p.lineTo(es.currentX += es.stack[i], es.currentY += es.stack[i + 1]);
					es.stackSize = 0;
					es.pathOpen = true;
					break;

				case 6: // hlineto
				case 7: { // vlineto
					boolean val = (b0 == 6);
					// The axis alternates on each value, starting with x for hlineto and with y
					// for vlineto.
					for (int i = 0; i < es.stackSize; i++, val = !val) {
						if (val)
							p.lineTo(es.currentX += es.stack[i], es.currentY);
						else
							p.lineTo(es.currentX, es.currentY += es.stack[i]);
					}
					es.stackSize = 0;
					es.pathOpen = true;
					break;
				}

				case 9: // closepath
					if (es.pathOpen) {
						p.close();
						es.pathOpen = false;
					}
					es.stackSize = 0;
					break;

				case 10: // callsubr
					// The subroutine index is popped from the top of the stack.
					if (!callSubroutine(es, p, charProgStream, es.stack[--es.stackSize], fontTables.subroutines[fontIndex]))
						return false;
					break;

				case 11: // return
					return true; // end of charstring subroutine

				case 12: // escape
					// An escape byte at the very end of a subroutine marks it incomplete, so
					// callSubroutine reads the operator from the caller's stream.
					if (charProgStream.available() == 0) {
						es.incomplete = true;
						return true;
					}
					runOpcode(charProgStream.read(), es, charProgStream, type, p);
					break;

				case 13: // hsbw
					// stack[0] is the side-bearing x and stack[1] the width, and the vertical
					// position restarts at 0.
					es.advanceWidth = es.stack[1];
					es.currentX = es.startX = es.stack[0];
					es.lastY = 0;
					es.currentY = 0;
					es.stackSize = 0;
					break;

				case 14: // endchar
					if (type == 2) {
						int size = es.stackSize;
						if (size > 1) {
							// Four operands mean a seac without a width, so the defaults come from
							// glyphExtents and glyphCodes. Five operands first drop the width,
							// leaving the four seac values for escaped opcode 6.
							if (size == 4) { /* accent */
								if (!es.widthSet) {
									es.advanceWidth = fontTables.glyphExtents[fontIndex];
									es.startX = fontTables.glyphCodes[fontIndex];
									es.lastY = 0;
								}
							} else { /* width */
								applyNominalWidth(size - 1, es, type);
							}
							runOpcode(6, es, charProgStream, type, p);
						} else if (size == 0) {
							if (!es.widthSet)
								es.advanceWidth = fontTables.glyphExtents[fontIndex];
						} else {
							applyNominalWidth(0, es, type);
						}
					}

					if (es.pathOpen) {
						p.close();
						es.pathOpen = false;
					}
					es.stackSize = 0;
					// false tells the caller that the glyph is finished.
					return false; // end of charstring

				case 16: { // blend
					int n = es.popValue();
					blendValues(n, es);
					es.stackSize -= n;
					break;
				}

				case 19: // hintmask
					// Stem pairs left on the stack count as implicit vstems before the mask bytes
					// are skipped; 10 hints give (10 + 7) / 8 = 2 bytes.
					es.hintCount += es.stackSize / 2;
					es.stackSize = 0;
					charProgStream.skip((es.hintCount + 7) / 8);
					break;

				case 20: { // cntrmask
					int size = es.stackSize;
					es.hintCount += size / 2;
					// An odd operand count carries a width, applied through a synthetic sbw with
					// stack 0 0 width 0. An even count applies the default width only when no
					// width has been set yet.
					if (size != 0 && type == 2) {
						if ((size & 1) != 0) {
							int[] stack = es.stack;
							stack[2] = stack[0] + fontTables.advanceWidths[fontIndex];
							stack[0] = 0;
							stack[1] = 0;
							stack[3] = 0;
							es.stackSize = 4;
							runOpcode(7, es, charProgStream, type, p);
						} else if (!es.widthSet) {
							int[] stack = es.stack;
							stack[2] = fontTables.glyphExtents[fontIndex];
							stack[0] = 0;
							stack[1] = 0;
							stack[3] = 0;
							es.stackSize = 4;
							runOpcode(7, es, charProgStream, type, p);
						}
					}
					es.stackSize = 0;
					charProgStream.skip((es.hintCount + 7) / 8);
					break;
				}

				case 21: // rmoveto
					applyNominalWidth(2, es, type); /* flush previous stack, apply width if necessary */
					es.currentY += es.stack[1];
					es.currentX += es.stack[0];
					es.stackSize = 0;
					if (!es.inFlex) {
						if (es.pathOpen) {
							p.close();
							es.pathOpen = false;
						}
						p.moveTo(es.currentX, es.currentY);
					}
					break;

				case 22: // hmoveto
					applyNominalWidth(1, es, type); /* flush previous stack, apply width if necessary */
					es.currentX += es.stack[0];
					es.stackSize = 0;
					if (!es.inFlex) {
						if (es.pathOpen) {
							p.close();
							es.pathOpen = false;
						}
						p.moveTo(es.currentX, es.currentY);
					}
					break;

				case 25: { // rlinecurve: lines, then the last six values form a curve
					// Every pair except the last six values draws a line. The final six values are
					// moved to the stack bottom and drawn by the curve code below.
					int count = es.stackSize;
					for (int j = 0; j < count - 6; j += 2)
						p.lineTo(es.currentX += es.stack[j], es.currentY += es.stack[j + 1]);
					for (int ix = 0; ix < 6; ix++)
						es.stack[ix] = es.stack[ix + count - 6];
					es.stackSize = 6;
				} // intended fall through to rrcurveto
				case 8: // rrcurveto
				case 24: { // rcurveline
					int count = es.stackSize;
					// Each group of six is turned in place from deltas into absolute points. From
					// (0,0), the values 10 0 20 10 0 30 give controls (10,0) and (30,10) and end
					// at (30,40).
					for (int i = 0; i <= count - 6; i += 6) {
						es.stack[i] += es.currentX;
						es.stack[i + 1] += es.currentY;

						es.stack[i + 2] += es.stack[i];
						es.stack[i + 3] += es.stack[i + 1];

						es.stack[i + 4] += es.stack[i + 2];
						es.stack[i + 5] += es.stack[i + 3];

						es.currentX = es.stack[i + 4];
						es.currentY = es.stack[i + 5];

						p.cubicTo(es.stack[i], es.stack[i + 1], es.stack[i + 2], es.stack[i + 3], es.currentX,
								es.currentY);

						// Only for rcurveline: when exactly two values follow the last full curve,
						// they draw a closing line.
						if (es.stackSize == i + 8) {
							p.lineTo(es.currentX += es.stack[i + 6], es.currentY += es.stack[i + 7]);
						}
					}
					es.stackSize = 0;
					es.pathOpen = true;
					break;
				}

				case 26: { // vvcurveto
					int count = es.stackSize;
					int i = 0;
					while (i < count) {
						// Parity of the remaining count means only the first group can carry a
						// leading dx1, which makes it five values wide.
						boolean odd = ((count - i) & 1) != 0;
						int x1;
						int y1;
						int x2;
						int y2;
						int dy3;
						if (odd) {
							x1 = es.stack[i] + es.currentX;
							y1 = es.stack[i + 1] + es.currentY;
							x2 = es.stack[i + 2] + x1;
							y2 = es.stack[i + 3] + y1;
							dy3 = es.stack[i + 4];
						} else {
							x1 = es.currentX;
							y1 = es.stack[i] + es.currentY;
							x2 = es.stack[i + 1] + x1;
							y2 = es.stack[i + 2] + y1;
							dy3 = es.stack[i + 3];
						}
						int y3 = dy3 + y2;
						es.currentX = x2;
						es.currentY = y3;
						// The end point keeps the x of the second control point, so each curve
						// ends vertically.
						p.cubicTo(x1, y1, x2, y2, x2, y3);
						i += odd ? 5 : 4;
					}
					es.stackSize = 0;
					es.pathOpen = true;
					break;
				}

				case 27: { // hhcurveto
					int count = es.stackSize;
					for (int i = 0; i < count; i += 4) {
						int y1;
						// With an odd count, the leading dy1 in stack[0] applies to the first
						// curve only. For count 9 the first pass uses indexes 1 to 4, and i then
						// becomes 5, which leaves an even remainder.
						if (((count - i) & 1) != 0) {
							y1 = es.stack[0] + es.currentY;
							i++;
						} else {
							y1 = es.currentY;
						}
						int x1 = es.stack[i] + es.currentX;
						int x2 = es.stack[i + 1] + x1;
						int y2 = es.stack[i + 2] + y1;
						int x3 = es.currentX = es.stack[i + 3] + x2;
						es.currentY = y2;
						p.cubicTo(x1, y1, x2, y2, x3, y2);
					}
					es.stackSize = 0;
					es.pathOpen = true;
					break;
				}

				case 28: // shortint
					// Two big-endian bytes are sign-extended through the short cast; 0xFF 0x9C
					// gives -100.
					es.pushValue((short) (charProgStream.read() << 8 & 0xff00 | charProgStream.read()));
					break;

				case 29: // callgsubr
					// Global subroutines are looked up in fontTables.charStrings rather than in
					// the per-font subroutines.
					if (!callSubroutine(es, p, charProgStream, es.stack[--es.stackSize], fontTables.charStrings))
						return false;
					break;

				case 30: // vhcurveto
				case 31: { // hvcurveto
					boolean val = (b0 == 31);
					int count = es.stackSize;
					// Groups alternate between horizontal and vertical starting tangents. A single
					// leftover fifth value in the last group sets the end point's other
					// coordinate; hvcurveto with five values gives x3 = stack[4] + x2.
					for (int i = 0; i <= count - 4; i += 4) {
						int x1;
						int y1;
						int x2;
						int y2;
						int x3;
						int y3;
						if (val) {
							x1 = es.stack[i] + es.currentX;
							y1 = es.currentY;
							x2 = es.stack[i + 1] + x1;
							y2 = es.stack[i + 2] + y1;
							y3 = es.stack[i + 3] + y2;
							x3 = (i + 5 == count) ? es.stack[i + 4] + x2 : x2;
							val = false;
						} else {
							x1 = es.currentX;
							y1 = es.stack[i] + es.currentY;
							x2 = es.stack[i + 1] + x1;
							y2 = es.stack[i + 2] + y1;
							x3 = es.stack[i + 3] + x2;
							y3 = (i + 5 == count) ? es.stack[i + 4] + y2 : y2;
							val = true;
						}
						es.currentX = x3;
						es.currentY = y3;
						p.cubicTo(x1, y1, x2, y2, x3, y3);
					}
					es.stackSize = 0;
					es.pathOpen = true;
					break;
				}

				default:
					break;
				}
			} else {
				// Bytes 32 to 255 always start a number, and readNumber reads any following bytes
				// it needs.
				es.pushValue(readNumber(charProgStream, b0));
			}

		}
		
		// A stream that runs out without endchar reports true, as a subroutine that reached its
		// end does.
		return true;
	}
}
