/*
 * Exposes the log4j properties file as a single editable thread parameter. Its storage loads the
 * file text into mmapParam through the gateway configuration and writes an edited value back,
 * which also reapplies logging. The thread itself does no work when run.
 */
package meldevel.gateway.core;

import com.meldevel.dictionary.Dictionary;
import com.meldevel.thread.Storage;
import com.meldevel.thread.ThreadParameter;
import com.meldevel.util.AppException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import meldevel.gateway.thread.AbstractGatewayThread;

public class GatewayConfigurationThread extends AbstractGatewayThread {
    @Override
    public void fillLogFile() throws AppException {
    }
    public void logToFile(String strLog) {
        
    }
    @Override
    public Vector getParameterDefinition() {
        Vector<ThreadParameter> vtReturn = new Vector<ThreadParameter>();
        
        // This one parameter's name, "Logging properties", is also the mmapParam key that
        // loadConfigs and storeConfigs use, so renaming it means changing all three places.
        vtReturn.add(createParameter("Logging properties",
                "" ,
            8,
            "999999",
            "Log4j configuration"));
        
        return vtReturn;
    }
  
    /**
     * Reads the whole file as text through GatewayConfiguration.getLog4jConfig.
     */
    public void loadConfigs() throws FileNotFoundException, IOException{
        logMonitor("Loading current configurations...");
        String strText = getGatewayManager().getConfig().getLog4jConfig();
        mmapParam.put("Logging properties", strText);
    }
    
    /**
     * Writes through storeLog4jConfig, which overwrites the file and then reconfigures log4j from
     * it.
     */
    public void storeConfigs() throws FileNotFoundException, IOException{
        logMonitor("Storing and applying new configurations...");
        getGatewayManager().getConfig().storeLog4jConfig((String) mmapParam.get("Logging properties"));
    }
    @Override
    public void fillParameter()
        throws AppException
    {
    }
 
    @Override
    public void validateParameter()
        throws Exception
    {
        
    }
    
    public void run() {
        logMonitor("No action");
    }
    
    public Storage createStorage() {
        return new InnerStorage();
    }
    
    /**
     * The schedule, status and storage methods do nothing; only loadConfig and storeConfig reach
     * this thread's config methods.
     */
    public class InnerStorage implements Storage {
        public void storeSchedule() throws Exception {
        }

        public Dictionary loadSchedule() throws Exception {
            return new Dictionary();
        }

        public void loadConfig() throws Exception {
            loadConfigs();
        }

        public void updateStatus() {
           
        }

        public void storeConfig() throws Exception {
            storeConfigs();
        }

        public void updateStorage() throws Exception {
           
        }
    }
    
    protected void processSession() throws Exception {
       
    }

}
