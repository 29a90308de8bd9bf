/*
 * Builds the log record for a finished transaction: request, response and server message text are
 * gathered into a LogDataHolder, then recharge amount, bonus and active and inactive durations are
 * derived from key/value fields of the server or client request, chosen by server and client
 * protocol. For SOCK_UTB clients, origin and transaction id come from the XML request. The amount,
 * bonus and duration values are blanked unless the parent logger lists the command as a reload
 * command.
 */
package meldevel.gateway.core.log.data;

import com.meldevel.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import meldevel.gateway.core.log.AbstractTransactionLogger;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.log.ServerCommand;
import meldevel.gateway.core.message.MessageUtil;
import meldevel.gateway.core.message.XMLMessage;

public class DefaultLogger implements TranslatorLogger {


    public DefaultLogger() {
    }

    /**
     * This method returns LogDataHolder
     *
     * @param logParent   a log parent
     * @param messageContext a message context
     * @return a log data holder
     * @throws Exception if some occurs
     */
    public LogDataHolder getLogData(AbstractTransactionLogger logParent, MessageContext messageContext) throws Exception {

        LogDataHolder logDataHolder = new LogDataHolder();
        logDataHolder.gatherLogData(messageContext);
        // A null request text, or one that is empty after trimming, means there is nothing to log,
        // so callers must handle a null result.
        if (logDataHolder.mstrRequestContent==null) return null;

        logDataHolder.mstrRequestContent = logDataHolder.mstrRequestContent.trim();
        if (logDataHolder.mstrRequestContent.length() == 0) {
            return null;
        }


        //Xu ly chung cho loai log telnet,
        String strRechargeAmount = "";
        // Every derived value starts empty; an amount that is still empty later lets the SOCK_UTB
        // step fill it from the XML request.
        String strBonus = "";
        String strOtherAccs = "";
        String strActiveDuration = "";
        String strInactiveDuration = "";
        String strOrigin = "";
        String strTransID = "";
        String strServerProtocol = messageContext.getServerProtocol();
        if (strServerProtocol != null) {
            // These three protocols sum both the primary and the secondary fields for each value.
            if (strServerProtocol.equals("TELNET_PPS") || strServerProtocol.equals("TELNET_GW")
                    || strServerProtocol.equals("SOAPIN28_DSP")) {
                //Tinh tong amount ghi vao cusrush main
                Map mapServerRequest = null;
                
                // The TELNET protocols parse the joined server request text, while SOAPIN28_DSP
                // uses the last server command's request message itself as the field map.
                if (strServerProtocol.equals("TELNET_PPS")||strServerProtocol.equals("TELNET_GW")) {
                    if (logDataHolder.mstrServerRequestContent != null && !logDataHolder.mstrServerRequestContent.equals("")) {
                        mapServerRequest = new LinkedHashMap();
                        MessageUtil.analysePPSMessage(logDataHolder.mstrServerRequestContent, mapServerRequest, true);
                    }
                } else {
                    //La khi soapsub_in, soapsub_in tai nguyen chi luu 1 mang epara
                    if (messageContext.getServerCommand().size() > 0) {
                        // Only the last server command is read; its request must be a Map, because
                        // this cast sits outside every try block and a failed cast propagates out
                        // of getLogData.
                        mapServerRequest = (Map) messageContext.getServerCommand().get(messageContext.getServerCommand().size() - 1).msgServerRequest;
                    }
                }
                // With no source data the map is empty, so every lookup below returns null and
                // each value ends as "0".
                if (mapServerRequest == null) {
                    mapServerRequest = new LinkedHashMap();
                }
                // Each try block swallows its own parse failure: a bad number here leaves both
                // amount and bonus empty, while the duration blocks still run.
                try {
                    long lCred = 0;
                    String strCred = (String) mapServerRequest.get("dcredit1");
                    String strCred2 = (String) mapServerRequest.get("dcredit2");
                    if (strCred != null && strCred.length() > 0) {
                        lCred += Long.parseLong(strCred);
                    }
                    if (strCred2 != null && strCred2.length() > 0) {
                        lCred += Long.parseLong(strCred2);
                    }
                    // sign_f equal to "1" negates only the op_cred and op2cred parts, and the
                    // dcredit values are always added.
                    int iSign = 1;
                    String strSignF = (String) mapServerRequest.get("sign_f");
                    if (strSignF != null && strSignF.equals("1")) {
                        iSign = -1;
                    }
                    strCred = (String) mapServerRequest.get("op_cred");
                    strCred2 = (String) mapServerRequest.get("op2cred");
                    if (strCred != null && strCred.length() > 0) {
                        lCred += iSign * Long.parseLong(strCred);
                    }
                    if (strCred2 != null && strCred2.length() > 0) {
                        lCred += iSign * Long.parseLong(strCred2);
                    }
                    // For example, dcredit1=100, dcredit2=50, sign_f=1 and op_cred=30 give 100 +
                    // 50 - 30 = 120.
                    strRechargeAmount = String.valueOf(lCred);

                    //Tinh bonus
                    String strBCredit = (String) mapServerRequest.get("bcredit1");
                    // In this branch a missing or empty bcredit1 is recorded as "0", whereas the
                    // IN_GTP branch leaves the bonus empty.
                    if (strBCredit != null && strBCredit.length() > 0) {
                        strBonus = strBCredit;
                    } else {
                        strBonus = "0";
                    }
                } catch (Exception ex) {
                }
                //tinh gio
                try {
                    // Active duration is dactv1 + dactv2 + op_acdur + op2acdur with no sign
                    // applied, so 10, 0, 5 and 0 give 15.
                    long lAcdur = 0;
                    String strAcdur = StringUtil.nvl((String) mapServerRequest.get("dactv1"), "").trim();
                    String strAcdur2 = StringUtil.nvl((String) mapServerRequest.get("dactv2"), "").trim();
                    if (strAcdur.length() > 0) {
                        lAcdur += Long.parseLong(strAcdur);
                    }
                    if (strAcdur2.length() > 0) {
                        lAcdur += Long.parseLong(strAcdur2);
                    }
                    strAcdur = StringUtil.nvl((String) mapServerRequest.get("op_acdur"), "").trim();
                    strAcdur2 = StringUtil.nvl((String) mapServerRequest.get("op2acdur"), "").trim();
                    if (strAcdur.length() > 0) {
                        lAcdur += Long.parseLong(strAcdur);
                    }
                    if (strAcdur2.length() > 0) {
                        lAcdur += Long.parseLong(strAcdur2);
                    }
                    strActiveDuration = String.valueOf(lAcdur);
                } catch (Exception ex) {
                }
                try {
                    // Inactive duration sums diactv1, diactv2, op_undur and op2undur the same way,
                    // also unsigned.
                    long lUndur = 0;
                    String strUndur = StringUtil.nvl((String) mapServerRequest.get("diactv1"), "").trim();
                    String strUndur2 = StringUtil.nvl((String) mapServerRequest.get("diactv2"), "").trim();
                    if (strUndur.length() > 0) {
                        lUndur += Long.parseLong(strUndur);
                    }
                    if (strUndur2.length() > 0) {
                        lUndur += Long.parseLong(strUndur2);
                    }
                    strUndur = StringUtil.nvl((String) mapServerRequest.get("op_undur"), "").trim();
                    strUndur2 = StringUtil.nvl((String) mapServerRequest.get("op2undur"), "").trim();
                    if (strUndur.length() > 0) {
                        lUndur += Long.parseLong(strUndur);
                    }
                    if (strUndur2.length() > 0) {
                        lUndur += Long.parseLong(strUndur2);
                    }
                    strInactiveDuration = String.valueOf(lUndur);
                } catch (Exception ex) {
                }
            } else if (strServerProtocol.equals("IN_GTP")) {
                //Chi xury thong tin cua account chinh
                if (messageContext.getClientProtocol().equals("TELNET") || 
                  messageContext.getClientProtocol().equals("GW_SSH")) {
                    // Only TELNET and GW_SSH clients are handled for IN_GTP, and their fields come
                    // from the client request text rather than the server text; other clients keep
                    // every value empty.
                    Map mapServerRequest = null;

                    if (logDataHolder.mstrRequestContent != null && !logDataHolder.mstrRequestContent.equals("")) {
                        mapServerRequest = new LinkedHashMap();
                        MessageUtil.analysePPSMessage(logDataHolder.mstrRequestContent, mapServerRequest, true);
                    }
                    if (mapServerRequest == null) {
                        mapServerRequest = new LinkedHashMap();
                    }
                    try {
                        // Only the op_ fields are read here; they are assigned rather than summed,
                        // and sign_f is ignored.
                        long lCred = 0;
                        String strCred = (String) mapServerRequest.get("op_cred");
                        if (strCred != null && strCred.length() > 0) {
                            lCred = Long.parseLong(strCred);
                        }
                        strRechargeAmount = String.valueOf(lCred);

                        //Tinh bonus
                        String strBCredit = (String) mapServerRequest.get("bcredit1");
                        // A missing bcredit1 leaves the bonus empty here instead of "0".
                        if (strBCredit != null && strBCredit.length() > 0) {
                            strBonus = strBCredit;
                        }
                    } catch (Exception ex) {
                    }
                    //tinh gio
                    try {
                        long lAcdur = 0;
                        String strAcdur = StringUtil.nvl((String) mapServerRequest.get("op_acdur"), "").trim();
                        if (strAcdur.length() > 0) {
                            lAcdur = Long.parseLong(strAcdur);
                        }


                        strActiveDuration = String.valueOf(lAcdur);
                    } catch (Exception ex) {
                    }
                    try {
                        long lUndur = 0;
                        String strUndur = StringUtil.nvl((String) mapServerRequest.get("op_undur"), "").trim();
                        if (strUndur.length() > 0) {
                            lUndur = Long.parseLong(strUndur);
                        }
                        strInactiveDuration = String.valueOf(lUndur);
                    } catch (Exception ex) {
                    }
                }
                
                
            }
        }

        //Xu ly le loi,lay them thong tin origin,transid cua SMS.
        String strClientProtocol = messageContext.getClientProtocol();
        // The request is cast to XMLMessage, so a SOCK_UTB request of any other type throws;
        // origin and transid are always taken from it, and the amount only when no protocol branch
        // set one.
        if (strClientProtocol != null && strClientProtocol.equals("SOCK_UTB")) {
            XMLMessage msg = (XMLMessage) messageContext.getRequest();
            strOrigin = msg.getValue("uinml.data.origin").trim();
            strTransID = msg.getValue("uinml.data.transid").trim();
            if (strRechargeAmount.length() == 0) {
                strRechargeAmount = msg.getValue("uinml.data.value").trim();
                //decode bo 2 so 0
                if (strRechargeAmount.length() > 2) {
                    // Drops the last two characters, so "500000" becomes "5000", while values of
                    // two characters or fewer are kept as they are.
                    strRechargeAmount = strRechargeAmount.substring(0, strRechargeAmount.length() - 2);
                }
            }
        }
        //Neu dich vu khong phai update tra truoc. thi ko can save active duration
        String strCommandID = messageContext.getCommandID();
        // A command not found in the parent's reload-command value gets amount, durations and
        // bonus cleared, but it keeps origin and transaction id.
        if (logParent.getReloadCommand().indexOf(strCommandID) < 0) {
            strRechargeAmount = "";
            strActiveDuration = "";
            strInactiveDuration = "";
            strBonus = "";
        }
        //Vi da tach thanh tung dong luu log nen gia tri cua gio bao luon
        //save
        logDataHolder.mapAccount.put(LogDataHolder.MAIN, strRechargeAmount);
        logDataHolder.mstrActiveDuration = strActiveDuration;
        logDataHolder.mstrInactiveDuration = strInactiveDuration;

        logDataHolder.mapAccount.put(LogDataHolder.BONUS, strBonus);
        logDataHolder.mapAccount.put(LogDataHolder.OTHERS, strOtherAccs);

        logDataHolder.mstrOrigin = strOrigin;
        logDataHolder.mstrTransID = strTransID;
        return logDataHolder;
    }

    /**
     * This method checks whether this translator is valid
     *
     * @param serverProtocol  a server protocol
     * @param clientProtcol   a client protocol
     * @return true if valid else return false
     */
    public boolean isValidTranslator(String serverProtocol, String clientProtcol) {
        // Returns true for any pair of protocols, including null.
        return true;
    }
}
