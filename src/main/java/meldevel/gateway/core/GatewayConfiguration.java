package meldevel.gateway.core;

import com.meldevel.dictionary.Dictionary;
import com.meldevel.dictionary.DictionaryNode;
import com.meldevel.util.FileUtil;
import com.meldevel.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.LogLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.GWUtil;

/**
 * This class manages the gateway configuration file.
 * The structure of this configuration file is a XML, with entries such as
 * AppName, PortID, Domain, EncryptAlgorithm, EnableStatistic, DBCacheGroup,
 * DBDefaultGroup, SystemProperties and Connection.
 */

public class GatewayConfiguration {
    private Logger log;
    private Dictionary config = new Dictionary();
    private String mstrAppName;
    private int miPort;
    private boolean  enableStatictis = false;

    /**
     * Invoke GatewayConfiguration object .
     * This method initializes logging and loads the configuration file.
     * @throws Exception - if any exception occurs
     */
    public GatewayConfiguration() throws Exception{
        initLogging();
        log = LoggerFactory.getLogger(GatewayConfiguration.class);
        log.debug("Loading config file...");
        //Load configuration file
        config = new Dictionary(GatewayManager.SERVER_CONFIG_FILE);

        String strAppName = StringUtil.nvl(config.getStringIgnoreCase("AppName"), "");
        GWUtil.checkEmpty("AppName",strAppName,"AppName is not specified in config file");
        mstrAppName = strAppName;

        try {
            DictionaryNode ndSystem = config.getChild("SystemProperties");
            if(ndSystem != null)
                for(DictionaryNode noteItem : (Vector<DictionaryNode>) ndSystem.mvtChild) {
                    System.setProperty(noteItem.mstrName, noteItem.mstrValue);
                }
        }
        catch (Exception ex) {
            log.error("Load SystemProperties", ex);
        }

        int iPort = 8338;
        try {
            iPort = Integer.parseInt(config.getStringIgnoreCase("PortID"));
        }
        catch (Exception e) {
            throw new Exception("Error load PortID parameter", e);
        }
        miPort = iPort;
        
        try {
        	enableStatictis = Integer.parseInt(config.getStringIgnoreCase("EnableStatistic")) == 1;
        }
        catch (Exception e) {
            log.warn("Error load EnableStatistic parameter, EnableStatistic will off");
        }
    }

    /**
     * Get log4j config.
     * This method will get log4j config at configuration file.
     * @throws FileNotFoundException - if the configuration file does not exist
     * @throws IOException - if the configuration file cannot be read
     */
    public String getLog4jConfig() throws FileNotFoundException, IOException {
        FileInputStream inputStream = new FileInputStream("configuration/log4j.properties");
        try {
            byte[] buf = new byte[inputStream.available()];
            inputStream.read(buf);
            return new String(buf);
        } finally {
            FileUtil.safeClose(inputStream);
        }
    }

    /**
     * Store log4j config to configuration file.
     * This method will store log4j config to configuration file and apply it.
     * @throws FileNotFoundException - if the configuration file cannot be opened
     * @throws IOException - if the configuration file cannot be written
     */
    public void storeLog4jConfig(String strConfig) throws FileNotFoundException, IOException {
        FileOutputStream outputStream = new FileOutputStream("configuration/log4j.properties");
        try {
            outputStream.write(strConfig.getBytes());
            outputStream.flush();
        } finally {
            FileUtil.safeClose(outputStream);
        }
        PropertyConfigurator.configure("configuration/log4j.properties");
        LogLog.setQuietMode(true);
    }

    public void initLogging() throws Exception {
        PropertyConfigurator.configure("configuration/log4j.properties");
        LogLog.setQuietMode(true);
    }

    /**
     * Get Gateway Name.
     * @return Get gateway name on configuration file
     */
    public String getAppName() {
        return mstrAppName;
    }

    /**
     * Get Port id started Gateway.
     * @return Port id started Gateway
     */
    public int getPort() {
        return miPort;
    }

