/*
 * Abstract base for gateway messages: keeps an insertion-ordered map of named values, a sent flag
 * and a backup time. Subclasses supply the wire format through load and store and report a command
 * name. getContent renders the map as name=value pairs joined by a separator. cloneMessage makes
 * an independent copy by writing the whole object with Hessian and reading it back.
 */
package meldevel.gateway.core.message;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.meldevel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GatewayMessage implements Serializable {
	/**
	 * Insertion order is kept, so getContent and callers iterating getValues see entries in the
	 * order they were set; getValues hands out this live map, not a copy.
	 */
	private final Map mmapValues = new LinkedHashMap();
	private boolean mbSent = false;

	/**
	 * Stays -1 until setBackupTime is called.
	 */
	private long mlBackupTime = -1;

	@SuppressWarnings({"unused", "unchecked"})
	public GatewayMessage cloneMessage() throws IOException {

		// The round trip covers subclass fields as well as the value map, so every stored value
		// must be something Hessian can write and read back.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Hessian2Output out = new Hessian2Output(bos);
		out.startMessage();
		out.writeObject(this);
		out.completeMessage();
		out.close();

		ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
		Hessian2Input in = new Hessian2Input(bin);
		in.startMessage();
		Object obj = in.readObject();
		in.completeMessage();
		in.close();
		bin.close();

		return (GatewayMessage) obj;
	}

	public abstract void load(InputStream is) throws Exception;

	public abstract void store(OutputStream os) throws Exception;

	public String toString() {
		return getContent();
	}

	public String getContent() {
		return getContent(";");
	}

	@SuppressWarnings("unchecked")
	public Object getValue(String strName) {
		return getValues().get(strName);
	}

	public Map getValues() {
		return mmapValues;
	}

	@SuppressWarnings("unchecked")
	public void setValue(String strName, Object value) {
		getValues().put(strName, value);
	}

	public boolean containsKey(String strName) {
		return mmapValues.containsKey(strName);
	}

	public void clearValues() {
		getValues().clear();
	}

	@SuppressWarnings("unchecked")
	public void setValues(Map mapValues) {
		// Merges rather than replaces: keys absent from mapValues keep their old values, and keys
		// present in both take the new value.
		getValues().putAll(mapValues);
	}

	public abstract String getCommandName();

	@SuppressWarnings("unchecked")
	public String getContent(String strSeparator) {
		StringBuilder buf = new StringBuilder();

		Iterator iter = getValues().keySet().iterator();
		while (iter.hasNext()) {
			Object objKey = iter.next();
			Object objValue = getValues().get(objKey);

			// Null and empty-string values are dropped entirely, key included.
			if (objValue == null || objValue.equals("")) {
				continue;
			}
			{
				buf.append(objKey);
				buf.append("=");

				// Array elements are joined with "&", so {"a","b"} renders as key=a&b.
				if (objValue instanceof String[]) {
					String[] strArray = (String[]) objValue;
					for (int i = 0; i < strArray.length; i++) {
						buf.append(strArray[i]);
						if (i < strArray.length - 1) {
							buf.append("&");
						}
					}
				} else {
					buf.append(StringUtil.nvl(objValue, ""));
				}

				buf.append(strSeparator);
			}
		}

		// Removes exactly one trailing character, which is the whole separator when it is one
		// character long; for {A=1, B=""} with ";" the buffer "A=1;" becomes "A=1".
		if (buf.length() > 0) {
			buf.deleteCharAt(buf.length() - 1);
		}

		return buf.toString();
	}

	public void setSendFlag(boolean b) {
		mbSent = b;
	}

	public boolean isSent() {
		return mbSent;
	}

	public void setBackupTime(long lBackupTime) {
		mlBackupTime = lBackupTime;
	}

	public long getBackupTime() {
		return mlBackupTime;
	}

}
