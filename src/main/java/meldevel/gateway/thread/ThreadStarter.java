/*
 * Starts other managed threads, chosen by name in the "ThreadList" parameter, each time its
 * session runs. fillParameter turns the names into thread IDs from the manager's thread info list,
 * and processSession starts each of those threads unless its status is already 1. Threads that are
 * missing or fail to start are logged and skipped.
 */
package meldevel.gateway.thread;

import com.meldevel.thread.ManageableThread;
import com.meldevel.util.AppException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import meldevel.gateway.commons.GWUtil;

public class ThreadStarter extends ManageableThread {

    private List<String> threadIdList = Collections.emptyList();

    @Override
    public void fillParameter() throws AppException {
        super.fillParameter();
        Object parameter = getParameter("ThreadList");
        // The IDs are gathered in a new list and assigned only after every name resolves, so a
        // failing name leaves the previous list in place; a missing parameter gives an empty list.
        List<String> resolvedIdList = new ArrayList<>();
        if (parameter != null && parameter instanceof Vector) {
            List<Vector<String>> threadInfoList = getManager().getThreadInfoList();
            Vector<Vector<String>> vtData = (Vector<Vector<String>>)parameter;
            for (Vector<String> vtRow : vtData) {
                String threadName = vtRow.get(0);
                String threadId = null;
                for (Vector<String> tir : threadInfoList) {
                    // In each thread info row, index 1 holds the name and index 0 the ID; names
                    // match case-insensitively and the first match wins.
                    if (tir.get(1).equalsIgnoreCase(threadName)) {
                        threadId = tir.get(0);
                        break;
                    }
                }
                if (threadId ==  null) {
                    throw new AppException("Thread " + threadName + " not found");
                }
                resolvedIdList.add(threadId);
            }
        }
        this.threadIdList = resolvedIdList;
    }

    @Override
    public Vector getParameterDefinition() {
        Vector vtThreadName = new Vector();
        vtThreadName.add(createParameter("ThreadName")
                .setParamType(2)
                .setDefinition("200")
        );

        Vector vtReturn = new Vector();
        vtReturn.add(createParameter("ThreadList")
                .setParamType(6)
                .setDefinition(vtThreadName)
        );
        vtReturn.addAll(super.getParameterDefinition());
        return vtReturn;
    }

    @Override
    protected void processSession() throws Exception {
        for (String tid : threadIdList) {
            ManageableThread manageableThread = getManager().getThread(tid);
            // The thread may have been removed since fillParameter resolved its ID, so a missing
            // one is logged and skipped.
            if (manageableThread == null) {
                logMonitor("Thread with ID = " + tid + " not found");
                continue;
            }
            try {
                // status 1: thread is already running
                if (manageableThread.getThreadStatus() != 1) {
                    getManager().startThread(manageableThread);
                }
            } catch (Exception ex) {
                // A failed start is logged and the loop goes on with the remaining IDs.
                logMonitor("Starting thread " + manageableThread.getThreadName() + " failed:" + GWUtil.decodeException(ex));
            }
        }
    }
}
