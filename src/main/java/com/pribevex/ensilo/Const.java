/*
 * Shared static constants: a preference file name and keys for a stored OAuth token and secret,
 * Twitter endpoint, callback and intent action strings, consumer and access credentials, and the
 * distinct integer codes 10 to 14. PREFERENCE_NAME, CONSUMER_KEY and CONSUMER_SECRET are not
 * final, so other code can reassign them at runtime.
 */
package com.pribevex.ensilo;

public class Const {
	static String PREFERENCE_NAME = "twitter_oauth";
	static final String TWITTER_LOGOUT_URL = "http://api.twitter.com/logout";
	static final String MOVE_TWITTER_LOGIN = "com.android.twittercon.TWITTER_LOGIN";
	
	static final int TWITTER_LOGIN_CODE = 10;
	static final int QUOTE_CODE = 11;
	static final int PHONELIST_CODE = 12;
	static final int HISTORY_CODE = 13;
	static final int AI_CODE = 14;
	
	static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	static final String TWITPIC_API_KEY = "YOUR_TWITPIC_API_KEY";
	static final String CALLBACK_URL = "oauth://HAI";
	static final String IEXTRA_AUTH_URL = "https://api.twitter.com/oauth/authorize";
	static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
	static final String IEXTRA_OAUTH_TOKEN = "oauth_token";
	static final String PREF_KEY_TOKEN = "oauth_token";
	static final String PREF_KEY_SECRET = "oauth_token_secret";
	static final String ACCESS_TOKEN = "YOUR_ACCESS_TOKEN";
	static final String ACCESS_TOKEN_SECRET = "YOUR_ACCESS_TOKEN_SECRET";
}
