/*
 * Redirects the JVM's standard output and error into the CONSOLE logger and prepares the action
 * log location. init swaps System.out and System.err for proxy streams whose print(String) and
 * write overrides send text to the logger at debug and error level respectively. It then resolves
 * the ActionLog path, with action.log given to GWUtil.checkEmpty as the fallback, creates its
 * parent directories and hands the path to the manager.
 */
package meldevel.gateway.core.component;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.GWUtil;
import meldevel.gateway.core.GatewayManager;

public class CoreLogger extends GWComponent{
	private static final Logger logger = LoggerFactory.getLogger("CONSOLE");

	public CoreLogger(GatewayManager gateway) {
		super(gateway);
	}
	
	public static PrintStream createLoggingProxyOut(PrintStream realPrintStream) {
	    return new PrintStream(realPrintStream) {
	      public void print(final String string) {
	        logger.debug(string);
	      }
	      
	      public void write(int i){
	    	  // Each single byte is cast to a char and logged as its own message, so text written
	    	  // byte by byte becomes one log entry per byte.
	    	  logger.debug(String.valueOf((char)i));
	      }
	      public void write(byte[] bt){
	    	  logger.debug(new String(bt));
	      }
	      public void write(byte[] bt, int offset, int length){
	    	  logger.debug(new String(bt, offset,length));
	      }
	    };
	  }
	
	public static PrintStream createLoggingProxyErr(PrintStream realPrintStream) {
	    return new PrintStream(realPrintStream) {
	      public void print(final String string) {
	        logger.error(string);
	      }
	      public void write(int i){
	    	  logger.error(String.valueOf((char)i));
	      }
	      public void write(byte[] bt){
	    	  logger.error(new String(bt));
	      }
	      public void write(byte[] bt, int offset, int length){
	    	  logger.error(new String(bt, offset,length));
	      }
	    };
	  }

	public void init() throws IOException {
		System.setOut(createLoggingProxyOut(System.out));
		System.setErr(createLoggingProxyErr(System.err));
		String strActionFile = getManager().getConfig().getParameter("ActionLog");
		strActionFile = GWUtil.checkEmpty(strActionFile, "action.log");
		File fl = new File(strActionFile);
		if (fl.getParentFile() != null){
			fl.getParentFile().mkdirs();
		}
		getManager().setActionLogFile(strActionFile);
	}

}
