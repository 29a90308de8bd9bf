/*
 * Classifies command output text against configured signal rows keyed by lower-cased, trimmed
 * command, with "*" as the fallback key. fillParameter takes the raw rows; validateParameter
 * parses them into a per-command SignalItem list and, when fatal-first is on, a separate
 * per-command list of FATAL signal strings, so setFatalFirst must be called before validation for
 * that list to be built. isSuccessful, getStatus, getErrorInfo and convertInfo each scan the same
 * list and stop at the first matching row, returning an outcome or exception, the type's ordinal,
 * the row, or its description.
 */
package meldevel.gateway.core.cmp;

import com.meldevel.thread.ManageableThread;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import meldevel.gateway.core.excp.CommandFailureException;

/**
 * Class for checking command output against configured signals
 */
public class SignalHolder {

    private enum Signal {
        SUCCESS, FAILURE, WARNING, FATAL
    }

    private enum ComparisonType {
        CONTAINS, MATCH, NUMBER
    }

    /**
     * Codes are ordinals: SUCCESS 0, FAILURE 1, WARNING 2, FATAL 3, as returned by getStatus.
     */
    public static final int SUCCESS_CODE = Signal.SUCCESS.ordinal();
    public static final int FAILURE_CODE = Signal.FAILURE.ordinal();
    public static final int WARNING_CODE = Signal.WARNING.ordinal();
    public static final int FATAL_CODE = Signal.FATAL.ordinal();

    // success signals contain all value of success, failure and fatal
    // set of success signals seperated by command keyword
    private Vector mvtSignal;
    /**
     * Normalized command to a Vector of SignalItem in configuration order.
     */
    private Map mprtSignal = new HashMap();

    // fatal first
    private boolean mbFatalFirst = false;
    /**
     * Normalized command to the signal strings of its FATAL rows; filled only if fatal-first was
     * on during validation.
     */
    private Map<String, Vector> mapFatal = new HashMap<>();
    
    /**
     * Returned by isSuccessful when the first matching row is WARNING.
     */
    private boolean defaultValue = false;

    static class SignalItem {

        String strSignal;
        Signal ssType;
        String strDesc;
        ComparisonType ctType;

        public SignalItem(String strSignal, Signal ssType, String strDesc) {
            this(strSignal, ssType, strDesc, ComparisonType.CONTAINS);
        }

        public SignalItem(String strSignal, Signal ssType, String strDesc, ComparisonType type) {
            this.strSignal = strSignal;
            this.ssType = ssType;
            this.strDesc = strDesc;
            this.ctType = type;
        }
    }
    
    
    public void setDefaultValue(boolean defaultValue){
        this.defaultValue = defaultValue;
    }
    
    public boolean getDefaultValue(){
        return defaultValue;
    }

    public void getParameterDefinition(ManageableThread owner, Vector vtReturn) {
        Vector vtDefinition = new Vector();

        vtDefinition.add(ManageableThread.createParameter("Command", "", 2, "256", "", "0"));
        vtDefinition.add(ManageableThread.createParameter("Signal", "", 2, "256", "", "1"));
        vtDefinition.add(ManageableThread.createParameter("Type", "", 4, Signal.class, "", "2"));
        vtDefinition.add(ManageableThread.createParameter("Description", "", 2, "256", "", "3"));
        vtDefinition.add(ManageableThread.createParameter("Comparison", "", 4, ComparisonType.class, "", "4"));

        vtReturn.add(ManageableThread.createParameter("SuccessfulSignal", "", 6, vtDefinition,
                "Command successful signal"));
    }

    public void fillParameter(ManageableThread owner) throws AppException {
        Object obj = owner.getParameter("SuccessfulSignal");

        if (obj != null && obj instanceof Vector) {
            mvtSignal = (Vector) obj;
        } else {
            mvtSignal = new Vector();
        }
    }

