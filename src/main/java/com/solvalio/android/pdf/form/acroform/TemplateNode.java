/*
 * Mirrors an XFA template tree as nodes that each wrap one template element and, once bound, one
 * data element. Each node indexes its children twice, by name attribute and by element name, in
 * lists ordered by creation. Lookups take a name or type with an index; when asked to create, they
 * add instances up to the occur maximum and overflow into a new copy of this node in the parent
 * when full. findInstance attaches data elements during matching, and bindData afterwards resolves
 * fields with explicit dataref or global bind rules.
 */
package com.solvalio.android.pdf.form.acroform;

import com.solvalio.android.xml.DebugNode;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A node in the form template XML tree.  This node is bound to a node in the
 * data XML tree.
 * 
 */
public class TemplateNode {
	private static final String AREA_TAG = "area";
	private static final String SUBFORM_TAG = "subform";
	private static final String SUBFORMSET_TAG = "subformset";
	private static final String PAGEAREA_TAG = "pagearea";
	private static final String PAGESET_TAG  = "pageset";
	private static final String EXCLGROUP_TAG	 = "exclgroup";
	private static final String FIELD_TAG = "field";
	/**
	 * The names are lowercase because buildChildren lowercases element names before testing. These
	 * children get their own subtrees built, while fields are added without building.
	 */
	private static HashSet CONTAINER_TYPES = new HashSet();
	static {
		CONTAINER_TYPES.add(SUBFORM_TAG);
		CONTAINER_TYPES.add(SUBFORMSET_TAG);
		CONTAINER_TYPES.add(AREA_TAG);
		CONTAINER_TYPES.add(EXCLGROUP_TAG);
		CONTAINER_TYPES.add(PAGESET_TAG);
		CONTAINER_TYPES.add(PAGEAREA_TAG);
	}		
	
	private DebugNode templateNode;
	private DebugNode dataNode;
	
	/*
	 * Cache to look up children by name or type
	 */
	private Hashtable nodesByName;
	/**
	 * Like nodesByName, maps a key to a Vector of child nodes in the order added; both stay null
	 * until the first addInstance.
	 */
	private Hashtable nodesByType;
	private TemplateNode parent;
	
	private int getMaxOccur (DebugNode node) {
		DebugNode occur = node.getChild("occur");
		if (occur != null) {
			// A max of -1 means no limit, as createInstance treats it; without an occur element
			// the node occurs once.
			return occur.getIntAttribute("max", 1);
		}
				
		return 1;
	}
	
	private int countInstances (DebugNode node) {
		int count = 0;
		Vector cached = null;

		// Siblings are counted under the name attribute when there is one, otherwise under the
		// element name, matching the keys addInstance uses.
		String name = node.getAttribute("name");
		if (name != null) {
			cached = nodesByName == null ? null : (Vector)nodesByName.get(name);
		} else {
			cached = (Vector)nodesByType.get(node.getName());
		}
				
		if (cached != null) {
			count = cached.size();
		} 
		
		return count;
	}
	
	public int countByName (String name) {
		int count = 0;

		if (nodesByName != null) {
			Vector shared = (Vector)nodesByName.get(name);
			if (shared != null) {
				count = shared.size();
			}
		}
		
		return count;
	}
	
	public void setDataNode (DebugNode dn) {
		this.dataNode = dn;
	}
	
	private TemplateNode createInstance (String name, DebugNode temp) {
		int max = getMaxOccur(temp);
		int count = countInstances(temp);
		// With occur max 2 and two instances present, no new one is made here. Instead, if this
		// node itself may repeat in its parent, a new copy of this node is added there, and the
		// name's first instance is found in that copy, being created if needed.
		if (max == -1 || count < max) {
			return addInstance(temp, true);
		} else if (parent != null){
			// No room for another instance here; add another copy of this
			// node to the parent and look in that copy instead.
			int pmax = getMaxOccur(templateNode);
			int pcount = parent.countInstances(templateNode);
			if (pmax == -1 || pcount < pmax) {
				return parent.addInstance(templateNode, true).findByName(name, 0, true);
			}

			return null;
		}

		return null;
	}
	
