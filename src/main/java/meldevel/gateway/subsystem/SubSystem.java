package meldevel.gateway.subsystem;

import com.meldevel.dictionary.DictionaryNode;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.GatewayManager;

/**
 * General interface for sub system
 */
public interface SubSystem extends DBSynchronizable {
    /**
     * Method used to start sub system
     * @throws Exception
     */
    public void start() throws Exception;

    /**
     * Method used to init sub system.
     * @param gatewayManager
     * @param parameter
     * @throws Exception
     */
    public void init(GatewayManager gatewayManager, DictionaryNode parameter) throws Exception;

    /**
     * Method used to stop sub system.
     * @throws Exception
     */
    public void stop() throws Exception;

    /**
     * Method used to invoke other operation in sub sytem
     * @param strMethodName
     * @throws Exception
     */
    public void invoke(String strMethodName) throws Exception;

    /**
     * Method used to get subsystem name
     */
    public String getName();
}