    public void validateParameter(ManageableThread owner) throws Exception {

        mprtSignal.clear();

        // mapFatal is cleared only when the flag is on; checkFatal ignores it when the flag is
        // off.
        if (isFatalFirst()) {
            mapFatal.clear();
        }
        String strCommand;
        String strSignal;
        Signal ssType;
        String strDesc;
        ComparisonType ctType;

        if (mvtSignal != null) {
            Vector vtUnique = new Vector();

            for (int iIndex = 0; iIndex < mvtSignal.size(); iIndex++) {
                Vector vtRow = (Vector) mvtSignal.get(iIndex);
                strCommand = ManageableThread.loadString("SuccessfulSignal.Command", (String) vtRow.get(0));
                // Normalized the same way as every lookup, so "LOGIN " and "login" share one key.
                strCommand = strCommand.toLowerCase().trim();
                strSignal = ManageableThread.loadString("SuccessfulSignal.Signal", (String) vtRow.get(1));
                ssType = Signal.valueOf(ManageableThread.loadString("SuccessfulSignal.Type", (String) vtRow.get(2)));
                ctType = ComparisonType.CONTAINS;

                if (vtRow.size() >= 5) {
                    ctType = ComparisonType.valueOf(ManageableThread.loadString("SuccessfulSignal.Comparison", (String) vtRow.get(4)));
                }

                // NUMBER signals are parsed here so a bad value such as "abc" fails at validation
                // instead of in isMatch later.
                if(ctType == ComparisonType.NUMBER){
                    Long.parseLong(strSignal);
                }
                
                strDesc = null;
                try {
                    strDesc = StringUtil.nvl(vtRow.get(3),"");
                } catch (Exception ex) {
                    strDesc = "";
                }

                // Duplicates are checked after normalization, so "Login" and "login" with the same
                // signal collide.
                if (vtUnique.indexOf(strCommand + ":" + strSignal) >= 0) {
                    throw new AppException("MELDEVEL-00010", "", "SuccessfulSignal.command");
                }

                Vector vt = (Vector) mprtSignal.get(strCommand);
                if (vt == null) {
                    vt = new Vector();
                    mprtSignal.put(strCommand, vt);
                }

                SignalItem item = new SignalItem(strSignal, ssType, strDesc, ctType);
                vt.add(item);
                vtUnique.add(strCommand + ":" + strSignal);

                // FATAL rows are also recorded in mapFatal for the early check.
                if (isFatalFirst() && ssType == Signal.FATAL) {
                    Vector vtFatal = mapFatal.get(strCommand);
                    if (vtFatal == null) {
                        vtFatal = new Vector();
                        mapFatal.put(strCommand, vtFatal);
                    }

                    vtFatal.add(strSignal);
                }
            } // end for
        }
    }

    /**
     * NUMBER needs the whole response to parse as a long equal to the signal: "007" matches 7,
     * while " 7" fails to parse and gives false.
     */
    private boolean isMatch(String value, String signal, ComparisonType ctype) {
        switch (ctype) {
            case MATCH:
                return value.equalsIgnoreCase(signal);
            case NUMBER:
                long vi = 0;
                try{
                    vi = Long.parseLong(value);
                }catch(NumberFormatException ex){
                    return false;
                }
                long si = Long.parseLong(signal);
            
                return (vi == si);
            case CONTAINS:
            default:
                return value.indexOf(signal) >= 0;
        }
    }

