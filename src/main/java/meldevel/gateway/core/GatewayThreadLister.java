/*
 * Lists the gateway and dispatcher threads known to the data layer and reports which threads from
 * the previous listing are missing from the new one. Each call to list opens a fresh data layer,
 * reads the current threads, works out the removals against the stored previous list, then
 * replaces that list. createDefaultStorage picks a storage by the thread's runtime type.
 */
package meldevel.gateway.core;

import com.meldevel.thread.ManageableThread;
import com.meldevel.thread.Storage;
import com.meldevel.thread.ThreadInfo;
import com.meldevel.thread.ThreadLister;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import meldevel.gateway.core.component.GWComponent;
import meldevel.gateway.core.component.GWDataLayer;
import meldevel.gateway.core.dsp.DispatcherManager;
import meldevel.gateway.core.gw.Gateway;

public class GatewayThreadLister extends GWComponent implements ThreadLister{
    /**
     * Previous listing, used as the baseline for removals on the next call; it starts empty, so
     * the first call reports nothing removed.
     */
    private List<ThreadInfo> lastThreadList = new ArrayList<>();
    

    public GatewayThreadLister(GatewayManager mgr){
        super(mgr);
    }
    
    public Storage createDefaultStorage(ManageableThread thr)throws Exception{
        GWDataLayer dataLayer = new GWDataLayer(getManager(),getManager().getCachedGroup());
        // Only Gateway and DispatcherManager threads get a storage; any other thread type gets
        // null.
        if(thr instanceof Gateway)
            return dataLayer.createGatewayStorage((Gateway)thr);
        else if(thr instanceof DispatcherManager)
            return dataLayer.createDispatcherStorage((DispatcherManager)thr);
        else
            return null;
    }
    
    @Override
    public ThreadInfo[] list(Vector vtThreadRemoved) throws Exception {
        GWDataLayer dataLayer = new GWDataLayer(getManager(),getManager().getCachedGroup());
        dataLayer.init();
        try{
            List<ThreadInfo> listThread = dataLayer.getGatewayDispatcherThreads(this);
            
            // Removed set is the previous list minus the current one, using ThreadInfo.equals:
            // previous {A,B} and current {B,C} leave vtThreadRemoved holding {A}.
            if(vtThreadRemoved != null){
                vtThreadRemoved.clear();
                vtThreadRemoved.addAll(lastThreadList);
            }
            
            for(ThreadInfo ti: listThread){
                if(vtThreadRemoved != null){
                    if(vtThreadRemoved.contains(ti)){
                        vtThreadRemoved.remove(ti);
                    }    
                }
            }
            
            ThreadInfo[] result = new ThreadInfo[listThread.size()];
            listThread.toArray(result);
            // The baseline is replaced even when the caller passed no vector.
            lastThreadList = listThread;
            return result;
        }finally{
            // Runs whether or not the query throws.
            dataLayer.free();
        }
    }
}
