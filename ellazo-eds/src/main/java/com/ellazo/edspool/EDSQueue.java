/*
 * Contract for a named pool of SignManager objects: timed take, add, release, removal of one
 * entry, size and initial counts, plus a flag allowing one extra manager.
 */
package com.ellazo.edspool;

import com.ellazo.eds.SignManager;

import java.io.Serializable;

public interface EDSQueue extends Serializable {
    SignManager getEdsQueue(long timeout) throws InterruptedException;
    boolean setEdsQueue(SignManager itm);
    void releaseEdsQueue(SignManager itm);
    String getEdsQueueName();
    void setEdsQueueName(String name);
    boolean isAdd();
    void setisAdd(boolean isAdd);
    int size();
    int getInitEds();
    void setInitEds(int initEds);
    void clear();
    void removeEdsQueue();
}
