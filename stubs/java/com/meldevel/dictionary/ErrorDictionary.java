// Stand-in for the maker's library (com.meldevel.dictionary.ErrorDictionary): renders exceptions through
// per-language message files. The index file (Dictionary.txt) has one "[<lang>]" node per language with a
// "File = <messages file>" child; a messages file holds top-level "<code> = <text>" lines, %p = parameter.
package com.meldevel.dictionary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

public final class ErrorDictionary {
	private static final Map<String, Dictionary> mmapDictionary = new ConcurrentHashMap<String, Dictionary>();
	private static volatile String mstrCurrentLanguage = "EN";

	private ErrorDictionary() {
	}

	public static synchronized void loadDictionary(String strIndexFile) throws Exception {
		mmapDictionary.clear();
		appendDictionary(strIndexFile, true);
	}

	// bOverride: entries of the newly read files win over those already loaded
	public static synchronized void appendDictionary(String strIndexFile, boolean bOverride) throws Exception {
		Dictionary dicIndex = new Dictionary(strIndexFile);
		for (Object obj : dicIndex.mvtChild) {
			DictionaryNode ndLanguage = (DictionaryNode) obj;
			String strFile = ndLanguage.getString("File");
			if (strFile == null)
				continue;
			Dictionary dic = new Dictionary(strFile);
			Dictionary dicOld = mmapDictionary.get(ndLanguage.mstrName);
			if (dicOld != null) {
				if (bOverride)
					dic.merge(dicOld);
				else {
					dicOld.merge(dic);
					dic = dicOld;
				}
			}
			mmapDictionary.put(ndLanguage.mstrName, dic);
		}
	}

	public static void setCurrentLanguage(String strLanguage) {
		mstrCurrentLanguage = strLanguage;
	}

	// the message for the exception's code (or its message as is), %p replaced by the AppException parameter
	public static String getString(Exception e) {
		String strText = e.getMessage();
		Dictionary dic = mmapDictionary.get(mstrCurrentLanguage);
		if (dic != null && strText != null)
			strText = dic.getString(strText, strText);
		if (strText != null && e instanceof AppException && ((AppException) e).getParameter() != null)
			strText = StringUtil.replaceAll(strText, "%p", ((AppException) e).getParameter());
		return strText;
	}
}
