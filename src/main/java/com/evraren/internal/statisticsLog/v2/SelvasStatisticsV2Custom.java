package com.evraren.internal.statisticsLog.v2;

/**
 * The channel that the game sets for its statistics and purchase payloads.
 */
public class SelvasStatisticsV2Custom {

	private static SelvasStatisticsV2Custom sInstance = null;
	private String mChannel = null;

	public static SelvasStatisticsV2Custom getInstance() {
		if (sInstance == null) {
			sInstance = new SelvasStatisticsV2Custom();
		}
		return sInstance;
	}

	public String getChannel() {
		return mChannel;
	}

	public void setChannel(String channel) {
		mChannel = channel;
	}
}
