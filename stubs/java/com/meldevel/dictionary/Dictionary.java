// Stand-in for the maker's library (com.meldevel.dictionary.Dictionary): a configuration tree read from text.
// Syntax: "[Name]" opens a node whose children are the lines indented deeper below it; "Name = Value" is a
// leaf split at the first '=' (both sides trimmed); a bare "Name" is a leaf without value; lines starting
// with '#' are comments. Names are literal (never split on '.'); repeated names keep file order.
package com.meldevel.dictionary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Dictionary extends DictionaryNode {
	public DictionaryNode mndRoot = this;
	private String mstrLanguage;
	private String mstrIconPath;

	public Dictionary() {
	}

	// a file relative to the working directory, else a classpath resource
	public Dictionary(String strFileName) throws Exception {
		InputStream in;
		if (new File(strFileName).isFile())
			in = new FileInputStream(strFileName);
		else {
			in = Dictionary.class.getClassLoader().getResourceAsStream(strFileName);
			if (in == null)
				throw new FileNotFoundException(strFileName);
		}
		try {
			load(in, strFileName);
		} finally {
			in.close();
		}
	}

	public Dictionary(InputStream in) throws Exception {
		load(in, "stream");
	}

	public void setLanguage(String strLanguage) {
		mstrLanguage = strLanguage;
	}

	public void setIconPath(String strIconPath) {
		mstrIconPath = strIconPath;
	}

	private void load(InputStream in, String strSource) throws Exception {
		BufferedReader rd = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		List<Integer> lstIndent = new ArrayList<Integer>(); // open sections and their indents
		List<DictionaryNode> lstSection = new ArrayList<DictionaryNode>();
		String strLine;
		int iLine = 0;
		while ((strLine = rd.readLine()) != null) {
			iLine++;
			if (iLine == 1 && strLine.startsWith("\uFEFF"))
				strLine = strLine.substring(1);
			String strText = strLine.trim();
			if (strText.length() == 0 || strText.startsWith("#"))
				continue;
			int iIndent = 0;
			for (int i = 0; i < strLine.length() && Character.isWhitespace(strLine.charAt(i)); i++)
				iIndent = strLine.charAt(i) == '\t' ? (iIndent / 4 + 1) * 4 : iIndent + 1;
			while (!lstIndent.isEmpty() && lstIndent.get(lstIndent.size() - 1) >= iIndent) {
				lstIndent.remove(lstIndent.size() - 1);
				lstSection.remove(lstSection.size() - 1);
			}
			DictionaryNode ndParent = lstSection.isEmpty() ? this : lstSection.get(lstSection.size() - 1);
			DictionaryNode nd = new DictionaryNode();
			if (strText.startsWith("[")) {
				if (!strText.endsWith("]"))
					throw new Exception(strSource + " line " + iLine + ": missing ']' in '" + strText + "'");
				nd.mstrName = strText.substring(1, strText.length() - 1).trim();
				lstIndent.add(iIndent);
				lstSection.add(nd);
			} else {
				int iPos = strText.indexOf('=');
				nd.mstrName = (iPos < 0 ? strText : strText.substring(0, iPos)).trim();
				if (iPos >= 0)
					nd.mstrValue = strText.substring(iPos + 1).trim();
			}
			if (nd.mstrName.length() == 0)
				throw new Exception(strSource + " line " + iLine + ": empty name in '" + strText + "'");
			ndParent.mvtChild.add(nd);
		}
	}
}
