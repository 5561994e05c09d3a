/*
 * Carries a schedule between layers with the same fields as Schedule, except that time is named
 * startTime and containerName is added. Copying between the two needs that renaming done by hand.
 */
package com.pg.graph.helper;

import java.util.List;

public class ScheduleTO {

	private String scheduleName;
	private String startTime;
	private List<Integer> dayArray;
	private String backupType;
	/**
	 * Has no counterpart in Schedule, so converting a Schedule leaves it null unless the caller
	 * sets it.
	 */
	private String containerName;

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public List<Integer> getDayArray() {
		return dayArray;
	}

	public void setDayArray(List<Integer> dayArray) {
		this.dayArray = dayArray;
	}

	public String getBackupType() {
		return backupType;
	}

	public void setBackupType(String backupType) {
		this.backupType = backupType;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}
}
