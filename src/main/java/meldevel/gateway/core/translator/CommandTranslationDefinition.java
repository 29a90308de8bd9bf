/*
 * Turns the child nodes of a request and a response dictionary node into ordered name-to-value
 * maps for one command, lower-casing each value unless it starts with CONSTANT_SYMBOL.
 */
package meldevel.gateway.core.translator;

import com.meldevel.dictionary.DictionaryNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class CommandTranslationDefinition {
    public String mstrCommand;
    public Map mmapRequest;
    public Map mmapResponse;
    public static String CONSTANT_SYMBOL = "#";
    public CommandTranslationDefinition(String strCommand, DictionaryNode ndRequest, DictionaryNode ndResponse){
        mstrCommand = strCommand;
        // A null node leaves its map null, while a node with no children gives an empty map; names
        // keep their case and LinkedHashMap keeps the child order. Example: children Id="USER_ID"
        // and Type="#Fixed" give {Id=user_id, Type=#Fixed}.
        if (ndRequest != null){
            mmapRequest = new LinkedHashMap();
            Vector vt = ndRequest.getChildList();
            if (vt.size() > 0){
                DictionaryNode nd;
                for(int iIndex = 0; iIndex<vt.size(); iIndex++){
                    nd = (DictionaryNode)vt.get(iIndex);
                    String strValue = nd.getValue();
                    if (!strValue.startsWith(CONSTANT_SYMBOL))// constant values keep their case
                        strValue = strValue.toLowerCase();
                    mmapRequest.put(nd.mstrName,strValue);
                }
            }
        }
        if (ndResponse != null){
            mmapResponse = new LinkedHashMap();
            Vector vt = ndResponse.getChildList();
            if (vt.size() > 0){
                DictionaryNode nd;
                for(int iIndex = 0; iIndex<vt.size(); iIndex++){
                    nd = (DictionaryNode)vt.get(iIndex);
                    String strValue = nd.getValue();
                    if (!strValue.startsWith(CONSTANT_SYMBOL))// constant values keep their case
                        strValue = strValue.toLowerCase();
                    mmapResponse.put(nd.mstrName,strValue);
                }
            }
        }
    }
}
