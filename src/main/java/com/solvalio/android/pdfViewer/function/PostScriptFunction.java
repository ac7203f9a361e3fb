/*
 * Runs a PDF type 4 calculator function. The constructor parses the stream text from its first '{'
 * into a token tree of Doubles, operator Strings and nested Lists. createEvaluator returns an
 * evaluator that pushes the clamped inputs onto a double stack, walks the tree, and pops one
 * result per range entry. A List token is always taken as the operand of if or ifelse and consumes
 * the tokens after it. Each evaluator owns its stack, so separate evaluators of one function do
 * not share state.
 */
package com.solvalio.android.pdfViewer.function;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * PostScript calculator function (type 4): the stream holds a procedure of arithmetic, relational,
 * boolean and stack operators with if and ifelse, run on the inputs. Booleans are 1 and 0.
 */
public class PostScriptFunction extends FunctionBase {

	/**
	 * Parsed once and only read by every evaluator created from this function.
	 */
	private List<Object> program;

	public PostScriptFunction(PDFStream stream) throws PDFException {
		super(stream);
		// Range is checked up front because evaluate pops exactly range.length results.
		if (range == null)
			throw new PDFException("Missing function range.");
		String text = new String(stream.getDecodedData(), StandardCharsets.ISO_8859_1);
		// Boxed in an array so that recursive parse calls can report how far they read. Text
		// before the first brace is skipped; with no brace at all, indexOf gives -1, which becomes
		// 0 here.
		int[] position = { text.indexOf('{') + 1 };
		if (position[0] == 0)
			throw new PDFException("Invalid PostScript function.");
		program = parse(text, position);
	}

	/**
	 * Reads the tokens up to the closing brace; nested procedures become lists.
	 */
	private static List<Object> parse(String text, int[] position) {
		List<Object> tokens = new ArrayList<Object>();
		int p = position[0];
		while (p < text.length()) {
			char c = text.charAt(p);
			if (Character.isWhitespace(c)) {
				p++;
			} else if (c == '{') {
				position[0] = p + 1;
				// The nested call starts after the '{' and leaves position after its matching '}',
				// where this loop continues.
				tokens.add(parse(text, position));
				p = position[0];
			} else if (c == '}') {
				p++;
				// Ends this procedure. Running out of text also ends it, so a missing closing
				// brace is tolerated.
				break;
			} else {
				int start = p;
				// A token ends at a brace or at a space, tab, CR, LF or form feed, so "2{" splits
				// into "2" and a procedure.
				while (p < text.length() && "{} \t\r\n\f".indexOf(text.charAt(p)) < 0)
					p++;
				String token = text.substring(start, p);
				try {
					// Anything Double.valueOf accepts becomes a number, including forms such as
					// "1e3"; everything else, true and false included, stays an operator name.
					tokens.add(Double.valueOf(token));
				} catch (NumberFormatException e) {
					tokens.add(token);
				}
			}
		}
		position[0] = p;
		return tokens;
	}

