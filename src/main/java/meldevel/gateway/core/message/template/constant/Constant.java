/*
 * Supplies a named constant's text, computed from a map of string options.
 */
package meldevel.gateway.core.message.template.constant;

import java.util.Map;

public interface Constant {
	public String getValue(String name, Map<String,String> parameters);

}
