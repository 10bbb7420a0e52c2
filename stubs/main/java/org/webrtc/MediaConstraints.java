// Stand-in for the WebRTC library's MediaConstraints: key-value options of an offer or answer
// (OfferToReceiveAudio, OfferToReceiveVideo).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
	public static class KeyValuePair {
		final String key;
		final String value;

		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	public final List<KeyValuePair> mandatory = new ArrayList<>();

	final boolean isTrue(String key) {
		for (KeyValuePair pair : mandatory)
			if (pair.key.equals(key) && pair.value.equals("true"))
				return true;
		return false;
	}
}
