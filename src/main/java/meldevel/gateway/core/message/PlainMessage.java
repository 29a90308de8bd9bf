/*
 * Line-oriented text message: load reads one line from a stream, and setContent keeps the raw text
 * while parsing it into the inherited value map and a command name. store writes the raw text back
 * with CRLF. getContent and toString return the raw text, not the rendered map.
 */
package meldevel.gateway.core.message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlainMessage extends GatewayMessage {
	private final static Logger log = LoggerFactory
			.getLogger(PlainMessage.class);

	private String mstrContent;
	private String mstrCommandName;

	public PlainMessage() {
		super();
	}

	public PlainMessage(String strContent) {
		setContent(strContent);
	}

	public void load(InputStream is) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		while (true) {
			int iValue = is.read();

			// End of stream before a CR or LF throws, and the bytes read so far are discarded.
			if (iValue < 0) {
				throw new Exception("No data to read");
			}

			if (iValue == '\r' || iValue == '\n') {
				// The terminator is not included, and bytes are decoded with the platform default
				// charset.
				setContent(new String(os.toByteArray()));
				return;
			}

			os.write(iValue);
		}
	}

	@SuppressWarnings("unchecked")
	public void store(OutputStream os) throws Exception {
		// With no content set, nothing is written, not even the line end.
		if (mstrContent != null) {
			os.write(mstrContent.getBytes());
			os.write('\r');
			os.write('\n');

		}
	}

	@SuppressWarnings("unchecked")
	public String getContent() {
		return mstrContent;
	}

	public void setContent(String strContent) {
		mstrContent = strContent;

		try {
			// Tim ten lenh de thuc hien
			String strRequest = strContent;
			strRequest = strRequest.trim();
			// One trailing ";" is dropped before parsing, so it does not leave an empty part.
			if (strRequest.endsWith(";")) {
				strRequest = strRequest.substring(0, strRequest.length() - 1);
			}

			Map mapRequest = new HashMap();
			MessageUtil.analysePPSMessage(strRequest, mapRequest, true);

			// Values are replaced only after parsing succeeds; on a parse failure, including null
			// content, the raw text is still stored while the old values and command name stay.
			clearValues();
			getValues().putAll(mapRequest);

			// The command name is taken from the same trimmed text, so "GET.SUB A=1" gives
			// "GET.SUB".
			mstrCommandName = MessageUtil.analyseCommandName(strRequest);
		 } catch (Exception ex) {
			log.debug("Cannot parse PPS message:", ex);

		 }
	}

	public String toString() {
		return getContent();
	}

	public String getCommandName() {
		return mstrCommandName;
	}
}
