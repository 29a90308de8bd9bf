/*
 * Keeps a set of named command templates and hands out copies of them to callers. Templates are
 * loaded from a text stream (a file or a classpath resource) or from a SQL query. Each load builds
 * a new map keyed by the lower-cased command name and then replaces the old map in one step, which
 * also discards the copy cache. getTemplate returns either a freshly cleared clone or, when a
 * cache key is given, one clone that is kept and reused for that key.
 */
package meldevel.gateway.core.message.template;

import com.meldevel.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandTemplateList {
    private static final Logger log = LoggerFactory.getLogger(CommandTemplateList.class);

    /**
     * Lower-cased command name mapped to the parsed master template; callers only ever receive
     * clones of it.
     */
    private Map mCommands = new HashMap();
    /**
     * Cache key plus command name mapped to a clone that is reused on later calls with the same
     * pair.
     */
    private Map mCache = new HashMap();

    public CommandTemplateList() {
    }

    public CommandTemplate getTemplate(String strCommand, Object strKeyCache) {

        // The key is a plain concatenation, e.g. cache key "A" with command "getUser" gives
        // "AgetUser". The command keeps its original case here, so "GetUser" and "getuser" get
        // separate cache entries.
        String strKey = StringUtil.nvl(strKeyCache, "") +
                StringUtil.nvl(strCommand, "");
        // Without a cache key each call gets a fresh copy; with one, a copy is kept per key and command.
        if (StringUtil.nvl(strKeyCache, "").trim().equals("")) {
            // Lookup lower-cases the name, matching how load methods store it.
            Object obj = mCommands.get(strCommand.toLowerCase());
            if (obj == null)
                return null;
            CommandTemplate cmdTemp = ((CommandTemplate) obj).cloneInstance();
            // The clone is cleared so the caller starts with no conditions or parameter values.
            cmdTemp.clear();
            return cmdTemp;
        } else {
            String strServerID = "";

            strKey = strKey + strServerID;
            // A cached copy is returned without clearing, so it still carries whatever parameters
            // and conditions earlier callers set on it.
            if (mCache.containsKey(strKey)) {
                return (CommandTemplate) mCache.get(strKey);
            } else {
                Object obj = mCommands.get(strCommand.toLowerCase());
                if (obj != null) {
                    // On the first request for a key the clone is stored without clearing.
                    obj = ((CommandTemplate) obj).cloneInstance();
                    mCache.put(strKey, obj);
                    return (CommandTemplate) obj;
                } else {
                    return null;
                }
            }
        }
    }

    public synchronized void loadFromStream(InputStream stream) throws
            IOException,
            Exception {
        // The whole stream is buffered in 1024-byte reads until read returns 0 or -1, then decoded
        // with the platform default charset.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int readed = 1;

        while (readed > 0) {
            byte[] buf = new byte[1024];
            readed = stream.read(buf);
            if (readed > 0) {
                os.write(buf, 0, readed);
            }
        }

        // Parse each train of order and add to collection
        BufferedReader br = new BufferedReader(new StringReader(new
                String(os.
                toByteArray())));

        // Format: a line starting with "#" names a command (the rest of the line). The non-blank
        // lines after it are joined with no separator, so "#getUser", "SELECT *", "FROM T" gives
        // key "getuser" with "SELECT *FROM T". Lines before the first header are dropped, and a
        // later duplicate name replaces the earlier one.
        String lastCommand = null;
        StringBuffer lastTemplate = null;

        String strLine;
        HashMap cmds = new HashMap();

        while (true) {
            strLine = br.readLine();
            if (strLine == null) {

                break;
            } else {
                if (strLine.trim().length() > 0) {
                    if (strLine.startsWith("#")) {
                        // A new header closes the previous command; a header with no body lines
                        // stores nothing.
                        if (lastCommand != null && lastTemplate != null &&
                                lastTemplate.length() > 0) {
                            CommandTemplate cmdTemp = new CommandTemplate(
                                    lastTemplate.toString());
                            cmds.put(lastCommand.toLowerCase(), cmdTemp);
                        }
                        lastCommand = strLine.substring(1);
                        lastTemplate = new StringBuffer();
                    } else {
                        if (lastTemplate != null) {
                            lastTemplate.append(strLine);
                        }
                    }
                }
            }
        }

        // Closes the final command, which no following header would have flushed.
        if (lastCommand != null && lastTemplate != null &&
                lastTemplate.length() > 0) {
            CommandTemplate cmdTemp = new CommandTemplate(lastTemplate.
                    toString());
            cmds.put(lastCommand.toLowerCase(), cmdTemp);
        }

        // The maps are swapped only after every template has parsed, so a parse exception leaves
        // the previous set in use; all cached copies are dropped.
        mCommands = cmds;
        mCache = new HashMap();

    }

    public void loadFromFile(String strFileName) throws FileNotFoundException,
            IOException,
            Exception {
        FileInputStream fi = new FileInputStream(strFileName);

        loadFromStream(fi);
    }

    public void loadFromResource(String strResource) throws IOException,
            Exception {
        // The resource path is resolved by the class loader against the classpath root.
        InputStream is = getClass().getClassLoader().getResourceAsStream(
                strResource);

        loadFromStream(is);
    }

    /**
     * Column 1 is the command name and column 2 a template piece; the pieces of consecutive rows
     * with the same name are joined in row order. Errors are logged rather than thrown, and the
     * maps are replaced only if the whole load succeeds.
     */
    public void loadFromDatabase(Connection conn, String strSQL) {
        // Parse each train of order and add to collection

        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(strSQL)) {

            Map mpCmd = new HashMap();

            String strCurCommand = "";
            StringBuffer strCurTemplate = new StringBuffer();
            while (rs.next()) {
                String strCommand = rs.getString(1);
                String strTemplate = rs.getString(2);

                // An empty current name means no group has started yet.
                if (strCurCommand.equals("")) {
                    strCurCommand = strCommand;
                    strCurTemplate.append(strTemplate);
                } else if (strCurCommand.equals(strCommand)) {
                    strCurTemplate.append(strTemplate);
                } else {
                    // A different name closes the current group; if the same name appears again
                    // later, that second group overwrites the first.
                    CommandTemplate cmdTemp = new CommandTemplate(
                            strCurTemplate.toString());
                    mpCmd.put(strCurCommand.toLowerCase(), cmdTemp);

                    strCurCommand = strCommand;
                    strCurTemplate = new StringBuffer();
                    strCurTemplate.append(strTemplate);
                }
            }
            // Flushes the last group; with no rows the map stays empty, and swapping it in clears
            // all commands.
            if (!strCurCommand.equals("")) {
                CommandTemplate cmdTemp = new CommandTemplate(strCurTemplate.
                        toString());
                mpCmd.put(strCurCommand.toLowerCase(), cmdTemp);
            }

            mCommands = mpCmd;
            mCache = new HashMap();

        } catch (Exception ex) {
            log.error("Error load CommandTemplate", ex);
        }

    }

}
