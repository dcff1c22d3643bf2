/*
 * Carries a key, a list of string lists and a first-time flag through plain getters and setters,
 * storing the given list itself without copying or checks.
 */
package com.evtevio.spiraapps.items;

import java.util.List;

public class ListItemBean {

	private String key;
	private List<List<String>> vals;
	private boolean isFirstTime;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<List<String>> getVals() {
		return vals;
	}

	public void setVals(List<List<String>> vals) {
		this.vals = vals;
	}

	public boolean isFirstTime() {
		return isFirstTime;
	}

	public void setFirstTime(boolean isFirstTime) {
		this.isFirstTime = isFirstTime;
	}

}
