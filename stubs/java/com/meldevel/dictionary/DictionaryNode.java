// Stand-in for the maker's library (com.meldevel.dictionary.DictionaryNode): a named configuration tree node
// with an optional value and ordered children. Lookup paths use '.' between levels; names may contain dots.
package com.meldevel.dictionary;

import java.util.Vector;

public class DictionaryNode {
	public String mstrName;
	public String mstrValue; // null when the node has no value
	public Vector mvtChild = new Vector(); // DictionaryNode children in file order

	public DictionaryNode() {
	}

	public DictionaryNode getChild(String strPath) {
		return find(strPath, false);
	}

	public DictionaryNode getChildIgnoreCase(String strPath) {
		return find(strPath, true);
	}

	public Vector getChildList() {
		return mvtChild;
	}

	// value at the path, null when absent
	public String getString(String strPath) {
		DictionaryNode nd = find(strPath, false);
		return nd == null ? null : nd.mstrValue;
	}

	public String getString(String strPath, String strDefault) {
		String strValue = getString(strPath);
		return strValue == null ? strDefault : strValue;
	}

	public String getStringIgnoreCase(String strPath) {
		DictionaryNode nd = find(strPath, true);
		return nd == null ? null : nd.mstrValue;
	}

	// never null
	public String getValue() {
		return mstrValue == null ? "" : mstrValue;
	}

	// adds the nodes of ndOther missing here (recursively); existing values are kept
	public void merge(DictionaryNode ndOther) {
		if (ndOther == null)
			return;
		for (Object obj : ndOther.mvtChild) {
			DictionaryNode ndOtherChild = (DictionaryNode) obj;
			DictionaryNode ndChild = null;
			for (Object objChild : mvtChild)
				if (((DictionaryNode) objChild).mstrName.equals(ndOtherChild.mstrName)) {
					ndChild = (DictionaryNode) objChild;
					break;
				}
			if (ndChild == null)
				mvtChild.add(ndOtherChild);
			else
				ndChild.merge(ndOtherChild);
		}
	}

	// first child (file order) whose name is the path or a '.'-ended prefix of it that resolves further
	private DictionaryNode find(String strPath, boolean bIgnoreCase) {
		if (strPath == null)
			return null;
		for (Object obj : mvtChild) {
			DictionaryNode nd = (DictionaryNode) obj;
			int iLen = nd.mstrName.length();
			if (!strPath.regionMatches(bIgnoreCase, 0, nd.mstrName, 0, iLen))
				continue;
			if (strPath.length() == iLen)
				return nd;
			if (strPath.charAt(iLen) == '.') {
				DictionaryNode ndFound = nd.find(strPath.substring(iLen + 1), bIgnoreCase);
				if (ndFound != null)
					return ndFound;
			}
		}
		return null;
	}
}
