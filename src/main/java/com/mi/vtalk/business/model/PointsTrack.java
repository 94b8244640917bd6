/*
 * Tracks up to ten touch pointers by MotionEvent pointer id, keeping each pointer's current and
 * previous position and a state flag. saveCurrentFromEvent records a position and marks the
 * pointer STATUS_ATTENTION. The caller then moves it on with needDown/down or needUp/up. The
 * getXxxId queries return the tracked ids, in ascending order, that hold a given flag. Ids must be
 * 0 to 9 because both arrays have ten slots.
 */
package com.mi.vtalk.business.model;

import android.view.MotionEvent;

import com.mi.vtalk.log.VoipLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class PointsTrack {
    public static boolean IS_DEBUG = false;
    /**
     * isDown tests the 0x2 bit, which among these values only STATUS_DOWN has set.
     */
    private static int STATUS_UP = 0, STATUS_NEED_DOWN = 1, STATUS_DOWN = 0x2, STATUS_NEED_UP = 0x4,
            STATUS_ATTENTION = 0x5;

    private Track[] mPointsTrack = new Track[10];
    private int[] flag = new int[10];
    /**
     * Kept sorted in ascending order, with the set mirroring it for membership checks;
     * saveCurrent, up and invalidAll change both together.
     */
    private List<Integer> mCanMoveIdList = new LinkedList<Integer>();
    private HashSet<Integer> mCanMoveIdSet = new HashSet<Integer>();
    private int downNum = 0;

    public static class Point {
        public float x;
        public float y;
    }

    public static class Track {
        public Point last = new Point();
        public Point cur = new Point();

        /**
         * Shifts the old current point into last before storing the new one, so last and cur give
         * the latest movement step.
         */
        public void setCur(float x, float y){
            last.x = cur.x;
            last.y = cur.y;
            cur.x = x;
            cur.y = y;
        }
    }

    public Track getTrackById(int id){
        return mPointsTrack[id];
    }

    /**
     * Resets flags only for ids still tracked, then forgets all of them and zeroes the down count.
     */
    public void invalidAll(){
        for(int id : mCanMoveIdList){
            flag[id] = STATUS_UP;
        }
        downNum = 0;
        mCanMoveIdSet.clear();
        mCanMoveIdList.clear();
    }

    /**
     * Returns the id's position in the sorted list, or the list size when the id is not tracked.
     */
    public int getIndexById(int id){
        int index = 0;
        for(int i : mCanMoveIdList){
            if(i == id)break;
            index++;
        }
        return index;
    }

    /**
     * Returns the live sorted list, not a copy.
     */
    public List<Integer> getCanMoveIdSet(){
        return mCanMoveIdList;
    }

    public int getCanMoveNum(){
        return mCanMoveIdList.size();
    }

    private List<Integer> getIdByFlag(int flagId){
        List<Integer> outputList = new ArrayList<Integer>();
        for(int id : mCanMoveIdList){
            if(IS_DEBUG) VoipLog.d("CSM", "flag[" + id + "]=" + flag[id]);
            if(flag[id] == flagId){
                outputList.add(id);
            }
        }
        return outputList;
    }

    public List<Integer> getNeedDownId(){
        return getIdByFlag(STATUS_NEED_DOWN);
    }

    public List<Integer> getNeedUpId(){
        return getIdByFlag(STATUS_NEED_UP);
    }

    public List<Integer> getDownId(){
        return getIdByFlag(STATUS_DOWN);
    }

    public List<Integer> getAttentionId(){
        return getIdByFlag(STATUS_ATTENTION);
    }

    public void saveCurrent(int id, float x, float y){
        if(mPointsTrack[id] == null){
            mPointsTrack[id] = new Track();
        }
        mPointsTrack[id].setCur(x, y);
        if(!mCanMoveIdSet.contains(id)){
            mCanMoveIdSet.add(id);
            int i = 0;
            // Finds the first larger id; for example list [1,4] with id 3 stops at i=1, giving
            // [1,3,4].
            while(i < mCanMoveIdList.size()){
                if(id < mCanMoveIdList.get(i))break;
                i++;
            }
            mCanMoveIdList.add(i, id);
        }
    }

    public void saveCurrentFromEvent(MotionEvent e){
        saveCurrentFromEvent(e, e.getActionIndex());
    }

    public void saveCurrentFromEvent(MotionEvent e, int index){
        int id = e.getPointerId(index);
        saveCurrent(id, e.getX(index), e.getY(index));
        flag[id] = STATUS_ATTENTION;
    }

    public void needDown(int id){
        flag[id] = STATUS_NEED_DOWN;
    }

    public void needUp(int id){
        flag[id] = STATUS_NEED_UP;
    }

    public void down(int id){
        flag[id] = STATUS_DOWN;
        downNum++;
    }

    public void up(int id){
        flag[id] = STATUS_UP;
        // Integer.valueOf selects remove(Object) rather than remove(int index). The id's Track
        // stays in the array and is reused by its next saveCurrent.
        mCanMoveIdList.remove(Integer.valueOf(id));
        mCanMoveIdSet.remove(id);
        downNum--;
    }

    public boolean isDown(int id){
        return (flag[id] & STATUS_DOWN) == STATUS_DOWN;
    }

    public int getDownNum(){
        return downNum;
    }
}
