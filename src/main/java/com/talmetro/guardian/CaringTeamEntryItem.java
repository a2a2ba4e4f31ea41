/*
 * A list row that holds one user for the caring-team list; it is never a section, and its delete
 * button stays hidden unless setIsDisplayDeleteButton(true) is called.
 */
package com.talmetro.guardian;

import com.talmetro.web.TalmetroUser;

public class CaringTeamEntryItem implements ListViewItem{
	
	private TalmetroUser mUser;
	private boolean mIsDisplayDeleteButton = false;
	
	public CaringTeamEntryItem(TalmetroUser user) {
		this.mUser = user;
	}

	@Override
	public boolean isSection() {
		return false;
	}

	/**
	 * @return the mUser
	 */
	public TalmetroUser getUser() {
		return mUser;
	}

	public boolean isDisplayDeleteButton() {
		return mIsDisplayDeleteButton;
	}

	public void setIsDisplayDeleteButton(boolean isDisplayDeleteButton) {
		this.mIsDisplayDeleteButton = isDisplayDeleteButton;
	}
	
}
