/*
 * Turns a list of text items into plain text or into word tokens. Each public getter sorts the
 * item list in place by natural order and groups the items with ShapeBuilder.mergeRuns. getText
 * joins the groups' text with line separators, and getTokens and getSplitWords return position
 * objects for whole groups or single words. getCleanTokens returns word strings with quotes and
 * periods stripped. A null list yields an empty result.
 */
package com.solvalio.android.pdf.columns;

import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

public class TextExtractor {
    /**
     * The caller's list, sorted in place by each getter, so its elements must be mutually
     * Comparable.
     */
    private Vector items;
    /**
     * Characters that end a word in getSplitWords and getCleanTokens; a delimiter is never part of
     * a token.
     */
    private String wordDelimiters = " ,/;\n><():?&";
    /**
     * The plain double quote is in both arrays, so it is stripped at either end of a word.
     */
    private char openQuotes[] = {'"', '\u201C', '\u2018', '\u201A'};
    private char closeQuotes[] = {'"', '\u201D', '\u2019', '\u201B'};
    private String periodSuffix = ".";
    private static final String lineSeparator = System.getProperty("line.separator");

    public String getText() {
        StringBuffer sbRes = new StringBuffer();
        if (items != null) {
            Collections.sort(items);
            appendTo(items, sbRes);
        }
        return sbRes.toString();
    }

    /**
     * Does not sort; getText and getCleanTokens sort before calling it. Each merged group is
     * followed by one line separator, including the last.
     */
    public void appendTo(Vector aItems, StringBuffer sbRes) {
        Vector builders = ShapeBuilder.mergeRuns(aItems, true);
        for (int i = 0; i < builders.size(); i++) {
            ShapeBuilder builder = (ShapeBuilder) builders.get(i);
            sbRes.append(builder.getText());
            sbRes.append(lineSeparator);
        }
    }

    private boolean containsChar(char list[], char c) {
        for (int i = 0; i < list.length; i++) {
            if (list[i] == c) {
                return true;
            }
        }
        return false;
    }

    public TextExtractor(Vector aItems) {
        items = aItems;
    }

    public Vector getTokens() {
        Vector tokens = new Vector();
        if (items != null) {
            Collections.sort(items);
            // Passes true to mergeRuns, as getText does, so there is one token per line of getText
            // output.
            Vector builders = ShapeBuilder.mergeRuns(items, true);
            for (int i = 0; i < builders.size(); i++) {
                ShapeBuilder builder = (ShapeBuilder) builders.get(i);
                tokens.add(builder.toTextPosition());
            }
        }
        return tokens;
    }

    public Vector getSplitWords() {
        Vector tokens = new Vector();
        if (items != null) {
            Collections.sort(items);
            // Merges with false, unlike getText and getTokens.
            Vector builders = ShapeBuilder.mergeRuns(items, false);
            for (int i = 0; i < builders.size(); i++) {
                int start = 0;
                ShapeBuilder builder = (ShapeBuilder) builders.get(i);
                String text = builder.getText();
                // Example: "a,,b" gives run [0,1) at index 1, skips the empty run at index 2, and
                // the tail adds [3,4). Words never span two groups.
                for (int k = 0; k < text.length(); k++) {
                    if (wordDelimiters.indexOf(text.charAt(k)) == -1) {
                        continue;
                    }
                    if (start != k) {
                        tokens.add(builder.subRun(start, k).toTextPosition());
                    }
                    start = k + 1;
                }
                if (start != text.length()) {
                    tokens.add(builder.subRun(start, text.length()).toTextPosition());
                }
            }
        }
        return tokens;
    }

    public Vector getCleanTokens() {
        Vector tokens = new Vector();
        if (items != null) {
            Collections.sort(items);
            StringBuffer buffer = new StringBuffer();
            appendTo(items, buffer);
            // Tokenizes the joined text, so the line separators added by appendTo also split words
            // where they contain a delimiter.
            for (StringTokenizer iterator = new StringTokenizer(buffer.toString(), wordDelimiters, false); iterator.hasMoreElements(); ) {
                String word = iterator.nextElement()
                        .toString();
                // Strips every trailing period first, then leading opening quotes, then trailing
                // closing quotes, then trailing periods again; a word such as "end." becomes end
                for (; word.length() > 0 && word.endsWith(periodSuffix);
                        word = word.substring(0, word.length() - 1))
                    ;
                for (; word.length() > 0 && containsChar(openQuotes, word.charAt(0)); word = word.substring(1))
                    ;
                for (; word.length() > 0 &&
                        containsChar(closeQuotes, word.charAt(word.length() - 1));
                        word = word.substring(0, word.length() - 1))
                    ;
                // The second period pass handles a quoted "Hi." whose period is only exposed after
                // the closing quote is removed.
                for (; word.length() > 0 && word.endsWith(periodSuffix);
                        word = word.substring(0, word.length() - 1))
                    ;
                // Words made only of periods and quotes end up empty and are dropped.
                if (word.length() >= 1) {
                    tokens.add(word);
                }
            }
        }
        return tokens;
    }
}