	private void bindChildrenOfType (String type, DebugNode node) {
		Vector nlst = (Vector)nodesByType.get(type);
		if (nlst != null) {
			for (int i = 0; i < nlst.size(); i++) {
				TemplateNode tn = (TemplateNode)nlst.get(i);
				tn.bindData(node);
			}
		}
	}
	
	public DebugNode getTemplateNode() {
		return templateNode;
	}
	
	public DebugNode getDataNode() {
		return dataNode;
	}
	
	private DebugNode resolvePath (String path, DebugNode root) {
		StringTokenizer st = new StringTokenizer(path, ".");
		DebugNode parent = root;
		while (st.hasMoreTokens()) {
			String next = st.nextToken();
			// $record tokens are skipped, so "$record.address.city" resolves to child "address"
			// and then its child "city"; an empty path returns root itself.
			if (next.equalsIgnoreCase("$record")) {
				continue;
			}
			parent = parent.getChild(next);
			if (parent == null) {
				return null;
			}
		}
		
		return parent;
	}
	
	private DebugNode findChild (String name, DebugNode parent) {
		return parent.getChild(name);		
	}
	
	public void buildChildren () {
		for (int i = 0; i < templateNode.getChildCount(); i++) {
			DebugNode child = templateNode.getChildAt(i);
			if (child.getName() == null) {
				continue;
			}
			if (CONTAINER_TYPES.contains(child.getName().toLowerCase())) {
				addInstance(child, true);
			} else if (FIELD_TAG.equalsIgnoreCase(child.getName())) {
				addInstance(child, false);
			}
		}
	}
	
	public void bindData (DebugNode data) {
		// Nodes without children, such as fields, have nothing to bind.
		if (nodesByType == null || nodesByType.size() == 0) {
			return;
		}
		
		Vector fnodes = (Vector)nodesByType.get(FIELD_TAG);
		if (fnodes != null) {
			for (int j = 0; j < fnodes.size(); j++) {
				TemplateNode tn = (TemplateNode)fnodes.get(j);
				// Fields already given data by findInstance keep it.
				if (tn.dataNode == null) {
					DebugNode bind = tn.templateNode.getChild("bind");
					if (bind != null) { 
						if ("dataref".equalsIgnoreCase(bind.getAttribute("match"))) {
							String ref = bind.getAttribute("ref");
							if (ref != null) {
								// match="dataref" follows the dotted ref from the data element
								// handed in; a missing step leaves the field unbound.
								tn.dataNode = resolvePath(ref, data);
							}
						}
						if ("global".equalsIgnoreCase(bind.getAttribute("match"))) {
							// match="global" takes the data element's direct child named like the
							// field's name attribute.
							tn.dataNode = findChild(tn.getTemplateNode().getAttributeValue("name").toString(), data);
						}
					}
				}
			}
		}		
		
		// Child containers receive this same data element, not a child of it; page sets and page
		// areas are not visited.
		bindChildrenOfType(SUBFORM_TAG, data);
		bindChildrenOfType(SUBFORMSET_TAG, data);
		bindChildrenOfType(AREA_TAG, data);
		bindChildrenOfType(EXCLGROUP_TAG, data);
	}
	
	public TemplateNode findInstance (DebugNode dn, int desiredIndex) {
		TemplateNode match = null;
		// A data element whose name starts with '#' is matched by type among direct children only.
		// Otherwise the search runs through descendants, and only instances not bound with
		// match="none" count toward the index.
		if (dn.getName().charAt(0) == '#') {
			match = findByType(dn.getName().substring(1), desiredIndex, true);
		} else {
			match = findRecursive(dn.getName(), desiredIndex, true, true);
		}
		// Instances bound with match="none" are still returned but get no data element.
		if (match != null && isBound(match)) {
			match.dataNode = dn;
		}
		return match;
	}
	
	public TemplateNode findByName (String name, int desiredIndex, boolean create) {
		return findRecursive(name, desiredIndex, create, false);
	}
	
	public TemplateNode addInstance (DebugNode temp, boolean build) {
		TemplateNode tn = new TemplateNode(this, temp, build);
		
		// The name is read from the "name" attribute, as countInstances reads it.
		String name = temp.getAttribute("name");
		if (name != null) {
			nodesByName = putInstance(nodesByName, name, tn);
		}
		nodesByType = putInstance(nodesByType, temp.getName(), tn);
		
		return tn;		
	}
	
