/*
 * Result kinds whose ordinals travel in Message.what. nameForOrdinal maps an ordinal back to its
 * name and returns null for an unknown value such as 9.
 */
package com.quaravel.account;

public enum ResultType {
		INVALID,
		RESULT_IND,
		ULTIMA_SUBSCRIBE_RESULT_IND,
		ULTIMA_CREATE_TRIAL_USER_RESULT_IND;

		public static String nameForOrdinal(int ordinal) {
			String rst = null;
			for (ResultType result : ResultType.values()) {
				if (result.ordinal() == ordinal) {
					rst = result.name();
					break;
				}
			}

			return rst;
		}
}
