/*
 * Looks up named constant generators, of which only "sysdate" is registered at class load, and
 * evaluates them from a text definition. getValue splits the definition on commas into a name
 * followed by key=value options and passes both to the matching Constant.
 */
package meldevel.gateway.core.message.template;

import com.meldevel.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import meldevel.gateway.core.message.template.constant.Constant;
import meldevel.gateway.core.message.template.constant.Sysdate;

public class Constants {
    /**
     * Keys are matched exactly as written, so the name in a definition must be lower-case
     * "sysdate".
     */
    private static Map<String, Constant> mapConstant = new HashMap<String, Constant>();

    static {
        register();
    }

    private static void register() {
        mapConstant.put("sysdate", new Sysdate());
    }

    /**
     * For "sysdate,format=x" the name is "sysdate" and the options are {format: "x"}. Each option
     * splits at its first "=", while options with no "=" or a leading "=" are ignored. An unknown
     * name returns "".
     */
    public static String getValue(String definition) {
        String[] s = StringUtil.toStringArray(definition, ",");
        Constant constant = mapConstant.get(s[0]);
        if (constant != null) {
            Map parameters = new HashMap();
            if (s.length > 1) {
                for (int i = 1; i < s.length; i++) {
                    int iEqualPos = s[i].indexOf("=");
                    if (iEqualPos > 0) {
                        String strName = s[i].substring(0, iEqualPos);
                        String strValue = s[i].substring(iEqualPos + 1);
                        parameters.put(strName, strValue);
                    }
                }
            }
            return constant.getValue(s[0], parameters);
        } else {
            return "";
        }
    }
}
