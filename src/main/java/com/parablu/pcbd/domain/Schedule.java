/*
 * Holds one named backup schedule: a start time kept as text, a list of day numbers and a backup
 * type.
 */
package com.parablu.pcbd.domain;

import java.util.List;

public class Schedule {

	private String scheduleName;
	private String time;
	/**
	 * Day numbers are stored as given, with no check on their range or on duplicates.
	 */
	private List<Integer> dayArray;
	private String backupType;

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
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
}
