package com.evraren.internal.statisticsLog.v2;

/**
 * Sends a session start and a session end log; the end log's value is the session's length in
 * milliseconds and its method "1" when the session ended with the app.
 */
public class SelvasSessionHandler {

	private static SelvasSessionHandler sInstance = null;
	private long mStartTime = 0;

	public static SelvasSessionHandler getInstance() {
		if (sInstance == null) {
			sInstance = new SelvasSessionHandler();
		}
		return sInstance;
	}

	public void startSession() {
		mStartTime = System.currentTimeMillis();
		SelvasStatisticsV2.getInstance().sendLog(
				new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.START).build());
	}

	public void stopSession(boolean isTerminated) {
		SelvasStatisticsV2.getInstance().sendLog(
				new SelvasStatisticsV2Log.Builder(SelvasStatisticsV2Constants.StatisticsV2Session.END)
						.setValue(String.valueOf(System.currentTimeMillis() - mStartTime))
						.setMethod(isTerminated ? "1" : "0").build());
	}
}
