/*
 * Keeps a string flag in the page cache under one fixed key, so property-change handling can be
 * turned off and back on. stop writes "true", release writes "false", and isStopPropertyChange
 * reads the flag back.
 */
package kd.conc.cons.business.helper;

import kd.bos.form.IPageCache;

public class PropertyChangeHelper {

    public static final String STOP = "stopChange";

    /**
     * 标识当前不需要处理PropertyChange
     */
    public static void stopPropertyChange(IPageCache pageCache){
        pageCache.put(STOP,"true");
    }

    /**
     * 释放不需要处理的PropertyChange
     */
    public static void releasePropertyChange(IPageCache pageCache){
        pageCache.put(STOP,"false");
    }

    /**
     * 获取当前是否停止处理PropertyChange
     */
    public static boolean isStopPropertyChange(IPageCache pageCache){
        // A missing key reads as false, so handling runs unless a stop was recorded.
        if ("true".equals(pageCache.get(STOP))){
            return true;
        }else {
            return false;
        }
    }
}
