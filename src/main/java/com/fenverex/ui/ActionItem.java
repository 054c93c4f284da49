package com.fenverex.ui;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: its id, title, one-line description, icon and whether it is
 * the selected one.
 */
public class ActionItem {
	private int actionId;
	private String title;
	private String description;
	private Drawable icon;
	private boolean selected;

	public ActionItem(int actionId, String title, String description, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.description = description;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
