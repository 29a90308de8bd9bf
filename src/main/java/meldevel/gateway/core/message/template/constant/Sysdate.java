/*
 * Renders the current time as text using the "format" entry of the parameters as a
 * SimpleDateFormat pattern, or day/month/year hours:minutes:seconds when absent.
 */
package meldevel.gateway.core.message.template.constant;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class Sysdate implements Constant{

	@Override
	public String getValue(String name, Map<String, String> parameters) {
		String format = "dd/MM/yyyy HH:mm:ss";
		if(parameters.containsKey("format")) {
			format = parameters.get("format");
		}
		// A new formatter per call; an invalid pattern makes this constructor throw
		// IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(new Date());
	}

}
