/*
 * Process-wide holder, created lazily on the first getInstance call, for a list of PauseCell
 * entries and one selected PauseCell. Both stay null until set, and the getters return the stored
 * references themselves, so any edit made through them is seen by every caller.
 */
package com.lorlalia.tools;

import com.lorlalia.db.PauseCell;

import java.util.ArrayList;

public final class BreakList
{

    private static BreakList _instance = null;

    private ArrayList<PauseCell> breakList;

    private PauseCell breakItem;

    private BreakList() { }

    public synchronized static BreakList getInstance()
    {
        if (_instance == null) { _instance = new BreakList(); }
            return _instance;
    }

    public synchronized PauseCell getPause() { return breakItem; }
    public synchronized void setPause(PauseCell pauseCell) { breakItem = pauseCell; }

    public synchronized ArrayList<PauseCell> getBreakList() { return breakList; }
    public synchronized void setBreakList(ArrayList<PauseCell> list) { breakList = list; }

}
