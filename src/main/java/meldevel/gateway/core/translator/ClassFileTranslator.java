/*
 * Wraps a Translator whose class is read from a .class file under the relative "classes" folder
 * and defined by a private class loader, then passes the Translator calls on to that instance.
 * init stores the class name and calls reloadClass, which builds a fresh loader and instance each
 * time. canApply, getSupportedChannelClasses and processMessage dereference wrappedTranslator, so
 * reloadClass must have succeeded before any of them runs. syncData is passed on only when the
 * wrapped instance also implements DBSynchronizable.
 */
package meldevel.gateway.core.translator;

import com.meldevel.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import meldevel.gateway.commons.DBSynchronizable;
import meldevel.gateway.core.dsp.Dispatcher;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.log.MessageContext;
import meldevel.gateway.core.message.GatewayMessage;

public class ClassFileTranslator implements Translator, DBSynchronizable {
    private static Logger log = LoggerFactory.getLogger(ClassFileTranslator.class);
    private Translator wrappedTranslator;
    private String strClassName;
    private MyClassLoader clsLoader;
    private String FOLDER = "classes";

    public class MyClassLoader extends ClassLoader {
        private File flClass;

        public MyClassLoader(ClassLoader parent, File flClass) {
            super(parent);
            this.flClass = flClass;
        }

        @Override
        public Class loadClass(String name) throws ClassNotFoundException {
 		     	// Only names prefixed "WRAPPED." are read from flClass; every other name goes to
 		     	// the parent loader, so the wrapped class still resolves the gateway's own types.
 		     	if (!name.startsWith("WRAPPED.")){
	     	     return super.loadClass(name);
            };
      	try {
		     	URL myUrl = flClass.toURL();
      		URLConnection connection = myUrl.openConnection();
				InputStream input = connection.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// Reads the file one byte at a time until end of stream; defineClass gets a null
				// name, so the class takes the name recorded in its own bytes.
				int data = input.read();
				while (data != -1) {
   				 buffer.write(data);
    				data = input.read();
				}
				input.close();
				byte[] classData = buffer.toByteArray();
            return defineClass(null,classData,0,classData.length);
		     } catch (MalformedURLException e) {
			     e.printStackTrace();
		     } catch (IOException e) {
			     e.printStackTrace();
		     }
            return null;
        }
    }

    public void reloadClass() {
        if (strClassName == null || strClassName.equals("")) {
            throw new RuntimeException("Class name is invalided");
        }

        // The dotted class name, with dots turned into file separators and ".class" appended,
        // gives a path relative to the working directory under FOLDER.
        String strClassFile = strClassName;
        strClassFile = StringUtil.replaceAll(strClassFile, ".", File.separator);
        strClassFile = strClassFile + ".class";
        strClassFile = FOLDER + File.separator + strClassFile;
        File fl = new File(strClassFile);
        if (!fl.exists() || !fl.canRead()) {
            throw new RuntimeException("File " + fl.getAbsolutePath() + " is inaccessible");
        }
        // A new loader on every reload lets a changed class file be defined again instead of
        // reusing a class an earlier loader already holds.
        ClassLoader parent = this.getClass().getClassLoader();
        clsLoader = new MyClassLoader(parent,fl);

        try {
            // The "WRAPPED." prefix steers loadClass to the file, while init on the instance gets
            // the plain class name; any failure here, including a null from loadClass, surfaces as
            // a RuntimeException.
            Class clazz = clsLoader.loadClass("WRAPPED." + strClassName);
            wrappedTranslator = (Translator) clazz.newInstance();
            wrappedTranslator.init(strClassName);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean canApply(DispatcherManager dispatcher) {
        return wrappedTranslator.canApply(dispatcher);
    }

    public Class[] getSupportedChannelClasses() {
        return wrappedTranslator.getSupportedChannelClasses();
    }

    public GatewayMessage processMessage(MessageContext msgContext, Dispatcher thr) throws Exception {
        return wrappedTranslator.processMessage(msgContext, thr);
    }

    public void syncData(Connection conn, int iCode) throws Exception {
        if (wrappedTranslator instanceof DBSynchronizable)
            ((DBSynchronizable) wrappedTranslator).syncData(conn, iCode);
    }

    public void init(String strParameter) {
        strClassName = strParameter;
        reloadClass();
    }
}
