package com.evrevo.yell.fragment.login;

/**
 * onSaveCustomState writes code, and fromCode maps unknown codes to DEFAULT.
 */
public enum LoginMode {

	DEFAULT(1),
	STARTUP(2),
	PROFILE(3);

	public final int code;

	LoginMode(int code) {
		this.code = code;
	}

	static LoginMode fromCode(int code) {
		for (LoginMode value : LoginMode.values()) {
			if (code == value.code) {
				return value;
			}
		}

		return DEFAULT;
	}
}
