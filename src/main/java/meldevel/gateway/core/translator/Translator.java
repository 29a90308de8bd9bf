package meldevel.gateway.core.translator;

import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;

public interface Translator {
    /**
     * initialize translator
     * @param info: translator init info
     */
    void init(String info) throws Exception;
    /**
     * @param dispatcher : dispatcher
     * @return GatewayMessage if processed
     * @throws Exception if not processed
     */
    GatewayMessage processMessage(MessageContext ctx, Dispatcher dispatcher) throws Exception;
    /**
     * @param dispatcherManager
     * @return true if dispatcher will apply
     */
    boolean canApply(DispatcherManager dispatcherManager);

    Class[] getSupportedChannelClasses();
}
