// Stand-in for the maker's library (com.meldevel.dictionary.DefaultDictionary): the default dictionary of a
// language, i.e. the messages file that resource/meldevel/gateway/Dictionary.txt names as "<lang>.File".
package com.meldevel.dictionary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultDictionary {
	private static final Logger log = LoggerFactory.getLogger(DefaultDictionary.class);
	private static final String DICTIONARY_INFO = "resource/meldevel/gateway/Dictionary.txt";
	private static volatile String mstrCurrentLanguage = "EN";

	private DefaultDictionary() {
	}

	public static void setCurrentLanguage(String strLanguage) {
		mstrCurrentLanguage = strLanguage;
	}

	public static String getCurrentLanguage() {
		return mstrCurrentLanguage;
	}

	// never null: an empty Dictionary when the language or its file cannot be read
	public static Dictionary getDictionary(String strLanguage) {
		try {
			String strFile = new Dictionary(DICTIONARY_INFO).getString(strLanguage + ".File");
			if (strFile != null)
				return new Dictionary(strFile);
		} catch (Exception e) {
			log.warn("Cannot load default dictionary for {}: {}", strLanguage, e.toString());
		}
		return new Dictionary();
	}
}
