/*
 * Filters messages by subscriber number against a list read from a properties file: in deny mode a
 * listed number is refused, in allow mode an unlisted one is. init reads Type and File, syncData
 * reloads the list whenever the file's modification time grows, and invoke checks each message's
 * normalized ISDN against the current list, throwing to refuse it.
 */
package meldevel.gateway.core.handlers;

import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.FileUtil;
import com.meldevel.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.commons.Synchronizable;
import meldevel.gateway.core.GatewayManager;
import meldevel.gateway.core.log.MessageContext;

/**
 * Chan hoac chi cho phep cac ISDN co trong file danh sach
 */
public class BlackListHandler implements MutableHandler , Synchronizable {
    //log
    private static final Logger log = LoggerFactory.getLogger(BlackListHandler.class);
    private GatewayManager gatewayManager;
    /**
     * Keys of the properties file; reload replaces the whole list, and volatile lets invoke see
     * the new one.
     */
    private volatile Vector<String> mvtIsdn=new Vector<String>();
    String strType;
    String strFile;
    /**
     * Modification time of the last loaded file; starting at -1 makes the first syncData load it.
     * A missing file reports 0, which still beats -1, so the first sync tries a load and logs the
     * failure; later syncs skip until the time changes.
     */
    long  miModified=-1;

    public void init(DictionaryNode config) throws Exception {
        // Type is lowercased, so Deny and DENY both match; any value other than deny or allow lets
        // every message through, as does an empty File.
        strType = StringUtil.nvl(config.getString("Type"), "none").toLowerCase();
        strFile = StringUtil.nvl(config.getString("File"), "").trim();
        if(strFile.equals("")){
            strType="none";
        }
    }

    public void syncData() throws Exception {
        if(strType.equals("none")){
            return;
        }
        File f= new File(strFile);
        if(f==null){
            return;
        }
        long t= f.lastModified();
        if(t>miModified){
            miModified=t;
            reload();
        }
    }

    private void reload(){
         if(strType.equals("none")){
            return;
        }
        log.debug("reload BlackList File");
        try{
            Properties prop= new Properties();
            FileInputStream in= new FileInputStream(strFile);
            try{
                prop.load(in);
                // The list is replaced only after the file has loaded and the new list is filled,
                // so a read or parse failure keeps the previous list and invoke never sees a
                // partial one.
                Vector<String> vtIsdn=new Vector<String>();
                // Only keys count: a line holding just 123, or 123=x, adds 123 and any value is
                // ignored.
                for(Object str: prop.keySet()){
                   vtIsdn.add(StringUtil.nvl(str, ""));
                }                
                mvtIsdn=vtIsdn;
            }finally{
                FileUtil.safeClose(in);
            }            
        }
        catch(Exception ex){
            log.error("Reloading",ex);             
        }
    }

    public void setGatewayManager(GatewayManager gatewayManager) {
        this.gatewayManager = gatewayManager;
    }

    public GatewayManager getGatewayManager() {
        return gatewayManager;
    }

    /**
     * Throw neu ISDN bi chan theo danh sach
     *
     * @param msgContext
     * @throws Exception
     */
    public void invoke(MessageContext msgContext) throws Exception {
          log.debug("Start invoke BlackListHandler with Context {}",msgContext);
          String strIsdn=StringUtil.nvl(msgContext.getIsdn(),""); 
          log.debug("Got isdn {}", strIsdn);
          // A message without an ISDN passes in every mode. The number is normalized by
          // GWUtil.correctISDN before the lookup while file entries are not, so the file must list
          // numbers already in that form.
          if(strIsdn.length()>0){
              strIsdn= GWUtil.correctISDN(strIsdn);
              if(strType.equals("deny")){
                   if(mvtIsdn.contains(strIsdn)){
                       throw new Exception("The ISDN "+strIsdn+" was denied by blackList");
                   }
              }else if(strType.equals("allow")){
                  if(!mvtIsdn.contains(strIsdn)){
                      throw new Exception("The ISDN "+strIsdn+" was denied by blackList");
                   }
                  
              }
              
          }
          
       
        log.debug("End invoke BlackListHandler");
    }    

}
