/*
 * Keeps a list of command templates and refills it on each sync from the v_cmd_template view, for
 * the template type the subclass names, ordered by command and then cmd_order.
 */
package meldevel.gateway.core.translator;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.message.template.CommandTemplateList;

public abstract class AbstractTemplateTranslator implements Translator,DBSynchronizable{
    public static final Logger log = LoggerFactory.getLogger(AbstractTemplateTranslator.class);
    private CommandTemplateList cmds = new CommandTemplateList();
    public CommandTemplateList getTemplateManager(){
        return cmds;
    }

    public abstract String getTemplateType();
    /**
     * Load failures are logged and not thrown, so callers of syncData never see them; syncCode is
     * not used.
     */
    public void syncData(Connection cn,int syncCode){
        try {
            cmds.loadFromDatabase(cn, "select command,template from v_cmd_template where cmd_type = '"
                    + this.getTemplateType() + "' "
                    +"order by command,cmd_order");
        }catch(Exception ex){
            log.error("Error occured when load command template",ex);
        }
    }
}