	public TemplateNode findByType (String type, int desiredIndex, boolean create) {
		if (nodesByType == null) {
			return null;
		}
		Vector nlst = (Vector)nodesByType.get(type);
		if (nlst != null) {
			// Only direct children are searched. Past the end of the list, create clones the first
			// instance's template. Otherwise the last instance is returned only when this node's
			// own occur max is below the index, for example max 1 and index 3.
			if (nlst.size() > desiredIndex) {
				return (TemplateNode)nlst.get(desiredIndex);
			} else if (create) {
				return createInstance(type, ((TemplateNode)nlst.get(0)).templateNode);
			} else {
				int max = getMaxOccur(templateNode);
				if (max < desiredIndex) {
					return (TemplateNode) nlst.get(nlst.size()-1);
				}
			}
		}
		
		return null;
	}
	
	private TemplateNode findRecursive (String name, int desiredIndex, boolean create, boolean bindOnly) {
		if (nodesByName != null) {
			Vector nlst = (Vector)nodesByName.get(name);
			if (nlst != null) {
				Vector shared = nlst;
				if (bindOnly) {
					shared = filterBound(nlst);
				}
				// A name found among direct children ends the search at this level, even when no
				// instance results. Indexing then works as in findByType.
				if (shared.size() > desiredIndex) {
					return (TemplateNode)shared.get(desiredIndex);
				} else if (create) {
					return createInstance(name, ((TemplateNode)nlst.get(0)).templateNode);
				} else {
					int max = getMaxOccur(templateNode);
					if (max < desiredIndex) {
						return (TemplateNode) nlst.get(nlst.size()-1);
					}
				}
				return null;
			}
		}
		
		// Child subtrees are searched in Hashtable order. After each miss, the index drops by the
		// number of direct children of that name the missed child had, so index 3 becomes 1 after
		// a child with two of them.
		if (nodesByType != null) {
			// look for the name in the child nodes
			Enumeration klst = nodesByType.elements();
			while (klst.hasMoreElements()) {
				Vector instances = (Vector)klst.nextElement();
				for (int i = 0; i < instances.size(); i++) {
					TemplateNode possible = (TemplateNode)instances.get(i);
					TemplateNode tn = possible.findRecursive(name, desiredIndex, create, bindOnly);
					if (tn != null) {
						return tn;
					} else {
						desiredIndex -= possible.countByName(name);
					}
				}
			}
		} 
		
		return null;
	}
	
	private Hashtable putInstance (Hashtable lhash, String name, TemplateNode tn) {
		if (lhash == null) {
			// The table is created on first use and returned, so callers must store the result.
			lhash = new Hashtable();
		}
		Vector nlst = (Vector)lhash.get(name);
		if (nlst == null) {
			nlst = new Vector();
			lhash.put(name, nlst);
		}
		nlst.add(tn);
		return lhash;
	}
	
	public Vector getInstancesOfType (String type) {
		// Returns the stored list itself, or null when no child of that type exists.
		return (Vector)nodesByType.get(type);
	}
	
	private Vector filterBound (Vector instances) {
		if (instances == null) {
			return null;
		}
		
		Vector boundInstances = new Vector();
		for (int i = 0; i < instances.size(); i++) {
			TemplateNode tn = (TemplateNode)instances.get(i);
			if (isBound(tn)) {
				boundInstances.add(tn);
			}
		}
		
		return boundInstances;
	}
	
	private boolean isBound (TemplateNode instance) {
		DebugNode bind = instance.templateNode.getChild("bind");
		// A template without a bind element counts as bound, and match is compared
		// case-insensitively.
		return (bind == null) || !"none".equalsIgnoreCase(bind.getAttribute("match"));
	}

	public TemplateNode(TemplateNode parent, DebugNode node, boolean build) {
		this.templateNode = node;
		this.parent = parent;
		// Without build, the child tables stay null until addInstance runs.
		if (build) {
			buildChildren();
		}
	}
	
	@Override
	public String toString () {
		StringBuffer buf = new StringBuffer("[Template - ");
		String name = templateNode.getAttribute("Name");
		name = name == null ? templateNode.getName() : name;
		buf.append(name).append(", Data - ");
		buf.append(dataNode == null ? "null" : dataNode.getName()).append("]");
		return buf.toString();
	}
}
