/*
 * Decides whether a throwable is fatal from configured rows keyed by exception class name. Calls
 * go in order: getParameterDefinition describes the table, fillParameter takes the raw rows from
 * the owner thread, and validateParameter parses them into a map from class name to SignalItem
 * list. isFatal reads that map. A throwable is non-fatal only when a matching row marks it
 * FAILURE.
 */
package meldevel.gateway.core.cmp;

import com.meldevel.thread.ManageableThread;
import com.meldevel.util.AppException;
import com.meldevel.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class ExceptionFilter {

    private enum Signal { FAILURE, FATAL }
    private enum ComparisonType { CONTAINS, MATCH }

    /**
     * Codes are enum ordinals: FAILURE is 0, FATAL is 1.
     */
    public static final int FAILURE_CODE = Signal.FAILURE.ordinal();
    public static final int FATAL_CODE = Signal.FATAL.ordinal();

    // signals contain all value of failure and fatal
    // set of signals seperated by exception class name
    private Vector mvtSignal;
    /**
     * Exact class name to a Vector of SignalItem in configuration order; rebuilt by each
     * validateParameter call.
     */
    private Map mprtSignal = new HashMap();

    public void getParameterDefinition(ManageableThread owner, Vector vtReturn) {
        Vector vtDefinition = new Vector();

        // Column positions 0 to 4 are the row indexes validateParameter reads.
        vtDefinition.add(ManageableThread.createParameter("ClassName", "", 2, "256", "", "0"));
        vtDefinition.add(ManageableThread.createParameter("Signal", "", 2, "256", "", "1"));
        vtDefinition.add(ManageableThread.createParameter("Type", "", 4, Signal.class, "", "2"));
        vtDefinition.add(ManageableThread.createParameter("Description", "", 2, "256", "", "3"));
        vtDefinition.add(ManageableThread.createParameter("Comparison", "", 4, ComparisonType.class, "", "4"));

        vtReturn.add(ManageableThread.createParameter("ExceptionFilter", "", 6, vtDefinition,
                "Command successful signal"));
    }

    public void fillParameter(ManageableThread owner) throws AppException {
        Object obj = owner.getParameter("ExceptionFilter");

        // A missing or non-Vector parameter gives an empty table, so every throwable is then
        // treated as fatal.
        if (obj != null && obj instanceof Vector) {
            mvtSignal = (Vector) obj;
        } else {
            mvtSignal = new Vector();
        }
    }

    public void validateParameter(ManageableThread owner) throws Exception {

        // Cleared first so a second validation replaces the old rows instead of adding to them.
        mprtSignal.clear();

        String strClassname;
        String strSignal;
        Signal ssType;
        String strDesc;
        ComparisonType ctType;

        if (mvtSignal != null) {
            Vector vtUnique = new Vector();

            for (int iIndex = 0; iIndex < mvtSignal.size(); iIndex++) {
                Vector vtRow = (Vector) mvtSignal.get(iIndex);
                strClassname = ManageableThread.loadString("SuccessfulSignal.ClassName", (String) vtRow.get(0));
                // The signal may be absent; it becomes "", which isFatal treats as matching any
                // message of that class.
                strSignal = StringUtil.nvl(vtRow.get(1),"");
                // Type text must be an exact enum constant name, otherwise valueOf throws
                // IllegalArgumentException.
                ssType = Signal.valueOf(ManageableThread.loadString("SuccessfulSignal.Type", (String) vtRow.get(2)));
                ctType = ComparisonType.CONTAINS;

                // Rows with only four columns default to CONTAINS.
                if (vtRow.size() >= 5) {
                    ctType = ComparisonType.valueOf(ManageableThread.loadString("SuccessfulSignal.Comparison", (String) vtRow.get(4)));
                }
                strDesc = null;
                // The description column is optional; any error reading it yields "".
                try {
                    strDesc = StringUtil.nvl(vtRow.get(3),"");
                } catch (Exception ex) {
                    strDesc = "";
                }

                // A repeated class and signal pair is rejected, e.g. two rows for
                // java.io.IOException with signal "reset".
                if (vtUnique.indexOf(strClassname + ":" + strSignal) >= 0) {
                    throw new AppException("MELDEVEL-00010", "", "SuccessfulSignal.ClassName");
                }

                Vector vt = (Vector) mprtSignal.get(strClassname);
                if (vt == null) {
                    vt = new Vector();
                    mprtSignal.put(strClassname, vt);
                }

                SignalItem item = new SignalItem(strClassname,strSignal, ssType, strDesc, ctType);
                vt.add(item);
                vtUnique.add(strClassname + ":" + strSignal);
            } // end for
        }
    }

    /**
     * MATCH compares the whole string ignoring case; CONTAINS is a case-sensitive substring test.
     */
    private boolean isMatch(String value, String signal, ComparisonType ctype){
        switch(ctype){
            case MATCH:
                return value.equalsIgnoreCase(signal);
            case CONTAINS:
            default:
                return value.indexOf(signal) >= 0;
        }
    }

    public boolean isFatal(Throwable throwable) throws Exception {
        // A null throwable counts as fatal.
        if(throwable == null)
            return true;
        
        // Lookup uses the exact runtime class name, so a subclass does not pick up rows configured
        // for its parent.
        Vector vt = (Vector) mprtSignal.get(throwable.getClass().getName());
        if (vt != null) {
            for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
                SignalItem item = (SignalItem)vt.get(iIndex);
                String strSignal = item.strSignal;
                Signal ssType = item.ssType;

                // An empty signal matches any message; a null message is compared as "".
                if (strSignal != null && strSignal.length() > 0) {
                    if(!isMatch(StringUtil.nvl(throwable.getLocalizedMessage(), ""),strSignal,item.ctType))
                        continue;
                }

                // The first matching row decides: with IOException rows ("timeout", FAILURE) then
                // ("", FATAL), "read timeout" gives false and "broken pipe" gives true.
                switch (ssType) {
                    case FAILURE:
                        return false;
                    case FATAL:
                    default:
                        return true;
                }
            }
        }
        // No row for the class, or none matched: fatal.
        return true;
    }

    /**
     * define group of Signals
     */
    static class SignalItem {

        /**
         * One parsed configuration row; isFatal reads only the signal, type and comparison.
         */
        String strClassname;
        String strSignal;
        Signal ssType;
        String strDesc;
        ComparisonType ctType;

        public SignalItem(String strClassname,String strSignal, Signal ssType, String strDesc) {
            this(strClassname,strSignal, ssType, strDesc, ComparisonType.CONTAINS);
        }

        public SignalItem(String strClassname,String strSignal, Signal ssType, String strDesc, ComparisonType type) {
            this.strSignal = strSignal;
            this.ssType = ssType;
            this.strDesc = strDesc;
            this.ctType = type;
            this.strClassname = strClassname;
        }
    }
}
