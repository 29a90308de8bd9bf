/*
 * Parses a text template into a tree of tokens and renders it back as a command string. Literal
 * runs become text tokens, %name% or %name=default% becomes a parameter token, and [...] becomes
 * an optional nested token whose leading '$...;' lists conditions for showing it. The caller
 * builds a root by passing null as root, calls parseTemplate, sets values with setParamter and
 * conditions with insertCond on that root, then calls getCommand. Every token reads conditions
 * from the shared root, and clearParameter restores defaults between uses.
 */
package meldevel.gateway.core.message.template;

import com.meldevel.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import meldevel.gateway.core.excp.CommandFailureException;

public class Token {
	public static final char OPEN_OPTIONAL = '[';
	public static final char CLOSE_OPTIONAL = ']';
	public static final char PARAMETER_SIGN = '%';
	public static final char CONDITIONAL_SIGN = '$';
	
	/**
	 * Ordered children of a composite token; text and parameter tokens leave it empty.
	 */
	private Vector mvtChild = new Vector();
	private String mstrText;
	private String mstrName;
	/**
	 * Current value of a parameter token; starts as the default from %name=value% and is restored
	 * to it by clearParameter.
	 */
	private Object mobjValue = null;
	private Object mobjDefault = null;
	/**
	 * Text tokens and top-level parameters are true; a [...] section and the parameters created
	 * inside it are false, so a missing value there is not an error.
	 */
	private boolean isMandatory;
	private boolean isText = false;
	private boolean isVariant = false;

	/**
	 * Nesting depth: 0 for the root and any clone, plus one per [...] level; parsing reads it to
	 * accept '$' conditions only below the root.
	 */
	private int miLevel = 0;
	private Token tkRoot = null;
	/**
	 * Each entry is a Vector of lowercased name, expected value or null, and for name=value or
	 * name!=value a Boolean that is true for equals.
	 */
	private Vector vtConditional = new Vector();

	/**
	 * Filled on the first getParameter call and kept until clearParameter, so values set
	 * afterwards are not reflected in it.
	 */
	private Vector vtParameterCache = null;
	/**
	 * Condition values keyed by lowercased name; only the root's map is read.
	 */
	private HashMap mpCondCurrent = null;
	
	public Token(Token root, int iLevel) {
		miLevel = iLevel;
		tkRoot = root;
		if(tkRoot == null) tkRoot = this;
	}

	/**
	 * Text, mandatory tokens and parameters holding a value always show; otherwise every condition
	 * must hold, so a section with no conditions always shows. Example: with condition lang=en and
	 * insertCond("LANG", "en") the section shows; with "fr" it is skipped.
	 */
	private boolean isDisplayable(boolean bParentCanPrint) {
		boolean bCanPrint = isVariant && mobjValue != null || isText || isMandatory ;

		if(bCanPrint) return true;
		if(isMandatory) return bCanPrint; 

		for(int i = 0; i < vtConditional.size(); i++) {
			Vector vtItem = (Vector)vtConditional.elementAt(i);
			String strCondName = (String)vtItem.elementAt(0);
			Object objCondValue = vtItem.elementAt(1);
			Boolean comparator = null;
			
			if(vtItem.size() > 2)
				comparator = (Boolean)vtItem.elementAt(2);
			
			// Two-element entries come from a bare name, and their null expected value sends
			// isValidated to the presence check.
			if(comparator == null) comparator = true;
			
			if(!isValidated(strCondName, objCondValue, comparator)) return false;
		}
		return true;
	}

	/**
	 * With an expected value, compares it by equals or its negation against the root's current
	 * value, an unset condition counting as null, so name!=x passes when name is unset. With no
	 * expected value, passes only when the condition is set to something other than null or the
	 * empty string.
	 */
	private boolean isValidated(String strCondName, Object objCondValue, boolean bIsEquals) {
		try {
			Object obj = null;
			if (tkRoot.isHasCond(strCondName))
				obj = tkRoot.getCond(strCondName);
			
			if (objCondValue != null) {
				return bIsEquals ? objCondValue.equals(obj) : !objCondValue.equals(obj);
			} else {
				if (obj == null || obj.equals(""))
					return false;
				else
					return true;
			}
		} catch (Exception ex) {
			// Any exception, such as one from a null name, makes the condition fail.
			return false;
		}
	}

	private Object getCond(String strParamterName) throws Exception {
		strParamterName = strParamterName.toLowerCase();
		if (mpCondCurrent != null && mpCondCurrent.containsKey(strParamterName)) {
			return mpCondCurrent.get(strParamterName);
		} else {
			throw new Exception("No parameter");
		}
	}

