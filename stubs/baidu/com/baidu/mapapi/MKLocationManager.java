/*
 * Stand-in for the Baidu map SDK (no real map; plain stand-in).
 * Relays the device's own fixes: it asks android.location.LocationManager for updates from the GPS
 * and network providers (those the device has), on the main looper, and passes each fix on to the
 * com.baidu.mapapi.LocationListener on the main thread. A request also hands on the newest last
 * known fix of those providers, if there is one, in a later main-thread turn. Both providers are
 * always used: enableProvider(0 = GPS, 1 = network) only says whether the number names one.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.IdentityHashMap;
import java.util.Map;

public class MKLocationManager {
	private static final String[] PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, Relay> mRelays = new IdentityHashMap<LocationListener, Relay>();

	MKLocationManager(Context context) {
		mContext = context;
	}

	public boolean enableProvider(int provider) {
		return provider == 0 || provider == 1;
	}

	public void requestLocationUpdates(LocationListener listener) {
		if (listener == null || mRelays.containsKey(listener)) {
			return;
		}
		final Relay relay = new Relay(listener);
		mRelays.put(listener, relay);
		register(mContext, relay);

		final Location last = lastKnown(mContext);
		if (last != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					relay.onLocationChanged(last);
				}
			});
		}
	}

	public void removeUpdates(LocationListener listener) {
		Relay relay = mRelays.remove(listener);
		if (relay != null) {
			relay.active = false;
			unregister(mContext, relay);
		}
	}

	/** Asks every provider of PROVIDERS the device has for all its fixes, on the main looper. */
	static void register(Context context, android.location.LocationListener listener) {
		LocationManager lm = locationManager(context);
		if (lm == null) {
			return;
		}
		for (String provider : PROVIDERS) {
			try {
				if (lm.getAllProviders().contains(provider)) {
					lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
				}
			} catch (SecurityException e) {
				// no location permission: no fixes
			} catch (IllegalArgumentException e) {
				// no such provider
			}
		}
	}

	static void unregister(Context context, android.location.LocationListener listener) {
		LocationManager lm = locationManager(context);
		if (lm == null) {
			return;
		}
		try {
			lm.removeUpdates(listener);
		} catch (SecurityException e) {
			// nothing was registered
		} catch (IllegalArgumentException e) {
			// nothing was registered
		}
	}

	/** The newest last known fix of the providers, or null. */
	static Location lastKnown(Context context) {
		LocationManager lm = locationManager(context);
		if (lm == null) {
			return null;
		}
		Location newest = null;
		for (String provider : PROVIDERS) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime())) {
					newest = l;
				}
			} catch (SecurityException e) {
				// no location permission
			} catch (IllegalArgumentException e) {
				// no such provider
			}
		}
		return newest;
	}

	private static LocationManager locationManager(Context context) {
		if (context == null) {
			return null;
		}
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private static class Relay implements android.location.LocationListener {
		final LocationListener target;
		boolean active = true;

		Relay(LocationListener target) {
			this.target = target;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (active) {
				target.onLocationChanged(location);
			}
		}
	}
}
