package meldevel.gateway.core.dsp;

import meldevel.gateway.core.translator.Translator;

/**
 * Abstract translator for EchoDispatcher. This class is provided
 * to make creating sub class more convenience.
 */

public abstract class EchoTranslator implements Translator
{
    public void init(String strParameter)
    {
    }

    /**
     * Any other manager type makes validateParameter reject this translator.
     */
    public boolean canApply(DispatcherManager dspMgr)
    {
        return (dspMgr instanceof EchoDispatcher);
    }
}
