/*
 * An immutable value carrying an entrance string plus either a numeric type or a boolean flag.
 */
package com.mi.vtalk.business.event;

public class UserLogOffEvent{
	private String logoffEnterence;
	private int logOffType;
	private boolean userLogOff;
	public UserLogOffEvent(){}
	
	/**
	 * Leaves userLogOff false; the boolean constructor below leaves logOffType at 0, so readers
	 * see defaults for the half not set.
	 */
	public UserLogOffEvent(String enterence, int type){
		this.logoffEnterence=enterence;
		this.logOffType=type;
	}
	
	public UserLogOffEvent(String enterence, boolean userLogOff){
		this.logoffEnterence=enterence;
		this.userLogOff=userLogOff;
	}

	public String getLogoffEnterence() {
		return logoffEnterence;
	}
	
	public boolean isUserLogOff(){
		return userLogOff;
	}
	
	public int getLogOffType(){
		return logOffType;
	}
}