    /**
     * Get Dictionary loaded by configuration file.
     * @return Dictionary loaded by configuration file
     */
    public Dictionary getDictionary() {
        return config;
    }

    /**
     * Get an integer value of an string parameter in configure file.
     * @param param - parameter name
     * @param def - default value return when parse error occurs
     * @return value return after parsing parameter
     */
    public int getInt(String param, int def) {
        return GWUtil.parseInt(config.getStringIgnoreCase(param), def);
    }

    /**
     * Get an string value for a parameter in configure file.
     * @param param - parameter name
     * @return value return of parameter
     */
    public String getParameter(String param){
        return config.getStringIgnoreCase(param);
    }

    /**
     * Get an string value for an Encript Algorithm parameter in configure file.
     * @return value return of Encript Algorithm parameter
     */
    public String getEncryptAlgorithm() {
        return getParameter("EncryptAlgorithm");
    }

    /**
     * Get an string value for a database group cache (Cache databse) parameter in configure file.
     * @return value return of database group cache parameter
     */
    public String getCachedGroup() {
        return StringUtil.nvl(getParameter("DBCacheGroup"), "DEFAULT");
    }

    /**
     * Get an string value for a database group default parameter in configure file.
     * @return value return of database group default parameter
     */
    public String getDefaultGroup() {
        return StringUtil.nvl(getParameter("DBDefaultGroup"), "DEFAULT");
    }

    public void setParameter(String strKey,String strValue) throws Exception{
        if(strKey.equals("DefaultDatabase"))
        {
            DictionaryNode nd = config.getChild("Connection."+strValue);
            if(nd == null)
            {
                nd = config.getChild("Connection");
                Vector vtConnection = nd.getChildList();
                String strChildList = "";
                for(int iIndex = 0;iIndex < vtConnection.size();iIndex++)
                    strChildList += ((DictionaryNode)vtConnection.elementAt(iIndex)).mstrName + ",";
                if(!strChildList.equals(""))
                    strChildList = strChildList.substring(0,strChildList.length() - 1);
                throw new Exception("Database '"+ strValue + "' was not declared. " +
                "Available database is: " + strChildList);
            }
        }
        DictionaryNode nd = config.getChild(strKey);
        if(nd == null)
            throw new Exception("Parameter '" + strKey + "' not found");
        nd.mstrValue = StringUtil.nvl(strValue,"");
    }
    public Vector getParameterList(DictionaryNode nd,String strParentName)
    {
        Vector vtReturn = new Vector();
        if(nd == null || nd.getChildList() == null) return vtReturn;
        Vector vt = nd.getChildList();
        for(int iIndex = 0;iIndex < vt.size();iIndex++)
        {
            DictionaryNode ndChild = (DictionaryNode)vt.elementAt(iIndex);
            String strChildName = StringUtil.nvl(ndChild.mstrName,"");
            boolean hasChild = ndChild.getChildList()!=null && ndChild.getChildList().size() > 0;
            if(strParentName.equals(""))
            {
                if(!hasChild)
                {
                    Vector vtRow = new Vector();
                    vtRow.add(strChildName);
                    vtRow.add(StringUtil.nvl(ndChild.mstrValue,""));
                    vtReturn.add(vtRow);
                }
                vtReturn.addAll(getParameterList(ndChild,strChildName));
            }
            else
            {
                if(!hasChild)
                {
                    Vector vtRow = new Vector();
                    vtRow.add(strParentName + "."+strChildName);
                    vtRow.add(StringUtil.nvl(ndChild.mstrValue,""));
                    vtReturn.add(vtRow);
                }
                vtReturn.addAll(getParameterList(ndChild,strParentName + "."+strChildName));
            }
        }
        return vtReturn;
    }
    public Vector getParameterList()
    {
        return getParameterList(config.mndRoot,"");
    }
    public boolean isEnableStatistic() {
        return enableStatictis;
    }
    public String getDomain() {
        return  StringUtil.evl(getParameter("Domain"), null);
    }
}
