/*
 * Takes the newest last known fix from the enabled providers; if there is none, it asks the first
 * enabled non-passive provider for updates until one arrives. found stores the fix as text, shows
 * it and stops the updates, so only one fix is kept. failed resets the title and shows a warning.
 * The title moves from finding to found, or back to the plain title on failure.
 */
package com.drataza.magictext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Finds the device's location. Yes returns it to the caller under the extra "location" as
 * "lat,lng"; No cancels.
 */
public class Mapview extends Activity {

	private LocationManager locationManager;
	private TextView txtvPosition;
	private String location = null;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location l) {
			found(l);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);
		txtvPosition = (TextView) findViewById(R.id.mapview);
		((Button) findViewById(R.id.btn_mapview_pickmap)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Until a fix arrives, Yes only shows a warning and the screen stays open.
				if (location == null) {
					Toast.makeText(Mapview.this, getString(R.string.str_map_locationfailed), Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = getIntent();
				intent.putExtra("location", location);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		((Button) findViewById(R.id.btn_mapview_cancelpickmap)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		setTitle(getString(R.string.str_txtv_map_title_finding));
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			Location best = null;
			for (String provider : locationManager.getProviders(true)) {
				Location l = locationManager.getLastKnownLocation(provider);
				// The newest fix by time wins; providers with no stored fix are skipped.
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
			// The passive provider only reports what other apps ask for, so it is not asked here.
			java.util.List<String> providers = locationManager.getProviders(true);
			providers.remove(LocationManager.PASSIVE_PROVIDER);
			if (best != null) {
				found(best);
			} else if (providers.isEmpty()) {
				failed();
			} else {
				// A minimum time and distance of zero ask for the first fix as soon as possible;
				// found removes the listener after it.
				locationManager.requestLocationUpdates(providers.get(0), 0, 0, listener);
			}
		} catch (SecurityException e) {
			// Thrown when the app lacks location permission.
			failed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing a listener that is not registered does nothing, so this runs whether or not a
		// fix arrived.
		locationManager.removeUpdates(listener);
	}

	private void found(Location l) {
		// For example, latitude 51.5 and longitude -0.12 give "51.5,-0.12".
		location = l.getLatitude() + "," + l.getLongitude();
		setTitle(getString(R.string.str_txtv_map_title_found));
		txtvPosition.setText(location);
		locationManager.removeUpdates(listener);
	}

	private void failed() {
		setTitle(getString(R.string.str_txtv_map_title));
		Toast.makeText(this, getString(R.string.str_map_locationfailed), Toast.LENGTH_LONG).show();
	}
}