	private boolean isHasCond(String strParamterName) throws Exception {
		strParamterName = strParamterName.toLowerCase();
		if (mpCondCurrent != null && mpCondCurrent.containsKey(strParamterName)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Text renders as is; an optional parameter passes its value to StringUtil.nvl with an
	 * empty-string fallback; a mandatory one throws when unset. A composite joins, in order, the
	 * output of the children that pass isDisplayable.
	 */
	public String getCommand() throws CommandFailureException {
		if (isText) {
			return mstrText;
		} else if (isVariant) {
			if (!isMandatory) {
				return StringUtil.nvl(mobjValue, "");
			} else {
				if (mobjValue == null)
					throw new CommandFailureException("Parameter " + mstrName + " is missing");
				return mobjValue.toString();
			}
		} else {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < mvtChild.size(); i++) {
				Token tk = (Token) mvtChild.elementAt(i);
				if (tk.isDisplayable(true)) {
					buf.append(tk.getCommand());
				}
			}
			return buf.toString();
		}
	}

	/**
	 * Collects [name, current value, Boolean mandatory] per parameter in tree order, keeping only
	 * the first token of each name through the map shared across the recursion.
	 */
	private Vector getParameter(Map mUnique) {
		if (vtParameterCache != null)
			return vtParameterCache;

		if (isText || isVariant)
			return null;

		Vector vtReturn = new Vector();

		if (mUnique == null)
			mUnique = new HashMap();

		for (int i = 0; i < mvtChild.size(); i++) {
			Token tk = (Token) mvtChild.elementAt(i);
			if (tk.isVariant) {
				if (!mUnique.containsKey(tk.mstrName)) {
					Vector vtItem = new Vector();
					vtItem.add(tk.mstrName);
					vtItem.add(tk.mobjValue);
					if (tk.isMandatory)
						vtItem.add(Boolean.TRUE);
					else
						vtItem.add(Boolean.FALSE);
					vtReturn.add(vtItem);
					mUnique.put(tk.mstrName, "");
				}
			} else if (!tk.isText) {
				vtReturn.addAll(tk.getParameter(mUnique));
			}
		}

		if (vtParameterCache == null)
			vtParameterCache = vtReturn;

		return vtReturn;
	}

	public Vector getParameter() {
		return getParameter(null);
	}

	/**
	 * Assigns the value to each parameter token with this exact, case-sensitive name anywhere in
	 * the tree.
	 */
	public boolean setParamter(String strName, Object objValue) {
		for (int i = 0; i < mvtChild.size(); i++) {
			Token tk = (Token) mvtChild.elementAt(i);
			if (tk.isVariant && tk.mstrName.equals(strName)) {
				tk.mobjValue = objValue;
			} else if (!tk.isText) {
				if (tk.setParamter(strName, objValue))
					return true;
			}
		}

		return false;
	}

	/**
	 * Adds buf[iLastPos, i) as a mandatory text token when that range is not empty.
	 */
	private void extractText(char[] buf, Vector vtChild, int i, int iLastPos) {
		if (i > iLastPos) {
			Token subToken = new Token(tkRoot, miLevel + 1);
			subToken.isText = true;
			subToken.isMandatory = true;
			subToken.mstrText = new String(buf, iLastPos, i - iLastPos);
			vtChild.add(subToken);
		}
	}

	/**
	 * Reads the name up to the next '%' or the buffer end and returns its length plus one, so with
	 * the caller's own increment the closing '%' is skipped. Example: "%id=5%" gives name id,
	 * value and default "5", and returns 5.
	 */
	private int extractParameter(char[] bufParam, int iPos, Vector vtChild, Token parent) {
		StringBuffer buf = new StringBuffer();

		for (int i = iPos + 1; i < bufParam.length && bufParam[i] != PARAMETER_SIGN; i++) {
			buf.append(bufParam[i]);
		}

		Token tk = new Token(tkRoot, miLevel + 1);
		tk.isVariant = true;
		tk.isMandatory = parent.isMandatory;
		int iEqualPos = buf.indexOf("=");
		if (iEqualPos < 0) {
			tk.mstrName = buf.toString();
		} else {
			tk.mstrName = buf.substring(0, iEqualPos);
			tk.mobjValue = tk.mobjDefault = buf.substring(iEqualPos + 1);
		}

		if (!vtChild.contains(tk)) {
			vtChild.add(tk);
		}

		return buf.length() + 1;
	}

	// Parses from iPos until a closing ']' or the end of the buffer; returns the number of chars consumed
	private int parseData(char[] buf, int iPos) throws Exception {
		int i = iPos;
		int iLen = 0;
		// iLen counts chars consumed from iPos, including a closing ']'; a parent adds it to its
		// index, then steps once more past the ']'.
		int iLastPos = iPos;
		boolean isDone = false;
		boolean isFirst = true;

		while (i < buf.length) {

			char ch = buf[i];

			switch (ch) {
			case CONDITIONAL_SIGN:
				// '$' is read as a condition list only where it opens a nested section. Otherwise
				// it stays literal text.
				if(!isFirst || i != iPos || !(miLevel > 0)) break;
				
				Vector vt = new Vector();
				int iParsed = extractConditional(buf, i, vt);
				iLen += iParsed;
				i += iParsed;
				if (vt.size() == 0)
					vt = null;
				vtConditional = vt;
				// Moves past the ';' so the condition list is not emitted as text.
				iLastPos = i + 1;
				isFirst = false;
				break;
			case PARAMETER_SIGN:
				extractText(buf, mvtChild, i, iLastPos);
				iParsed = extractParameter(buf, i, mvtChild, this);
				iLen += iParsed;
				i += iParsed;
				iLastPos = i + 1;
				break;
			// Example "a[b]c": at '[' (index 1) the section parses "b]" and returns 2, so the
			// parent lands on the ']' and then moves on to 'c'.
			case OPEN_OPTIONAL:
				extractText(buf, mvtChild, i, iLastPos);
				Token subToken = new Token(tkRoot, miLevel + 1);
				iParsed = subToken.parseData(buf, i + 1);
				// The section stays non-mandatory, so isDisplayable decides its output by its
				// conditions.
				subToken.isMandatory = false;
				iLen += iParsed;
				i += iParsed;
				mvtChild.add(subToken);
				iLastPos = i + 1;
				break;
			case CLOSE_OPTIONAL:
				extractText(buf, mvtChild, i, iLastPos);
				iLastPos = i + 1;
				isDone = true;
				break;
			}
			i++;
			iLen++;
			if (isDone)
				break;
		}

		// Emits trailing text left when the buffer ends without a ']'.
		if (iLastPos < iLen) {
			extractText(buf, mvtChild, iLen, iLastPos);
		}

		return iLen;
	}

	/**
	 * Splits the text up to ';' on commas, testing "!=" first since "a!=b" also contains '=' and
	 * would otherwise give the name "a!". Returns its length plus one, like extractParameter.
	 */
	private int extractConditional(char[] bufParam, int iPos, Vector vt) {
		StringBuffer strBuf = new StringBuffer();

		for (int i = iPos + 1; i < bufParam.length && bufParam[i] != ';'; i++) {
			strBuf.append(bufParam[i]);
		}

		String[] LParam = StringUtil.toStringArray(strBuf.toString(), ",");
		Vector vtParam = new Vector();
		for (int i = 0; i < LParam.length; i++) {
			int iEqualPos = LParam[i].indexOf("!=");
			Vector vtItem = new Vector();
			if (iEqualPos >= 0) {
				String strName = LParam[i].substring(0, iEqualPos);
				String strValue = LParam[i].substring(iEqualPos+2);
				vtItem.add(strName.toLowerCase());
				vtItem.add(strValue);
				vtItem.add(Boolean.FALSE);
			} else {
				iEqualPos = LParam[i].indexOf("=");
				if (iEqualPos >= 0) {
					String strName = LParam[i].substring(0, iEqualPos);
					String strValue = LParam[i].substring(iEqualPos+1);
					vtItem.add(strName.toLowerCase());
					vtItem.add(strValue);
					vtItem.add(Boolean.TRUE);
				} else {
					vtItem.add(LParam[i].toLowerCase());
					vtItem.add(null);
				}
			}
			vtParam.add(vtItem);
		}

		vt.addAll(vtParam);

		return strBuf.length() + 1;
	}

	public void parseTemplate(String strData) throws Exception {
		char[] buf = strData.toCharArray();
		// Set before parsing so top-level parameters are created mandatory.
		isMandatory = true;
		parseData(buf, 0);
	}
	
	/**
	 * Keys are lowercased to match names from extractConditional; call it on the root, as only the
	 * root's map is read.
	 */
	public void insertCond(String strParameter, Object objValue) {
		strParameter = strParameter.toLowerCase();
		if(mpCondCurrent == null) {
			mpCondCurrent = new HashMap();
		}
		mpCondCurrent.put(strParameter, objValue);
	}
	
	public void clearCond() {
		mpCondCurrent = null;
	}

	/**
	 * Resets each parameter in the tree to its parse-time default and drops this token's cached
	 * list; the recursion drops nested caches.
	 */
	public void clearParameter() {
		for (int i = 0; i < mvtChild.size(); i++) {
			Token tk = (Token) mvtChild.elementAt(i);
			if (tk.isVariant) {
				tk.mobjValue = tk.mobjDefault;
			} else if (!tk.isText) {
				tk.clearParameter();
			}
		}
		vtParameterCache = null;
	}

	/**
	 * Deep-copies the token tree; pass null to make the copy its own root, which its children then
	 * share. Values are copied by reference and condition entries are shared, while the condition
	 * map and parameter cache are not copied, so the clone starts with no conditions.
	 */
	public Token cloneInstance(Token tkRoot) {
		Token tk = new Token(tkRoot, 0);
		if(tkRoot == null) tkRoot = tk;
		tk.mstrText = mstrText;
		tk.mstrName = mstrName;
		tk.mobjValue = mobjValue;
		tk.mobjDefault = mobjDefault;
		tk.isMandatory = isMandatory;
		tk.isText = isText;
		tk.isVariant = isVariant;

		tk.vtConditional = new Vector();
		for (int i = 0; i < vtConditional.size(); i++) {
			tk.vtConditional.add(vtConditional.elementAt(i));
		}

		tk.mvtChild = new Vector();
		for (int i = 0; i < mvtChild.size(); i++) {
			Token tkChild = ((Token) mvtChild.elementAt(i)).cloneInstance(tkRoot);
			tk.mvtChild.add(tkChild);
		}

		return tk;
	}
}
