/*
 * Callback contract for Sync: it receives the response body or one of Sync's status strings.
 */
package com.belronex.sms;

public interface SyncResponse {
	void processSync(String json);
}
