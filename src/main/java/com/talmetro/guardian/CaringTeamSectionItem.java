/*
 * List entry that always answers isSection true and keeps only the title given at construction, so
 * the list draws it as a header row.
 */
package com.talmetro.guardian;

/**
 * Section header of the caring team list, showing only a title.
 */
public class CaringTeamSectionItem implements ListViewItem{
	
	private String mTitle;
	
	public CaringTeamSectionItem(String title) {
		this.mTitle = title;
	}

	@Override
	public boolean isSection() {
		return true;
	}

	public String getTitle() {
		return mTitle;
	}
}
