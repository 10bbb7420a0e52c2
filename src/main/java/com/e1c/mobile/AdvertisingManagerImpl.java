/*
 * Bridges native code to Google Mobile Ads for two ad units, a fullscreen interstitial and a
 * rewarded video. Each unit has a state code (not ready, processing, ready, opened), and every
 * change is reported back through NativeOnAdUnitChangedStatus with the native handle. Native code
 * sets the unit ids, then calls the request or show methods. A show that finds no loaded ad starts
 * a load and sets a pending flag, so the load listener shows the ad when it arrives or, on
 * failure, reports the unit closed. The JNI-called methods and the SDK listeners share all state
 * through public fields.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * AdvertisingManagerImpl is a class to work with ads from C++ part through JNI.
 *
 * This implementation works with two types of ads: fullscreen banners & rewarded video.
 */
public class AdvertisingManagerImpl {

	// Ad unit states reported to native code
	private static final int ADSTATE_NOTREADY = 0;
	/**
	 * PROCESSING marks a load in flight, and the request methods start no new load while a unit is
	 * in this state.
	 */
	private static final int ADSTATE_PROCESSING = 1;
	private static final int ADSTATE_READY = 2;
	private static final int ADSTATE_OPENED = 3;

	/**
	 * Opaque native handle, passed back unchanged as the first argument of every native callback.
	 */
	public long handle;
	//fullscreen banner
	public String fullscreenBannerId;
	public InterstitialAd fullscreenBanner;
	/**
	 * True until the interstitial object has been built for the current fullscreenBannerId;
	 * setFullscreenBannerId sets it again so the next request builds a new object with the new id.
	 */
	public boolean fullscreenBannerNeedsLoad;
	public int fullscreenBannerState;
	/**
	 * Set when a show is asked for while a load is processing; the listener then shows the ad on
	 * load, or reports it closed on failure, and clears the flag.
	 */
	public boolean showFullscreenPending;
	//rewarded video
	public String rewardedVideoId;
	public RewardedVideoAd rewardedVideo;
	public boolean showRewardedPending;
	public int rewardedVideoState;
	/**
	 * Reward from the last onRewarded callback; it is read and cleared when the rewarded video
	 * closes.
	 */
	public RewardItem rewardItem;

	@Keep
	public AdvertisingManagerImpl(long nativeHandle) {
		handle = nativeHandle;
		fullscreenBannerId = "";
		showFullscreenPending = false;
		fullscreenBannerState = ADSTATE_NOTREADY;
		fullscreenBannerNeedsLoad = true;
		// The rewarded video instance is obtained once here and reused for every unit id, while
		// the interstitial object is rebuilt when its id changes.
		createRewardedVideo();
		rewardItem = null;
		rewardedVideoId = "";
		showRewardedPending = false;
		rewardedVideoState = ADSTATE_NOTREADY;
	}

	// Native functions
	public native void NativeOnAdUnitChangedStatus(long handle, String unitId, int status);
	public native void NativeOnAdUnitClosed(long handle, String unitId, final int rewardValue, final String rewardType);

	public final void loadFullscreenBanner() {
		// When Utils.hasDeveloperAsset reports true, a fixed unit id literal replaces
		// fullscreenBannerId; the callbacks still report fullscreenBannerId to native code.
		String unitId = Utils.hasDeveloperAsset(App.sActivity) ? "ca-app-pub-3940256099942544/1033173712" : fullscreenBannerId;
		fullscreenBanner = null;
		fullscreenBanner = new InterstitialAd(App.sActivity);
		fullscreenBanner.setAdUnitId(unitId);
		fullscreenBanner.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// A failed load ends a pending show by reporting the unit closed with no reward,
				// so the native side waiting on the show still gets an answer.
				fullscreenBannerState = ADSTATE_NOTREADY;
				NativeOnAdUnitChangedStatus(handle, fullscreenBannerId, fullscreenBannerState);
				if (showFullscreenPending) {
					NativeOnAdUnitClosed(handle, fullscreenBannerId, 0, "");
					showFullscreenPending = false;
				}
			}

			@Override
			public void onAdOpened() {
				fullscreenBannerState = ADSTATE_OPENED;
				NativeOnAdUnitChangedStatus(handle, fullscreenBannerId, fullscreenBannerState);
			}

			@Override
			public void onAdClosed() {
				fullscreenBannerState = ADSTATE_NOTREADY;
				NativeOnAdUnitChangedStatus(handle, fullscreenBannerId, fullscreenBannerState);
				NativeOnAdUnitClosed(handle, fullscreenBannerId, 0, "");
			}

