/*
 * Callbacks a swipeable list sends when a row starts or finishes opening or closing, and when its
 * front or back view is clicked, each identified by row position.
 */
package com.talmetro.guardian.ui;

public interface SwipeListViewListener {
	public void onOpened(int position, boolean toRight ,boolean byUser);
	public void onClosed(int position, boolean fromRight, boolean byUser);
	public void onStartOpen(int position, int action, boolean right);
	public void onStartClose(int position, boolean right);
	public void onClickFrontView(int position);
	public void onClickBackView(int position);
}
