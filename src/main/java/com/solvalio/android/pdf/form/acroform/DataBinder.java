/*
 * Binds XFA data XML to a TemplateNode tree built from the template XML, and finds the template
 * node behind an AcroForm field. bindData pairs the n-th data child of each name with the n-th
 * template instance of that name, then resolves explicit bind rules. Field lookups resolve the
 * field's parent chain first and then search below the parent's template.
 */
package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.xml.DebugNode;
import com.solvalio.android.debug.DebugFlags;

import java.util.Hashtable;

/**
 * Binds the XML data within an XFA form to the template
 * 
 */
public class DataBinder {
	public TemplateNode rootTemplate;
	
	public TemplateNode findIndexedTemplate (TemplateNode root, String partial) {
		// Split off an optional [index] suffix
		int sp = partial.indexOf('[');
		int ep = partial.indexOf(']');
		int index = 0;
		// A name such as "item[2]" gives index 2 and name "item". Without a well-formed bracket
		// pair, the whole string is the name and the index stays 0.
		if (sp != -1 && ep != -1 && ep > sp) {
			try {
				index = Integer.parseInt(partial.substring(sp+1, ep));
			} catch (Throwable t) {
				return null;
			}
			partial = partial.substring(0, sp);
		}
		if (partial.length() > 0) {
			TemplateNode tn = null;
			// A leading '#' selects by element type, so "#subform[1]" finds the second subform
			// child. Neither lookup creates instances.
			if (partial.charAt(0) == '#') {
				tn = root.findByType(partial.substring(1), index, false);
			} else {
				tn = root.findByName(partial, index, false); 
			}
			return tn;
		} else {
			return null;
		}
	}
	
	public TemplateNode findFieldTemplate (BaseFormField fld) {
		TemplateNode parent = null;
		String name = null;
		
		if (fld.getParent() == null) {
			parent = rootTemplate;
			name = fld.getFieldName();
		} else {
			parent = findFieldTemplate(fld.getParent());
			if (parent == null) {
				return null;
			}
			// A name ending in a backslash shares its parent's template node, and its children
			// carry that prefix through qualifyName.
			if (fld.getFieldName().endsWith("\\")) {
				return parent;
			}
			name = qualifyName(fld.getParent(), fld.getFieldName());
		}
		
		return findIndexedTemplate(parent, name);
	}
	
	public TemplateNode findTemplateByPath (String path) {
		return findIndexedTemplate(rootTemplate, path);
	}

	private String qualifyName (BaseFormField parent, String s) {
		// Each backslash-terminated ancestor prefixes its name, with backslashes turned into dots:
		// parent "a\" and child "b" give "a.b".
		if (parent != null && parent.getFieldName().endsWith("\\")) {
			String base = parent.getFieldName().replace('\\', '.');
			return qualifyName(parent.getParent(), base+s);
		}
		return s;
	}
	
	public void bindData (DebugNode xml) {
		// If the data root matches no template instance, it is bound to the root's first subform
		// and its children are matched there.
		if (!bindInstance(rootTemplate, xml, 0)) {
			TemplateNode sub = (TemplateNode)rootTemplate.getInstancesOfType("subform").get(0);
			sub.setDataNode(xml);
			bindChildren(sub, xml, new Hashtable());
		}
		rootTemplate.bindData(xml);
	}
	
	private void bindChildren (TemplateNode tn, DebugNode dn, Hashtable countMap) {
		for (int i = 0; i < dn.getChildCount(); i++) {
			DebugNode child = dn.getChildAt(i);
			// Counts run per name within one data parent, so children a, b, a get indices 0, 0, 1.
			Integer count = (Integer)countMap.get(child.getName());
			if (count == null) {
				count = new Integer(0);
			} else {
				count = new Integer(count.intValue() + 1);
			}
			countMap.put(child.getName(), count);
			bindInstance(tn, dn.getChildAt(i), count.intValue());
		}
	}
	
	private boolean bindInstance (TemplateNode parent, DebugNode child, int instance) {
		TemplateNode tn = parent.findInstance(child, instance);
		Hashtable countMap = new Hashtable();
		
		if (tn != null) {
			bindChildren(tn, child, countMap);
			return true;
		} else {
			DebugFlags.log("NO MATCH - "+child.getName());
			return false;
		}
	}
		
	public DataBinder (DebugNode root) {
		rootTemplate = new TemplateNode(null, root, true);
	}
}
