package com.evraren.internal.statisticsLog.v2;

import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One statistics log: its kind, target, value, method, payload and transaction id, with the user,
 * the client, the channel and a time corrected by the server's clock.
 */
public class SelvasStatisticsV2Log {

	private static long sServerTimeOffset = 0;

	private final JSONObject mLog;

	private SelvasStatisticsV2Log(JSONObject log) {
		mLog = log;
	}

	/**
	 * Fed with the server's Date header (in milliseconds); -1 means it could not be read.
	 */
	public static void setServerTimeOffset(long serverTime) {
		if (serverTime > 0) {
			sServerTimeOffset = serverTime - System.currentTimeMillis();
		}
	}

	public JSONObject toJson() {
		return mLog;
	}

	public static class Builder {
		private final JSONObject mLog = new JSONObject();

		public Builder(String kind) {
			put("kind", kind);
		}

		private Builder put(String key, Object value) {
			try {
				mLog.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}

		public Builder setTarget(String target) {
			return put("target", target);
		}

		public Builder setValue(String value) {
			return put("value", value);
		}

		public Builder setMethod(String method) {
			return put("method", method);
		}

		public Builder setPayload(JSONObject payload) {
			return put("payload", payload);
		}

		public Builder setTransactionId(String transactionId) {
			return put("transaction_id", transactionId);
		}

		public SelvasStatisticsV2Log build() {
			put("client_id", SelvasAppInfoClass.getInstance().getGameClientId());
			put("user_id", SelvasUserInfoClass.getInstance().getUserId());
			put("channel", SelvasStatisticsV2Custom.getInstance().getChannel());
			put("time", System.currentTimeMillis() + sServerTimeOffset);
			return new SelvasStatisticsV2Log(mLog);
		}
	}
}
