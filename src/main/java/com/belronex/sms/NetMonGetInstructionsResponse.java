package com.belronex.sms;

public interface NetMonGetInstructionsResponse {
	void processNetMonInstructinos(String response_arr[]);
}
