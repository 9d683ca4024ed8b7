package com.telvaria.api;

import android.os.Bundle;

interface ISipService {
	void makeCallWithOptions(String number, int accountId, in Bundle opts);
	void ignoreNextOutgoingCallFor(String number);
}
