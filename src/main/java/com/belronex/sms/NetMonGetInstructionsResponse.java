/*
 * Callback contract for receiving an array of instruction strings.
 */
package com.belronex.sms;

public interface NetMonGetInstructionsResponse {
	void processNetMonInstructions(String response_arr[]);
}