			@Override
			public void onAdLoaded() {
				fullscreenBannerState = ADSTATE_READY;
				// A show queued while loading runs here, before native code is told the ad is
				// ready.
				if (showFullscreenPending) {
					fullscreenBanner.show();
					showFullscreenPending = false;
				}
				NativeOnAdUnitChangedStatus(handle, fullscreenBannerId, fullscreenBannerState);
			}
		});
	}

	public void createRewardedVideo() {
		rewardedVideo = MobileAds.getRewardedVideoAdInstance(App.sActivity);
		rewardedVideo.setRewardedVideoAdListener(new RewardedVideoAdListener() {
			@Override
			public void onRewardedVideoAdClosed() {
				rewardedVideoState = ADSTATE_NOTREADY;
				NativeOnAdUnitChangedStatus(handle, rewardedVideoId, rewardedVideoState);
				// A reward stored by onRewarded during this showing is passed on with its amount
				// and type; without one, zero and an empty type are reported.
				if (rewardItem != null) {
					NativeOnAdUnitClosed(handle, rewardedVideoId, rewardItem.getAmount(), rewardItem.getType());
				}
				else {
					NativeOnAdUnitClosed(handle, rewardedVideoId, 0, "");
				}
				// Cleared so that a later showing without a reward does not report this one again.
				rewardItem = null;
			}

			@Override
			public void onRewardedVideoStarted() {
			}

			@Override
			public void onRewardedVideoAdOpened() {
				rewardedVideoState = ADSTATE_OPENED;
				NativeOnAdUnitChangedStatus(handle, rewardedVideoId, rewardedVideoState);
			}

			@Override
			public void onRewardedVideoAdFailedToLoad(int errorCode) {
				rewardedVideoState = ADSTATE_NOTREADY;
				NativeOnAdUnitChangedStatus(handle, rewardedVideoId, rewardedVideoState);
				if (showRewardedPending) {
					NativeOnAdUnitClosed(handle, rewardedVideoId, 0, "");
					showRewardedPending = false;
				}
			}

			@Override
			public void onRewardedVideoAdLoaded() {
				rewardedVideoState = ADSTATE_READY;
				if (showRewardedPending) {
					rewardedVideo.show();
					showRewardedPending = false;
				}
				NativeOnAdUnitChangedStatus(handle, rewardedVideoId, rewardedVideoState);
			}

			@Override
			public void onRewardedVideoAdLeftApplication() {
			}

			@Override
			public void onRewardedVideoCompleted() {
			}

			@Override
			public void onRewarded(RewardItem reward) {
				rewardItem = reward;
			}

		});
	}

	// Fullscreen banner
	@Keep
	public void requestNewFullscreenBanner() {
		// The interstitial object is built lazily here, and not while a load is processing, so an
		// in-flight load keeps its object and listener.
		if (fullscreenBannerNeedsLoad && fullscreenBannerState != ADSTATE_PROCESSING) {
			loadFullscreenBanner();
			fullscreenBannerNeedsLoad = false;
		}
		if (fullscreenBannerState != ADSTATE_PROCESSING) {
			App activity = App.sActivity;
			AdRequest request = null;
			// With a developer asset, the request registers two test devices: a fixed device id,
			// and the uppercased MD5 hex of this device's Android id or of a random value.
			if (Utils.hasDeveloperAsset(activity)) {
				request = new AdRequest.Builder()
						.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
						.addTestDevice(Utils.md5Hex(Utils.getAndroidIdOrRandom(activity)).toUpperCase())
						.build();
			}
			else {
				request = new AdRequest.Builder()
						.build();
			}
			fullscreenBanner.loadAd(request);
			// The state is set to PROCESSING after loadAd, so a second request made before the
			// listener fires is ignored.
			fullscreenBannerState = ADSTATE_PROCESSING;
			NativeOnAdUnitChangedStatus(handle, fullscreenBannerId, fullscreenBannerState);
		}
	}

	@Keep
	public void showFullscreenBanner() {
		if (fullscreenBannerNeedsLoad && fullscreenBannerState != ADSTATE_PROCESSING) {
			loadFullscreenBanner();
			fullscreenBannerNeedsLoad = false;
		}
		// Example: with no ad loaded and the state NOTREADY, requestNewFullscreenBanner starts a
		// load and moves the state to PROCESSING. The pending flag then becomes true, and
		// onAdLoaded shows the ad. If a load was already processing, the request does nothing but
		// the flag is still set.
		if (fullscreenBanner.isLoaded()) {
			fullscreenBanner.show();
			showFullscreenPending = false;
		}
		else {
			requestNewFullscreenBanner();
			if (fullscreenBannerState == ADSTATE_PROCESSING) {
				showFullscreenPending = true;
			}
		}
	}

	// Rewarded video

	@Keep
	public void requestNewRewardedVideo() {
		// The unit id is passed to each loadAd call, so a new id from setRewardedVideoId takes
		// effect on the next request without rebuilding anything.
		if (rewardedVideoState != ADSTATE_PROCESSING) {
			App activity = App.sActivity;
			String unitId = Utils.hasDeveloperAsset(activity) ? "ca-app-pub-3940256099942544/5224354917" : rewardedVideoId;
			rewardedVideo.loadAd(unitId, new AdRequest.Builder()
					.build());
			rewardedVideoState = ADSTATE_PROCESSING;
			NativeOnAdUnitChangedStatus(handle, rewardedVideoId, rewardedVideoState);
		}
	}

	@Keep
	public void showRewardedVideo() {
		// Uses the same pending-show scheme as showFullscreenBanner: an unloaded video is
		// requested and then shown from onRewardedVideoAdLoaded.
		if (rewardedVideo.isLoaded()) {
			rewardedVideo.show();
			showRewardedPending = false;
		} else {
			requestNewRewardedVideo();
			if (rewardedVideoState == ADSTATE_PROCESSING) {
				showRewardedPending = true;
			}
		}
	}

	// IDs
	@Keep
	public void setFullscreenBannerId(String unitId) {
		fullscreenBannerId = unitId;
		// Makes the next request or show build a new interstitial for this id, unless a load is
		// still processing.
		fullscreenBannerNeedsLoad = true;
	}

	@Keep
	public void setRewardedVideoId(String unitId) {
		rewardedVideoId = unitId;
	}
}
