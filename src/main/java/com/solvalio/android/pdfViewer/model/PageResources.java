/*
 * Models the resources of one node in a page tree, with one ResourceNamer per resource category
 * and a parent link, so that name lookups and resource creation fall back to ancestor nodes.
 * Objects are added through the rewrite methods. These first make sure this node owns a Resources
 * dictionary, seeding it from the nearest ancestor that has one, and then ask the category namer
 * for a name. The collect and remap methods work as a pair: collect groups references from many
 * nodes into a shared table, and remap matches each node's references against those groups to
 * build an old-to-new reference table. Merging one Resources dictionary into another yields a
 * table of renamed names per category, which rewriteContent applies to a content stream's Tf, Do
 * and gs operands, while inheritResources copies ancestor categories down onto a page.
 */
package com.solvalio.android.pdfViewer.model;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfReference;
import com.solvalio.android.pdf.content.Lexer;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class PageResources {

    /**
     * Built on first use and then shared: every later call returns the same array instance, and
     * that instance is placed into every dictionary that receives the default ProcSet.
     */
    private static PdfArray defaultProcSet = null;

    /**
     * The next node up the chain, which the find methods search when a name is missing here; it is
     * null at the root.
     */
    private PageResources parent;
    /**
     * The constructor always runs loadCategories, and both of its branches assign all seven
     * namers.
     */
    private ResourceNamer xObjects;
    private ResourceNamer fonts;
    private ResourceNamer extGStates;
    private ResourceNamer colorSpaces;
    private ResourceNamer patterns;
    private ResourceNamer properties;
    private ResourceNamer shadings;

    /**
     * The Resources dictionary owned by this node, or null until getOrCreateResources is asked to
     * create one.
     */
    private PdfDictionary resources;
    /**
     * Holds whatever the dictionary had under ProcSet, which may be null or a non-array value, or
     * the shared default when the node had no dictionary.
     */
    private PdfObject procSetObject;

    /**
     * Returns the existing dictionary untouched, or null when none exists and create is false.
     * When creating, the new dictionary is stored under Resources in inParent first. Its contents
     * come only from the nearest ancestor that owns resources, not from every ancestor.
     */
    public PdfDictionary getOrCreateResources(PdfDictionary inParent, boolean create) throws PDFException {

        if (resources == null && create) {
            resources = new PdfDictionary();
            inParent.put("Resources", resources);

            PageResources p = findParentWithResources();
            if (p != null) {
                // Each namer here receives the ancestor's namer for the same category together
                // with the new dictionary. The seven calls cover the seven categories that
                // loadCategories builds.
                xObjects.copyResourcesFrom(p.xObjects, resources);
                extGStates.copyResourcesFrom(p.extGStates, resources);
                colorSpaces.copyResourcesFrom(p.colorSpaces, resources);
                patterns.copyResourcesFrom(p.patterns, resources);
                fonts.copyResourcesFrom(p.fonts, resources);
                shadings.copyResourcesFrom(p.shadings, resources);
                properties.copyResourcesFrom(p.properties, resources);

                // The ancestor's ProcSet is copied only when it resolves to an array, so later
                // edits to this node's list leave the ancestor's list alone. Any other value falls
                // through to the shared default below.
                if (p.procSetObject != null) {
                    PdfObject ses = p.procSetObject.resolve();
                    if ((ses != null) && ses instanceof PdfArray) {
                        procSetObject = ((PdfArray) ses).copy();
                    }
                }

                if (procSetObject == null) {
                    procSetObject = getDefaultProcSet();
                }

                // ProcSet is written only on this path; with no ancestor owning resources, the new
                // dictionary is returned empty.
                resources.put("ProcSet", procSetObject);
            }
        }

        return resources;
    }

    /**
     * Starts at the parent, so this node itself is never returned, and yields the first ancestor
     * whose resources field is set, or null.
     */
    private PageResources findParentWithResources() throws PDFException {
        PageResources p = parent;
        while (p != null) {
            if (p.resources != null) return p;
            p = p.parent;
        }
        return null;
    }

    public String rewriteImage(PdfDictionary inParent, PdfReference imgStmRef) throws PDFException {

        // We need to add an entry to the current Resources/XObject dictionary. Let's find out
        // if we have a Resources dictionary, if not, we will add one. Inherit resources
        // from parent pages's Resources dictionaries if they exist.
        PdfDictionary res = getOrCreateResources(inParent, true);
        // The Img prefix here and the Frm prefix in rewriteForm are the only difference between
        // the two methods; both register the reference in the same XObject namer.
        return xObjects.assignNameWithPrefix(imgStmRef, res, "Img");
    }

    public String rewriteForm(PdfDictionary inParent, PdfReference imgStmRef) throws PDFException {
        // We need to add an entry to the current Resources/XObject dictionary. Let's find out
        // if we have a Resources dictionary, if not, we will add one. Inherit resources
        // from parent pages's Resources dictionaries if they exist.
        PdfDictionary res = getOrCreateResources(inParent, true);
        return xObjects.assignNameWithPrefix(imgStmRef, res, "Frm");
    }

    /**
     * Searches only the ColorSpace category, first here and then up the parent chain, and returns
     * null when no node has the name.
     */
    public PdfObject findResourceValue(String nm) throws PDFException {
        PdfObject sp = colorSpaces.getResource(nm);

        if (sp == null && parent != null) {
            sp = parent.findResourceValue(nm);
        }

        return sp;
    }

    /**
     * Each find method follows the same pattern: this node's namer is asked through
     * findFontDictionary, and on null the search recurses into the parent. The nearest node
     * defining the name therefore wins, and null means no node in the chain defines it.
     */
    public PdfDictionary findFont(String nm) throws PDFException {
        PdfDictionary fnt = fonts.findFontDictionary(nm);

        if (fnt == null && parent != null) {
            fnt = parent.findFont(nm);
        }

        return fnt;
    }

    public PdfDictionary findShading(String nm) throws PDFException {
        PdfDictionary fnt = shadings.findFontDictionary(nm);

        if (fnt == null && parent != null) {
            fnt = parent.findShading(nm);
        }

        return fnt;
    }

    public PdfDictionary findPattern(String nm) throws PDFException {
        PdfDictionary fnt = patterns.findFontDictionary(nm);

        if (fnt == null && parent != null) {
            fnt = parent.findPattern(nm);
        }

        return fnt;
    }

    public PdfDictionary findXObject(String nm) throws PDFException {
        PdfDictionary fnt = xObjects.findFontDictionary(nm);

        if (fnt == null && parent != null) {
            fnt = parent.findXObject(nm);
        }

        return fnt;
    }

    public PdfDictionary findExtGState(String nm) throws PDFException {
        PdfDictionary fnt = extGStates.findFontDictionary(nm);

        if (fnt == null && parent != null) {
            fnt = parent.findExtGState(nm);
        }

        return fnt;
    }

    public PdfDictionary findProperties(String nm) throws PDFException {
        PdfDictionary pr = properties.findFontDictionary(nm);

        if (pr == null && parent != null) {
            pr = parent.findProperties(nm);
        }

        return pr;
    }

    /**
     * As with images and forms, a Resources dictionary for this node is ensured first, and then
     * the category namer picks the name without any prefix argument.
     */
    public String rewriteFont(PdfDictionary self, PdfReference fontRef2) throws PDFException {
        PdfDictionary res = getOrCreateResources(self, true);
        return fonts.assignName(fontRef2, res);
    }

    public String rewritePattern(PdfDictionary self, PdfReference patternRef) throws PDFException {
        PdfDictionary res = getOrCreateResources(self, true);
        return patterns.assignName(patternRef, res);
    }

    public String rewriteExtGState(PdfDictionary self, PdfReference gsRef) throws PDFException {
        PdfDictionary res = getOrCreateResources(self, true);
        return extGStates.assignName(gsRef, res);
    }

    /**
     * Each namer is built with its category key and a short prefix; a category that is absent from
     * res reaches the namer as null.
     */
    public void loadCategories(PdfDictionary res) throws PDFException {

        PdfObject ps;
        if (res != null) {
            patterns = new ResourceNamer((PdfDictionary) res.getResolvedIgnoreCase("Pattern"), "Pattern", "P");
            extGStates = new ResourceNamer((PdfDictionary) res.getResolvedIgnoreCase("ExtGState"), "ExtGState", "GS");
            properties = new ResourceNamer((PdfDictionary) res.getResolvedIgnoreCase("Properties"), "Properties", "PR");

            fonts = new ResourceNamer((PdfDictionary) res.getResolvedIgnoreCase("Font"), "Font", "F");
            shadings = new ResourceNamer((PdfDictionary) res.getResolvedIgnoreCase("Shading"), "Shading", "sh");
            colorSpaces = new ResourceNamer((PdfDictionary) res.getResolvedIgnoreCase("ColorSpace"), "ColorSpace", "cs");
            xObjects = new ResourceNamer((PdfDictionary) res.getResolvedIgnoreCase("XObject"), "XObject", "xo");
            ps = res.getResolvedIgnoreCase("ProcSet");
        } else {
            patterns = new ResourceNamer(null, "Pattern", "P");
            extGStates = new ResourceNamer(null, "ExtGState", "GS");
            properties = new ResourceNamer(null, "Properties", "PR");

            fonts = new ResourceNamer(null, "Font", "F");
            colorSpaces = new ResourceNamer(null, "ColorSpace", "cs");
            shadings = new ResourceNamer(null, "Shading", "sh");
            xObjects = new ResourceNamer(null, "XObject", "xo");
            // With no dictionary, every namer starts empty and the node takes the shared default
            // ProcSet.
            ps = getDefaultProcSet();
        }

        procSetObject = ps;

    }


    /**
     * Parent and own dictionary are stored before loadCategories runs, so the namers and ProcSet
     * reflect that possibly null dictionary.
     */
    public PageResources(PageResources par, PdfDictionary ownResources) throws PDFException {
        parent = par;
        resources = ownResources;

        loadCategories(ownResources);
    }

    private static PdfArray getDefaultProcSet() {
        // Send all procs
        if (defaultProcSet == null) {
            // Five procedure-set names are added once; later calls skip this block.
            defaultProcSet = new PdfArray();
            defaultProcSet.add(new PdfName("PDF"));
            defaultProcSet.add(new PdfName("Text"));
            defaultProcSet.add(new PdfName("ImageB"));
            defaultProcSet.add(new PdfName("ImageC"));
            defaultProcSet.add(new PdfName("ImageI"));
        }

        return defaultProcSet;
    }


    // Groups the XObject stream references by object number
    public void collectXObjects(Hashtable myTrees) throws PDFException {

        if (xObjects == null) {
            return;
        }

        Vector xStmRefs = xObjects.listNames();
        if (xStmRefs == null || xStmRefs.size() == 0) return;

        for (int i = 0; i < xStmRefs.size(); i++) {
            // Each entry listed by the namer is cast to a reference, so the namer is expected to
            // list references only.
            PdfReference stRef = (PdfReference) xStmRefs.get(i);
            PdfObject ob = stRef.resolve();

            if (ob instanceof PDFStream) {
                PDFStream st = (PDFStream) ob;
                Integer num = new Integer(st.getObjectNumber());

                Object existing = myTrees.get(num);
                // A group starts as a single reference and becomes a HashSet only when a second,
                // unequal reference arrives; a reference equal to the stored one changes nothing.
                // Example: references A and B to object 12 turn entry 12 from A into {A, B}.
                if (existing == null) {
                    myTrees.put(num, stRef);
                } else if (existing instanceof HashSet) {
                    ((HashSet) existing).add(stRef);
                } else if (existing instanceof PdfReference) {
                    if (!stRef.equals(existing)) {
                        HashSet hs = new HashSet();
                        hs.add(existing);
                        hs.add(stRef);
                        myTrees.put(num, hs);
                    }
                }
            }
        }
    }

    /**
     * Fills remap with pairs that map each XObject reference of this node and its ancestors to a
     * member of the matching myTrees group whose resolved object is sameAs its own. Ancestors are
     * processed first, and references already in remap are skipped, so the first match recorded
     * for a reference stands.
     */
    public void remapXObjects(Hashtable myTrees, Hashtable remap) throws PDFException {
        if (xObjects != null) {

            // An empty table has nothing to match against, so ancestors are not visited either.
            if (myTrees == null || myTrees.size() == 0) return;

            if (parent != null) {
                parent.remapXObjects(myTrees, remap);
            }

            Vector xStmRefs = xObjects.listNames();
            if (xStmRefs == null || xStmRefs.size() == 0) return;

            for (int i = 0; i < xStmRefs.size(); i++) {
                PdfReference stRef = (PdfReference) xStmRefs.get(i);
                if (remap.get(stRef) != null) {
                    continue; // already remapped
                }

                PdfObject ob = stRef.resolve();

                if (ob instanceof PDFStream) {
                    PDFStream st = (PDFStream) ob;

                    Object existing = myTrees.get(new Integer(st.getObjectNumber()));

                    // The first member in set iteration order that matches is chosen. When none
                    // matches, no entry is recorded for this reference.
                    if (existing instanceof Set) {
                        // Need to sameAs on this one
                        Iterator it = ((Set) existing).iterator();
                        while (it.hasNext()) {
                            PdfReference ref = (PdfReference) it.next();
                            if (ob.sameAs(ref.resolve())) {
                                remap.put(stRef, ref);
                                break;
                            }
                        }
                    } else if (existing instanceof PdfReference) {
                        PdfReference ref = (PdfReference) existing;
                        if (ob.sameAs(ref.resolve())) {
                            remap.put(stRef, ref);
                        }
                    }
                }
            }
        }
    }

    public ResourceNamer getFonts() {
        return fonts;
    }

    public void collectFonts(Hashtable myFonts) throws PDFException {
        /**
         * Collect fonts based on base font name
         *
         * Hashtable - name -> PdfReference or Set(PdfReference)
         */

        if (fonts == null) {
            return;
        }

        Vector fRefs = fonts.listNames();
        if (fRefs == null || fRefs.size() == 0) return;

        for (int i = 0; i < fRefs.size(); i++) {
            PdfReference fRef = (PdfReference) fRefs.get(i);

            PdfObject ob = fRef.resolve();
            if (ob instanceof PdfDictionary) {
                PdfDictionary f = (PdfDictionary) ob;
                // De-reference basefont
                PdfObject bf = f.getResolvedIgnoreCase("BaseFont");

                // Only fonts whose BaseFont resolves to a name are grouped, so fonts without one
                // never enter the table and are never remapped.
                if (bf != null && bf instanceof PdfName) {
                    String s = bf.stringValue();

                    // Grouping works as in collectXObjects: a single reference first, then a
                    // HashSet once a second, unequal reference shares the base name.
                    Object existing = myFonts.get(s);
                    if (existing == null) {
                        myFonts.put(s, fRef);
                    } else if (existing instanceof HashSet) {
                        ((HashSet) existing).add(fRef);
                    } else if (existing instanceof PdfReference) {
                        if (!fRef.equals(existing)) {
                            HashSet hs = new HashSet();
                            hs.add(existing);
                            hs.add(fRef);
                            myFonts.put(s, hs);
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors remapXObjects but groups by base font name: ancestors go first, already mapped
     * references are skipped, and a font is mapped only to a group member whose resolved
     * dictionary is sameAs its own.
     */
    public void remapFonts(Hashtable myFonts, Hashtable remap) throws PDFException {

        if (fonts != null) {

            if (myFonts == null || myFonts.size() == 0) return;

            if (parent != null) {
                parent.remapFonts(myFonts, remap);
            }

            Vector fRefs = fonts.listNames();
            if (fRefs == null || fRefs.size() == 0) return;

            for (int i = 0; i < fRefs.size(); i++) {
                PdfReference fRef = (PdfReference) fRefs.get(i);
                if (remap.get(fRef) != null) {
                    continue; // already remapped
                }

                PdfObject ob = fRef.resolve();
                if (ob instanceof PdfDictionary) {

                    PdfDictionary f = (PdfDictionary) ob;
                    // De-reference basefont
                    PdfObject bf = f.getResolvedIgnoreCase("BaseFont");

                    if (bf != null && bf instanceof PdfName) {
                        String s = bf.stringValue();
                        Object existing = myFonts.get(s);

                        if (existing instanceof Set) {
                            // Need to sameAs on this one
                            Iterator it = ((Set) existing).iterator();
                            while (it.hasNext()) {
                                PdfReference ref = (PdfReference) it.next();
                                if (ob.sameAs(ref.resolve())) {
                                    remap.put(fRef, ref);
                                    break;
                                }
                            }
                        } else if (existing instanceof PdfReference) {
                            PdfReference ref = (PdfReference) existing;
                            if (ob.sameAs(ref.resolve())) {
                                remap.put(fRef, ref);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a table from each renamed source key to the key it was stored under in target, or
     * null when nothing needed renaming. Source keys are taken in getKeys order, so that order
     * decides which key gets which suffix.
     */
    private static Hashtable mergeResourceDictionary(PdfDictionary target, PdfDictionary source) throws PDFException {
        Hashtable rld = new Hashtable();

        // Go to each key in source
        // If the value (resolved) does not have a key in the target then OK
        // otherwise, if the reference was the same, then simply skip it
        // if the reference was different, and the resolved resource is different, then we must map the key
        // give a modified key (+"_" + non-existent-number
        Enumeration e = source.getKeys();
        while (e.hasMoreElements()) {
            String sk = (String) e.nextElement();
            PdfObject sv = source.getResolved(sk);

            if (target.getResolvedIgnoreCase(sk) == null) {
                // Not found

                // Use reference
                target.putReference(sk, sv);
            } else {
                // The comparison uses the raw, unresolved entries; when they are equal and of the
                // same type, the key is skipped and nothing is copied.
                PdfObject sov = source.getIgnoreCase(sk);
                PdfObject tov = target.getIgnoreCase(sk);

                if (!tov.equals(sov) || tov.getType() != sov.getType()) {

                    // Picks the first free suffix. Example: source F1 clashes with target F1, and
                    // target already has F1_1, so F1_2 is used and rld maps F1 to F1_2.
                    String newKey = sk + "_" + 1;
                    int refNumber = 1;
                    while (target.getIgnoreCase(newKey) != null) {
                        refNumber++;
                        newKey = sk + "_" + refNumber;
                    }

                    // The key is stored exactly as spelled in source, because rewriteContent
                    // matches operand names against it with an exact lookup.
                    rld.put(sk, newKey);

                    target.putReference(newKey, sv);
                }
            }
        }

        if (rld.size() == 0) {
            return null;
        }

        return rld;
    }

    /**
     * Changes targetResources in place, one category after another. The result maps a category
     * name to that category's rename table; categories without renames have no entry, so an empty
     * result means no content needs rewriting.
     */
    public static Hashtable mergeResources(PdfDictionary targetResources, PdfDictionary sourceResources) throws PDFException {

        Hashtable res = new Hashtable();

        mergeCategory(targetResources, sourceResources, "Pattern", res);
        mergeCategory(targetResources, sourceResources, "ExtGState", res);
        mergeCategory(targetResources, sourceResources, "Properties", res);
        mergeCategory(targetResources, sourceResources, "Font", res);
        mergeCategory(targetResources, sourceResources, "Shading", res);
        mergeCategory(targetResources, sourceResources, "ColorSpace", res);
        mergeCategory(targetResources, sourceResources, "XObject", res);

        return res;
    }

    private static void mergeCategory(PdfDictionary targetResources, PdfDictionary sourceResources, String category, Hashtable res) throws PDFException {
        PdfDictionary sourceCategory = (PdfDictionary) sourceResources.getResolved(category);
        if (sourceCategory == null) {
            return;
        }

        PdfDictionary targetCategory = (PdfDictionary) targetResources.getResolved(category);
        // When the target lacks the whole category, the source category is linked in as it is and
        // no names can clash.
        if (targetCategory == null) {
            // Target category not found
            // Create reference
            targetResources.putReference(category, sourceCategory);
        } else {
            // Merge the two resource dict
            Hashtable rld = mergeResourceDictionary(targetCategory, sourceCategory);
            if (rld != null) {
                res.put(category, rld);
            }
        }

    }

    /**
     * Returns new bytes, or the stream's own data when nothing is renamed. Only Font names before
     * Tf, XObject names before Do and ExtGState names before gs are changed; renames in other
     * categories leave the content alone. All replacements are located in the original data and
     * applied together at the end.
     */
    public static byte[] rewriteContent(Hashtable resourceRemapTable, PDFStream st) throws PDFException {
        byte[] data = st.getData();
        ByteRangeEditor bre = new ByteRangeEditor();

        if (resourceRemapTable == null || resourceRemapTable.size() == 0) {
            return data;
        }

        // Fonts: the name operand comes before the size operand of Tf
        Hashtable nm = (Hashtable) resourceRemapTable.get("Font");
        if (nm != null) {

            byte[] tf = "Tf".getBytes();

            int at = findKeyword(data, 0, tf);
            while (at != -1) {
                // Skip the size operand before Tf, then read the font name before it
                int ni = readTokenBackward(data, at, null);
                if (ni != -1) {
                    StringBuffer sb = new StringBuffer();
                    int bi = readTokenBackward(data, ni, sb);
                    if (bi != -1) {
                        // See if it is in our list, if so, we must rename and add
                        // to bre
                        if (sb.charAt(0) == '/') {
                            String fn = sb.substring(1);
                            String rfn = (String) nm.get(fn);
                            if (rfn != null) {
                                // The replaced range runs from the name up to the size operand, so
                                // a trailing space is added to keep the new name apart from the
                                // size.
                                byte[] nn = (rfn + ' ').getBytes();
                                bre.addRange(bi, ni, nn);
                            }
                        }
                    }
                }

                // The search resumes past this keyword, so each Tf occurrence is looked at once.
                at = findKeyword(data, at + tf.length, tf);
            }
        }

        // XObjects
        nm = (Hashtable) resourceRemapTable.get("XObject");
        if (nm != null) {

            byte[] dobj = "Do".getBytes();
            renameOperands(data, dobj, nm, bre);
        }

        // ExtGState
        nm = (Hashtable) resourceRemapTable.get("ExtGState");
        if (nm != null) {
            byte[] dobj = "gs".getBytes();
            renameOperands(data, dobj, nm, bre);
        }

        if (bre.hasRanges()) {
            return bre.applyRanges(data);
        }

        return data;
    }

    /**
     * For each whole-word occurrence of the operator, the single token before it is read. When
     * that token is a name found in nm, a replacement is registered from the name's start up to
     * the operator, ending with a space so the operator stays separated.
     */
    private static void renameOperands(byte[] data, byte[] dobj, Hashtable nm, ByteRangeEditor bre) {
        int at = findKeyword(data, 0, dobj);
        while (at != -1) {
            // Read the name operand right before the operator
            StringBuffer sb = new StringBuffer();
            int ni = readTokenBackward(data, at, sb);
            if (ni != -1 && sb.charAt(0) == '/') {
                String fn = sb.substring(1);
                String rfn = (String) nm.get(fn);
                if (rfn != null) {
                    byte[] nn = (rfn + ' ').getBytes();
                    bre.addRange(ni, at, nn);
                }
            }

            at = findKeyword(data, at + dobj.length, dobj);
        }
    }

    /**
     * Moves left from endAt, which is excluded, past delimiter bytes and then across one token. It
     * returns the token's first index and, when sb is not null, appends the token's text to sb.
     */
    private static int readTokenBackward(byte[] data, int endAt, StringBuffer sb) {
        int i = endAt;

        // Skip delimiters
        while (--i > 0 && Lexer.isDelimiter(data[i])) {
        }
        // This also triggers when endAt is 0 or 1, because the first decrement already reaches
        // index 0.
        if (i <= 0) {
            return -1;
        }

        // Scan back to the start of the token
        int si = i;
        while (--i > 0 && !Lexer.isDelimiter(data[i])) {
        }
        // The scan stops on the byte before the token or at index 0, so the start moves forward
        // only when that stopping byte is a delimiter.
        if (Lexer.isDelimiter(data[i])) {
            i++;
        }

        if (sb != null) {
            sb.append(new String(data, i, si - i + 1));
        }
        return i;
    }

    /**
     * Returns the index of the first occurrence of toFind after from that is preceded by
     * whitespace and followed by whitespace or the end of data, or -1. Example: in "/GS0 gs\n",
     * with the space and newline counted as whitespace, the result is 5, the index of g. Because
     * matching starts outside a token, a keyword beginning exactly at from is not reported.
     */
    private static int findKeyword(byte[] data, int from, byte[] toFind) {
        int found = -1;

        int i = from;
        while (i < data.length) {
            if (Lexer.isWhitespace(data[i])) {
                found = 0;
            } else {
                // A mismatch, or any byte while not at a token start, drops back to waiting, so a
                // longer token such as xgs never matches gs.
                if (found == -1 || data[i] != toFind[found]) {
                    // Not equal , reset
                    found = -1;
                } else {
                    // Found, try next
                    found++;
                    // A full match followed by a non-whitespace byte, as in gsx, is rejected, and
                    // the search waits for the next whitespace.
                    if (found >= toFind.length) {
                        // Check if next char is delim
                        if (i == data.length - 1 || Lexer.isWhitespace(data[i + 1])) {
                            // Found it !
                            return i - toFind.length + 1;
                        }
                        found = -1;
                    }
                }
            }

            i++;
        }

        return -1;
    }

    /**
     * Acts only when ownResources has no such category yet; an existing category is left as it is
     * even if it lacks some of myCat's names. Entries are copied unresolved, so references stay
     * references, and the copy is a new dictionary holding the same entry objects.
     */
    private static void copyCategory(PdfDictionary ownResources, PdfDictionary myCat, String key) throws PDFException {
        if (myCat == null) {
            return;
        }

        if (ownResources.getResolvedIgnoreCase(key) == null) {
            // Point to our own copy of the parent's dictionary
            PdfDictionary ownCat = new PdfDictionary();
            Enumeration e = myCat.getKeys();
            while (e.hasMoreElements()) {
                String s = (String) e.nextElement();
                PdfObject o = myCat.getIgnoreCase(s);
                ownCat.put(s, o);
            }

            ownResources.put(key, ownCat);
        }
    }

    /**
     * Walks the Parent chain from the nearest ancestor upwards. Each category the page lacks is
     * filled from the first ancestor that has it, so a nearer ancestor's category wins over a
     * farther one's. The page gets a Resources dictionary only once some ancestor actually has
     * resources.
     */
    public static void inheritResources(PdfDictionary page) throws PDFException {
        // Check for resources
        PdfDictionary ownResources = (PdfDictionary) page.getResolvedIgnoreCase("Resources");

        // Find the parent
        Set visited = new HashSet();
        PdfObject parentRef = page.getIgnoreCase("Parent");
        PdfObject parent = page.getResolvedIgnoreCase("Parent");
        while (parent instanceof PdfDictionary) {
            // The walk stops when a Parent reference is met a second time; parents stored directly
            // rather than by reference are not tracked.
            if (parentRef instanceof PdfReference && !visited.add(parentRef)) {
                break;
            }
            PdfDictionary po = (PdfDictionary) parent;
            PdfDictionary ppChain = (PdfDictionary) po.getResolvedIgnoreCase("Resources");
            if (ppChain != null) {

                // A Resources dictionary created here starts with the shared default ProcSet,
                // while a dictionary the page already had keeps its own.
                if (ownResources == null) {
                    ownResources = new PdfDictionary();
                    ownResources.put("ProcSet", getDefaultProcSet()); // send all procs
                    page.put("Resources", ownResources);
                }

                copyCategory(ownResources, (PdfDictionary) ppChain.getResolvedIgnoreCase("XObject"), "XObject");
                copyCategory(ownResources, (PdfDictionary) ppChain.getResolvedIgnoreCase("Shading"), "Shading");
                copyCategory(ownResources, (PdfDictionary) ppChain.getResolvedIgnoreCase("Font"), "Font");
                copyCategory(ownResources, (PdfDictionary) ppChain.getResolvedIgnoreCase("ColorSpace"), "ColorSpace");
                copyCategory(ownResources, (PdfDictionary) ppChain.getResolvedIgnoreCase("Pattern"), "Pattern");
                copyCategory(ownResources, (PdfDictionary) ppChain.getResolvedIgnoreCase("ExtGState"), "ExtGState");
                copyCategory(ownResources, (PdfDictionary) ppChain.getResolvedIgnoreCase("Properties"), "Properties");
            }

            // Both the raw entry, needed for the cycle check, and the resolved dictionary are read
            // at each step.
            parentRef = po.getIgnoreCase("Parent");
            parent = po.getResolvedIgnoreCase("Parent");
        }
    }
}
