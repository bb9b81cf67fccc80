package com.evraren.internal.util;

/**
 * The mobile country code of the network operator.
 */
public class OperatorData {

	private final String mMcc;

	public OperatorData(String mcc) {
		mMcc = mcc;
	}

	public String getMcc() {
		return mMcc;
	}
}
