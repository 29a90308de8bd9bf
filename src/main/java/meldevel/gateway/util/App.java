/*
 * Holds the application dictionaries in a static Properties map keyed by language key, filled once
 * when the class loads. loadDictionary reads the error dictionary and the main dictionary file;
 * for each top-level node it reads that node's Name, Image and File entries and calls
 * addDictionary. addDictionary loads that file, merges the default dictionary for the same key
 * into it and stores the result. getDictionary and getString read from the map, using the current
 * language as the key in getString.
 */
package meldevel.gateway.util;

import com.meldevel.dictionary.DefaultDictionary;
import com.meldevel.dictionary.Dictionary;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.dictionary.ErrorDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import meldevel.gateway.core.excp.ExceptionHelper;

public class App {
    public static final String DICTIONARY_INFO = "resource/meldevel/gateway/Dictionary.txt";
    public static Properties mprtDictionary = new Properties();

    static {
        loadDictionary();
    }

    public static String loadResourceText(String strResourcePath, Class currentClass) throws IOException {
        // The resource is found through the class loader of the given class, so the path is
        // relative to the classpath root.
        InputStream in = currentClass.getClassLoader().getResourceAsStream(strResourcePath);
        if (in == null) {
            throw new IOException("Cannot load class : " + strResourcePath);
        }
        try {
            ByteArrayOutputStream bosContent = new ByteArrayOutputStream();
            byte[] buf = new byte[8000];
            int iReaded;
            // The loop ends when read returns 0 or -1.
            while ((iReaded = in.read(buf)) > 0) {
                bosContent.write(buf, 0, iReaded);
            }
            // Decoded once, so a character split between two reads stays whole.
            return new String(bosContent.toByteArray());
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public static void loadDictionary() {
        try {
            ErrorDictionary.loadDictionary(DICTIONARY_INFO);
            ErrorDictionary.setCurrentLanguage("EN");
            Dictionary dic = new Dictionary(App.DICTIONARY_INFO);
            for (int iIndex = 0; iIndex < dic.mndRoot.mvtChild.size(); iIndex++) {
                // Each child of the root is taken as a language key whose Name, Image and File
                // entries describe that language.
                String strKey = ((DictionaryNode) dic.mndRoot.mvtChild.get(iIndex)).mstrName;
                String strLanguage = dic.getString(strKey + ".Name");
                String strIconPath = dic.getString(strKey + ".Image");
                String strFileName = dic.getString(strKey + ".File");
                addDictionary(strFileName, strKey, strLanguage, strIconPath);

                //Start Menu
                String strMenuCaptionScript = "";

                DictionaryNode ndMenu = App.getDictionary(strKey).getChild("menu");
                if (ndMenu != null) {
                    Vector vtChild = ndMenu.getChildList();
                    for (int iNodeIndex = 0; iNodeIndex < vtChild.size(); iNodeIndex++) {
                        DictionaryNode ndChild = (DictionaryNode) vtChild.get(iNodeIndex);
                        String strParameterValue = ndChild.getValue();
                        if (!strParameterValue.equals("")) {
                            strMenuCaptionScript += "var ";
                            strMenuCaptionScript += ndChild.mstrName;
                            strMenuCaptionScript += " = \"" + strParameterValue + "\";\r\n";
                        }
                    }
                }
                //End Menu
            }
        } catch (Exception e) {
            // Any failure is printed and stops the loop, so keys after the failing one are not
            // loaded.
            ExceptionHelper.printStackTrace(null, e);
        }
    }

    public static void dummy() {
    }

    public static void addDictionary(String strFileName, String strKey, String strLanguage, String strIconPath) {
        try {
            Dictionary dic = new Dictionary(strFileName);
            // Entries from the default dictionary for the same key are merged into the root loaded
            // from the file.
            dic.mndRoot.merge(DefaultDictionary.getDictionary(strKey).mndRoot);
            dic.setLanguage(strLanguage);
            dic.setIconPath(strIconPath);

            mprtDictionary.remove(strKey);
            mprtDictionary.put(strKey, dic);
        } catch (Exception e) {
            // On failure nothing is stored, and any earlier entry for the key stays in place.
            ExceptionHelper.printStackTrace(null, e);
        }
    }

    public static Dictionary getDictionary(String strKey) {
        Dictionary dic = (Dictionary) mprtDictionary.get(strKey);

        if (dic == null) {
            // A missing key gives a new empty dictionary that is not stored in the map.
            dic = new Dictionary();
        }
        return dic;
    }

    public static String getString(String strKey) {
        return App.getDictionary(DefaultDictionary.getCurrentLanguage()).getString(strKey);
    }
}