	@Override
	public FunctionEvaluator createEvaluator() {
		return new FunctionEvaluator() {
			// Fixed at 100 entries; push throws on overflow instead of growing the array.
			double[] stack = new double[100];
			int size;

			@Override
			public float[] evaluate(float[] in, float[] out) throws PDFException {
				// Reset so that values left by an earlier call, including one that threw, do not
				// carry into this one.
				size = 0;
				// Inputs are pushed in order, so the first input ends up deepest.
				for (int i = 0; i < domain.length; i++)
					push(Math.max(domain[i][0], Math.min(domain[i][1], in[i])));
				run(program);
				if (out == null || out.length != range.length)
					out = new float[range.length];
				// Checked before popping; any extra values below the results are ignored.
				if (size < range.length)
					throw new PDFException("PostScript function left too few results.");
				// Popped from the top down, so the last value pushed becomes the last output.
				// Example: a stack of 0.2 0.7 with two range entries yields out = {0.2, 0.7}.
				for (int j = range.length - 1; j >= 0; j--)
					out[j] = (float) Math.max(range[j][0], Math.min(range[j][1], pop()));
				return out;
			}

			private void push(double value) throws PDFException {
				if (size == stack.length)
					throw new PDFException("PostScript function stack overflow.");
				stack[size++] = value;
			}

			private double pop() throws PDFException {
				if (size == 0)
					throw new PDFException("PostScript function stack underflow.");
				return stack[--size];
			}

			private void run(List<Object> procedure) throws PDFException {
				for (int i = 0; i < procedure.size(); i++) {
					Object token = procedure.get(i);
					if (token instanceof Double) {
						push(((Double) token).doubleValue());
					} else if (token instanceof List) {
						@SuppressWarnings("unchecked")
						List<Object> thenPart = (List<Object>) token;
						// A procedure directly followed by another procedure is treated as ifelse,
						// otherwise as if. The condition was pushed before the procedures, so it
						// is on top of the stack when they are reached.
						Object next = i + 1 < procedure.size() ? procedure.get(i + 1) : null;
						if (next instanceof List) {
							// {then} {else} ifelse
							@SuppressWarnings("unchecked")
							List<Object> elsePart = (List<Object>) next;
							// Skips the else list and the token after it, which is taken to be the
							// ifelse name and is not read.
							i += 2;
							run(pop() != 0 ? thenPart : elsePart);
						} else {
							// {then} if
							i++;
							// Any nonzero value counts as true; the i++ above has already stepped
							// past the if name.
							if (pop() != 0)
								run(thenPart);
						}
					} else {
						operator((String) token);
					}
				}
			}

			private void operator(String op) throws PDFException {
				double b, a;
				// The right operand is popped first, so "5 3 sub" sets b = 3 and pushes 5 - 3 = 2.
				switch (op) {
				case "add": b = pop(); push(pop() + b); break;
				case "sub": b = pop(); push(pop() - b); break;
				case "mul": b = pop(); push(pop() * b); break;
				case "div": b = pop(); push(pop() / b); break;
				// idiv and mod truncate both operands to long before dividing; a zero divisor
				// throws Java's ArithmeticException rather than a PDFException.
				case "idiv": b = pop(); push((long) pop() / (long) b); break;
				case "mod": b = pop(); push((long) pop() % (long) b); break;
				case "neg": push(-pop()); break;
				case "abs": push(Math.abs(pop())); break;
				case "ceiling": push(Math.ceil(pop())); break;
				case "floor": push(Math.floor(pop())); break;
				// Halves round up: 2.5 becomes 3 and -2.5 becomes -2.
				case "round": push(Math.floor(pop() + 0.5)); break;
				case "truncate": case "cvi": a = pop(); push(a < 0 ? Math.ceil(a) : Math.floor(a)); break;
				case "cvr": break;
				case "sqrt": push(Math.sqrt(pop())); break;
				// sin and cos take degrees, as in PostScript.
				case "sin": push(Math.sin(Math.toRadians(pop()))); break;
				case "cos": push(Math.cos(Math.toRadians(pop()))); break;
				// Gives the angle of num/den in degrees, shifted into 0..360. Example: "1 -1 atan"
				// gives 135.
				case "atan": b = pop(); a = Math.toDegrees(Math.atan2(pop(), b)); push(a < 0 ? a + 360 : a); break;
				case "exp": b = pop(); push(Math.pow(pop(), b)); break;
				case "ln": push(Math.log(pop())); break;
				case "log": push(Math.log10(pop())); break;
				// Equality does not depend on operand order, so both operands are popped inline.
				case "eq": push(pop() == pop() ? 1 : 0); break;
				case "ne": push(pop() != pop() ? 1 : 0); break;
				case "gt": b = pop(); push(pop() > b ? 1 : 0); break;
				case "ge": b = pop(); push(pop() >= b ? 1 : 0); break;
				case "lt": b = pop(); push(pop() < b ? 1 : 0); break;
				case "le": b = pop(); push(pop() <= b ? 1 : 0); break;
				case "and": b = pop(); push((long) pop() & (long) b); break;
				case "or": b = pop(); push((long) pop() | (long) b); break;
				case "xor": b = pop(); push((long) pop() ^ (long) b); break;
				// The booleans 0 and 1 swap. Any other value is truncated to long and bitwise
				// complemented, so "5 not" gives -6.
				case "not": a = pop(); push(a == 0 ? 1 : a == 1 ? 0 : ~(long) a); break;
				// A negative count shifts right arithmetically: "16 -2 bitshift" gives 4.
				case "bitshift": b = pop(); a = pop(); push(b >= 0 ? (long) a << (long) b : (long) a >> (long) -b); break;
				case "true": push(1); break;
				case "false": push(0); break;
				case "pop": pop(); break;
				case "dup": a = pop(); push(a); push(a); break;
				case "exch": b = pop(); a = pop(); push(b); push(a); break;
				case "copy": {
					// Pushes copies of the top n entries in their order: "1 2 2 copy" leaves 1 2 1
					// 2. The reads stay valid because each push writes above the entries being
					// copied.
					int n = (int) pop();
					if (n < 0 || n > size)
						throw new PDFException("PostScript function stack underflow.");
					int start = size - n;
					for (int k = 0; k < n; k++)
						push(stack[start + k]);
					break;
				}
				case "index": {
					int n = (int) pop();
					if (n < 0 || n >= size)
						throw new PDFException("PostScript function stack underflow.");
					// n counts down from the top, so "0 index" duplicates the top entry.
					push(stack[size - 1 - n]);
					break;
				}
				case "roll": {
					int j = (int) pop();
					int n = (int) pop();
					if (n < 0 || n > size)
						throw new PDFException("PostScript function stack underflow.");
					if (n > 0) {
						// Normalises j into 0..n-1 so that negative rolls work (j = -1 with n = 3
						// becomes 2). Each of the top n entries then moves j places toward the
						// top, wrapping around: "1 2 3 3 1 roll" gives 3 1 2.
						j = ((j % n) + n) % n;
						double[] part = new double[n];
						for (int k = 0; k < n; k++)
							part[(k + j) % n] = stack[size - n + k];
						System.arraycopy(part, 0, stack, size - n, n);
					}
					break;
				}
				default:
					throw new PDFException("Unknown PostScript operator: " + op);
				}
			}
		};
	}
}
