// Stand-in for the WebRTC library's RtpParameters: how a sender encodes its track, here its one
// encoding's bitrate limit.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
	public static class Encoding {
		/**
		 * Bits per second at most; null means no limit.
		 */
		public Integer maxBitrateBps;

		Encoding(Integer maxBitrateBps) {
			this.maxBitrateBps = maxBitrateBps;
		}
	}

	public final List<Encoding> encodings = new ArrayList<>();

	RtpParameters(Integer maxBitrateBps) {
		encodings.add(new Encoding(maxBitrateBps));
	}
}
