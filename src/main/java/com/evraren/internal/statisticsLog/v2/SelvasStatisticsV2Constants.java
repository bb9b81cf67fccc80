/*
 * Values for a log's kind field; SelvasSessionHandler sends the two session values, and the
 * purchase values are grouped on their own.
 */
package com.evraren.internal.statisticsLog.v2;

/**
 * The kinds of statistics log.
 */
public class SelvasStatisticsV2Constants {

	public static class StatisticsV2Purchase {
		public static final String START = "purchase_start";
		public static final String PURCHASE = "purchase";
		public static final String END = "purchase_end";
		public static final String RECOVERY = "purchase_recovery";
	}

	public static class StatisticsV2Session {
		public static final String START = "session_start";
		public static final String END = "session_end";
	}
}
