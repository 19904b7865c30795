package com.zennevex.activity;

/**
 * Password reset: the same steps as registration, ending in ConfirmPasswordActivity with
 * isRegister false. The user name must exist, so it is not checked as free.
 */
public class ForgetActivity extends RegisterActivity {

	@Override
	protected boolean IsRegister() {
		return false;
	}
}
