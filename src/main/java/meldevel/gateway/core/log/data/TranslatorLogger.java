package meldevel.gateway.core.log.data;

import meldevel.gateway.core.log.AbstractTransactionLogger;
import meldevel.gateway.core.log.MessageContext;

/**
 * This is translator interface.
 *
 * @see meldevel.gateway.core.log.AbstractTransactionLogger
 */
public interface TranslatorLogger {

    /**
     * This method checks whether logger is valid or not.
     *
     * @param serverProtocol a server protocol
     * @param clientProtocol a client protocol
     * @return if valid return true else return false
     */
    boolean isValidTranslator(String serverProtocol, String clientProtocol);

    /**
     * This method returns the log data of a message context
     *
     * @param logParent      a log parent
     * @param messageContext a message context
     * @return a log data holder
     * @throws Exception if some occurs
     */
    LogDataHolder getLogData(AbstractTransactionLogger logParent, MessageContext messageContext) throws Exception;
}