    /**
     * A plain case-sensitive substring test, whatever the row's comparison type; the first hit
     * throws AppException with the response as message. "*" is used only when the command has no
     * fatal list.
     */
    public void checkFatal(String strCommand, String strResponse) throws AppException {
        if (!isFatalFirst()) {
            return;
        }

        Vector<String> vt = mapFatal.get(strCommand.toLowerCase().trim());
        if (vt == null) {
            vt = mapFatal.get("*");
        }

        if (vt != null) {
            for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
                String strSignal = vt.get(iIndex);

                if (strSignal == null || strSignal.length() <= 0) {
                    continue;
                }

                if (strResponse.indexOf(strSignal) >= 0) {
                    throw new AppException(strResponse);
                }
            }
        }
    }

    /**
     * The fatal check runs first, so a FATAL row wins over an earlier SUCCESS row: with rows
     * ("OK", SUCCESS) then ("ERR", FATAL), response "OK ERR" throws with fatal-first on and
     * returns true with it off.
     */
    public boolean isSuccessful(String strCommand, String strResponse) throws Exception {
        checkFatal(strCommand, strResponse);

        Vector vt = (Vector) mprtSignal.get(strCommand.toLowerCase().trim());

        // "*" is used only when the command has no rows at all, not when its rows exist but none
        // match.
        if (vt == null) {
            vt = (Vector) mprtSignal.get("*");
        }

        if (vt != null) {
            for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
                SignalItem item = (SignalItem) vt.get(iIndex);
                String strSignal = item.strSignal;
                Signal ssType = item.ssType;

                // Empty signals are skipped here rather than matching everything.
                if (strSignal == null || strSignal.length() <= 0) {
                    continue;
                }

                if (isMatch(strResponse, strSignal, item.ctType)) {
                    // FAILURE throws CommandFailureException, FATAL throws AppException, SUCCESS
                    // returns true, WARNING returns defaultValue.
                    switch (ssType) {
                        case FAILURE:
                            throw new CommandFailureException(strResponse);
                        case FATAL:
                            throw new AppException(strResponse);
                        case SUCCESS:
                            return true;
                        default:
                            return defaultValue;
                    }
                }
            }
        }

        // No match gives false, not defaultValue.
        return false;
    }

    /**
     * Unlike isSuccessful, this skips the fatal-first check and never throws for a FATAL row; it
     * returns the first match's ordinal or defaultCode.
     */
    public int getStatus(String strCommand, String strResponse, int defaultCode) throws Exception {
        Vector vt = (Vector) mprtSignal.get(strCommand.toLowerCase().trim());

        if (vt == null) {
            vt = (Vector) mprtSignal.get("*");
        }

        if (vt != null) {
            for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
                SignalItem item = (SignalItem) vt.get(iIndex);
                String strSignal = item.strSignal;
                Signal ssType = item.ssType;

                if (strSignal == null || strSignal.length() <= 0) {
                    continue;
                }

                if (isMatch(strResponse, strSignal, item.ctType)) {
                    return ssType.ordinal();
                }
            }
        }

        return defaultCode;
    }

    /**
     * Returns the first matching row itself, or null when none matches.
     */
    public SignalItem getErrorInfo(String strCommand, String strResponse) throws Exception {
        Vector vt = (Vector) mprtSignal.get(strCommand.toLowerCase().trim());

        if (vt == null) {
            vt = (Vector) mprtSignal.get("*");
        }

        if (vt != null) {
            for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
                SignalItem item = (SignalItem) vt.get(iIndex);
                String strSignal = item.strSignal;
                if (strSignal == null || strSignal.length() <= 0) {
                    continue;
                }

                if (isMatch(strResponse, strSignal, item.ctType)) {
                    return item;
                }
            }
        }
        return null;
    }

    public String convertInfo(String strCommand, String strResponse) throws Exception {
        Vector vt = (Vector) mprtSignal.get(strCommand.toLowerCase().trim());
        if (vt == null) {
            vt = (Vector) mprtSignal.get("*");
        }

        if (vt != null) {
            for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
                SignalItem item = (SignalItem) vt.get(iIndex);
                String strSignal = item.strSignal;
                if (strSignal == null || strSignal.length() <= 0) {
                    continue;
                }

                if (isMatch(strResponse, strSignal, item.ctType)) {
                    String strDesc = item.strDesc;

                    // An empty description falls back to the raw response; null is returned only
                    // when nothing matches.
                    if (strDesc != null && strDesc.length() > 0) {
                        return item.strDesc;
                    } else {
                        return strResponse;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Must be set before validateParameter for the fatal list to be built.
     */
    public void setFatalFirst(boolean bValue) {
        mbFatalFirst = bValue;
    }

    public boolean isFatalFirst() {
        return mbFatalFirst;
    }
}
