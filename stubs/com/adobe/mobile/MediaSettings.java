package com.adobe.mobile;

/**
 * Stand-in for the analytics SDK's media tracking settings (com.adobe.mobile.MediaSettings), made by
 * Media.settingsWith.
 */
public class MediaSettings
{
	public String name;
	public double length;
	public String playerName;
	public String playerID;
	public String milestones;
	public boolean segmentByMilestones;
	public int completeCloseOffsetThreshold;
}
