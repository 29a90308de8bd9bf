package meldevel.gateway.core.message;

import com.meldevel.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML document message (client protocol SOCK_UTB). Leaf element texts are kept as values under
 * their dotted element path, e.g. "uinml.data.origin".
 */
public class XMLMessage extends GatewayMessage {
	private String mstrContent;
	private String mstrCommandName;

	public XMLMessage() {
		super();
	}

	/**
	 * Reads exactly one document: up to the end tag that closes the root element.
	 */
	public void load(InputStream is) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int iDepth = 0;
		boolean bStarted = false;
		while (!bStarted || iDepth > 0) {
			int iValue = is.read();
			if (iValue < 0)
				throw new Exception("No data to read");
			if (iValue != '<') {
				if (bStarted || !Character.isWhitespace(iValue))
					os.write(iValue);
				continue;
			}
			// read one tag; a '>' inside quotes does not end it
			StringBuilder tag = new StringBuilder("<");
			char cQuote = 0;
			while (true) {
				iValue = is.read();
				if (iValue < 0)
					throw new Exception("No data to read");
				tag.append((char) iValue);
				if (cQuote != 0) {
					if (iValue == cQuote)
						cQuote = 0;
				} else if (iValue == '"' || iValue == '\'') {
					cQuote = (char) iValue;
				} else if (iValue == '>') {
					break;
				}
			}
			os.write(tag.toString().getBytes(StandardCharsets.ISO_8859_1));
			char c = tag.charAt(1);
			if (c == '?' || c == '!')
				continue;
			bStarted = true;
			if (c == '/')
				iDepth--;
			else if (tag.charAt(tag.length() - 2) != '/')
				iDepth++;
		}
		setContent(new String(os.toByteArray(), StandardCharsets.UTF_8));
	}

	public void store(OutputStream os) throws Exception {
		if (mstrContent != null) {
			os.write(mstrContent.getBytes(StandardCharsets.UTF_8));
			os.flush();
		}
	}

	public String getContent() {
		return mstrContent;
	}

	/**
	 * Parses the document into values; the command name is the text of "<root>.command", else the
	 * root element name.
	 */
	private void setContent(String strContent) throws Exception {
		mstrContent = strContent;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(strContent.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		clearValues();
		addValues(root, root.getTagName());
		mstrCommandName = StringUtil.nvl(super.getValue(root.getTagName() + ".command"), root.getTagName());
	}

	private void addValues(Element el, String strPath) {
		boolean bLeaf = true;
		for (Node nd = el.getFirstChild(); nd != null; nd = nd.getNextSibling()) {
			if (nd instanceof Element) {
				bLeaf = false;
				addValues((Element) nd, strPath + "." + ((Element) nd).getTagName());
			}
		}
		if (bLeaf)
			setValue(strPath, el.getTextContent().trim());
	}

	/**
	 * "" for a path the document does not have.
	 */
	@Override
	public String getValue(String strPath) {
		return StringUtil.nvl(super.getValue(strPath), "");
	}

	public String toString() {
		return getContent();
	}

	public String getCommandName() {
		return mstrCommandName;
	}
}
