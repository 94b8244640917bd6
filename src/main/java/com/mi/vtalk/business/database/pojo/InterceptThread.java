/*
 * Holds one intercepted conversation entry: the target's voip ID, a time, and the User resolved
 * from UserCache when a row is read. Rows come in through the Cursor constructor and go back out
 * through toContentValues, which writes only target and time, while compareTo orders entries
 * newest first.
 */
package com.mi.vtalk.business.database.pojo;

import android.content.ContentValues;
import android.database.Cursor;

import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.database.ContentValuesable;
import com.mi.vtalk.log.VoipLog;

/**
 * 拦截的会话数据bean
 *
 */
public class InterceptThread implements ContentValuesable, Comparable {
	
	private long target;
	private long time;
	private User targetUser;
	
	
	
	/**
	 * @return the target
	 */
	public long getTarget() {
		return target;
	}



	/**
	 * @param target the target to set
	 */
	public void setTarget(long target) {
		this.target = target;
	}



	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}



	/**
	 * @param time the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}



	/**
	 * @param targetUser the targetUser to set
	 */
	public void setTargetUser(User targetUser) {
		this.targetUser = targetUser;
	}



	/**
	 * @return the targetUser
	 */
	public User getTargetUser() {
		return targetUser;
	}



	public InterceptThread() {
    }
	
	/**
	 * Reads cursor columns 1 (target) and 2 (time); column 0 is not read. A cache miss only logs a
	 * warning and leaves targetUser null.
	 */
	public InterceptThread(Cursor c) {
		target = c.getLong(1);
		time = c.getLong(2);
        targetUser = UserCache.getInstance().getUserByVoipId(target);
        if (targetUser == null) {
            VoipLog.w(" new Thread but targetUser is null!");
        }
    }
	
	@Override
	public int compareTo(Object another) {
		// Descending by time: 200 against 100 gives -1, so the newer entry sorts first; an older
		// time or a null argument falls through to 1.
		if (another != null) {
			InterceptThread an = (InterceptThread) another;
	        if (time > an.time) {
	            return -1;
	        } else if (time == an.time) {
	            return 0;
	        }
	    }

	    return 1;
	}
	
	@Override
	public ContentValues toContentValues() {
		// A target of 0 or below throws before any values are built.
		if (target <= 0) {
			throw new IllegalArgumentException("target必须是大于0的有效值");
		}
		
		ContentValues values = new ContentValues();
	    values.put("target", target);
	    values.put("time", time);
	    
	    return values;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
	    sb.append("{ ");
	    sb.append("target=").append(target)
	      .append(", time=").append(time)
	      .append(", user=").append(targetUser)
	      .append(" }");
	    return sb.toString();
	}
	
	

}
