package com.solteno;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.RateRideActivity;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener,
		View.OnClickListener,
		GPSTracker.OnGPSTracker, SendMessageTask.OnTaxiServiceEkstraListener,
		FusedLocationTracker.FusedLocationTrackerInterface {

	public static boolean mapHasMoved = false;

	public static boolean alertOnRateRide = false;
	private ImageButton btnBookNow;
	private TextView txbButtonText;
	private TextView tvCenter;
	private float x1, x2;

	private String searchAddress;
	private double searchLat, searchLon;
	RelativeLayout rlTimeDisplay;

	private boolean completeBool = false;
	
	private int mActivityState = 0;
	int previousStatus = 0;

	DatabaseHandler db;
	MapView mMapView = null;
	MapController mMapController;
	ArrayList<OverlayItem> items;
	GeoPoint gPt;
	LinearLayout myLayout;
	View view;
	Timer repeatTask;
	int repeatInterval = 10000;

	boolean enableUpdateLocation;

	private double latitude = 0.00, longitude = 0.00;

	GeoPoint last_centered = null;

	Permission permission = new Permission(this);
	private boolean dontRefreshAfterScroll = false;
	private boolean dontRefreshAfterSearch = false;

	private void dynamicCenterMap(GeoPoint point){
		// Stores the unshifted point, even when the camera is later moved to the shifted one.
		last_centered = point;
		// Statuses above 1 use the shifted centre unless the old taxi info display is enabled.
		boolean centerLow = previousStatus > 1;

		if(!centerLow){
			mMapController.animateTo(point);
			Log.d("dynamicCenterMap", "!centerLow animated to " + point.getLatitude() + ", " + point.getLongitude());
			return;
		} else {
			if(AppSettings.getUseOldTaxiInfoDisplay()){
				mMapController.animateTo(point);
			} else {
				try {
					Point size = new Point();
					getWindowManager().getDefaultDisplay().getSize(size);
					IGeoPoint topLeft = mMapView.getProjection().fromPixels(1,1);
					IGeoPoint bottomRight = mMapView.getProjection().fromPixels(size.x,size.y);

					// pixel offsets converted to degrees
					double longitudeOffset = 0 * (bottomRight.getLongitude() - topLeft.getLongitude())/size.x;
					double longitudeInFuture = point.getLongitude() + longitudeOffset;

					// Shifts the target north by 80 pixels' worth of latitude, so the given point
					// sits 80 px below screen centre. Screen latitude falls from top to bottom, so
					// the difference is negative and the offset positive. Example: 0.01° over 1600
					// px gives -80 * (-0.01) / 1600 = +0.0005°.
					double latitudeOffset = -80 * (bottomRight.getLatitude() - topLeft.getLatitude())/size.y;
					double latitudeInFuture = point.getLatitude() + latitudeOffset;

					GeoPoint pointInFuture = new GeoPoint(latitudeInFuture, longitudeInFuture);
					point = pointInFuture;
					mMapController.animateTo(pointInFuture);
				} catch (Exception e){
					mMapController.animateTo(point);
				}
			}
		}
		Log.d("dynamicCenterMap", "animated to " + point.getLatitude() + ", " + point.getLongitude());
	}

	private void refreshMapViews() {

		// Each skip flag suppresses exactly one central-location lookup, and both flags are
		// cleared together.
		if (!dontRefreshAfterScroll && !dontRefreshAfterSearch) {
			GetCentralLocation gcl = new GetCentralLocation();
			gcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			dontRefreshAfterScroll = false;
			dontRefreshAfterSearch = false;
		}

		items = new ArrayList<>();

		this.displaySortedMarkers();

		enableUpdateLocation = false;
	}

	private void initializeOSMap() {
		File basePath = getApplicationContext().getFilesDir();
		Configuration.getInstance().setOsmdroidTileCache(basePath);

		mMapView = (MapView) findViewById(R.id.map);
		mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
		if(AppSettings.getEnableAdminMode() && AppSettings.getEnableMapZoomControls()) {
			mMapView.setBuiltInZoomControls(true);
		} else {
			mMapView.setBuiltInZoomControls(false);
		}
		mMapView.setMultiTouchControls(true);

		short tdt = 8;
		Configuration.getInstance().setTileDownloadThreads(tdt);

		// Map Controller
		mMapController = (MapController) mMapView.getController();
		mMapController.setZoom(17);
		// Settings must be loaded before the default coordinates below are parsed.
		if (AppSettings.getDefaultLat() == null) {
			AppSettings.initialize(this.getApplicationContext());
		}
		gPt = new GeoPoint(Double.parseDouble(AppSettings.getDefaultLat()),
				Double.parseDouble(AppSettings.getDefaultLon()));
		// With fine location permission the map is left uncentred here.
		if(!permission.checkFineLocationPermission()) {
			mMapController.setCenter(gPt);
		}
		this.items = new ArrayList<OverlayItem>();

		ItemizedIconOverlay itemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(
				items, null, this);

		mMapView.getOverlays().add(itemizedIconOverlay);
		mMapView.addMapListener(this.mDelayedMapListened);
		mMapView.setTileProvider(new MapTileProviderBasic(this.getApplicationContext(),
				new XYTileSource(
						"Mapnik",
						0,
						19,
						256,
						".png",
						new String[] {
								"https://a.tile.openstreetmap.org/",
								"https://b.tile.openstreetmap.org/",
								"https://c.tile.openstreetmap.org/"},
						"© OpenStreetMap contributors")));

		// In this mode the tile provider set just above is replaced.
		if(AppSettings.getEnableEkstraMode()) {
			mMapView.setTileProvider(new MapTileProviderBasic(this.getApplicationContext(),
					new XYTileSource("Mapnik",
							0, 19,
							256,
							".png",
							new String[] {
									"https://a.tile.openstreetmap.org/",
									"https://b.tile.openstreetmap.org/",
									"https://c.tile.openstreetmap.org/"
							},
							"© OpenStreetMap contributors") {
						@Override
						public Drawable getDrawable(String aFilePath) throws BitmapTileSourceBase.LowMemoryException{
							Drawable fetchedRenderer = super.getDrawable(aFilePath);
							return fetchedRenderer;
						}
					}
			));

			final MainActivity activity = this;

			mMapView.setOnTouchListener((View v, MotionEvent event) -> {
                // Only gestures that touch down within 200 px of the left edge are tracked. A
                // rightward drag of more than 75 px opens the menu and consumes the event. Every
                // other event falls through to the map.
                if(event.getX() < 200) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            activity.x1 = event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            activity.x2 = event.getX();
                            float deltaX = activity.x2 - activity.x1;
                            if (deltaX > 75) {
                                activity.toggleLeftMenu();
                                return true;
                            }
                            break;
                    }
                }
				return false;
			});
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Requests 4 and 0 only refresh the login or logout title in the navigation menu.
		if (requestCode != 4
				&& requestCode != 0) {
			if (requestCode == 6) {

				if (data != null) {
					searchAddress = data.getStringExtra("searchterm");
					// Missing extras keep the previous coordinates.
					searchLat = data.getDoubleExtra("searchLat", searchLat);
					searchLon = data.getDoubleExtra("searchLon", searchLon);
					mapHasMoved = data.getBooleanExtra(
							"showSearchedAddress", false);
					dontRefreshAfterScroll = data.getBooleanExtra(
							"dontRefreshAfterScroll", false);
					// A searched address that is shown on the map turns off location following and
					// recentres the map on the result.
					enableUpdateLocation = !mapHasMoved;
					// The next refreshMapViews call skips its central-location lookup.
					dontRefreshAfterSearch = true;

					if (!enableUpdateLocation) {
						mMapController.setCenter(new GeoPoint(searchLat, searchLon));
					}

					if (searchAddress != null) {

						tvCenter.setText(searchAddress);

						AutoCompleteTextView tvSearchLocation = (AutoCompleteTextView) findViewById(R.id.acAddress);
						if (tvSearchLocation != null) {
							tvSearchLocation.setText(searchAddress);
						}

						gPt = new GeoPoint(searchLat, searchLon);
						if (!mapHasMoved) {
							dynamicCenterMap(gPt);
						}
					}

				}
			} else if (requestCode == 1) {

				if (resultCode == RESULT_OK && data != null) {

					Model.currentState = Model.SessionState.SearchingForTaxi;

					if(rlTimeDisplay != null) {
						rlTimeDisplay.setVisibility(View.GONE);
					}
					
					Settings settings = Settings
							.getInstance(getApplicationContext());

					searchLat = data.getDoubleExtra("latitude", searchLat);
					searchLon = data.getDoubleExtra("longitude", searchLon);
					String location = data.getStringExtra("location");
					// A result without this extra counts as a completed booking.
					completeBool = data.getBooleanExtra("bookComplete", true);
					
					gPt = new GeoPoint(searchLat, searchLon);
					
					dynamicCenterMap(gPt);

					if (completeBool) {
						
						myLayout.setVisibility(View.GONE);
						
						settings.setLat(String.valueOf(searchLat));
						settings.setLon(String.valueOf(searchLon));
						settings.setLocation(location);

						// State 3 changes the booking button into a cancel button on a later
						// incomplete result.
						mActivityState = 3;
						db.updateStatus(settings.getEmail(),
								settings.getPassword(), "true");
						
					} else {

						if(mActivityState == 3){
							btnBookNow.setId(R.id.cancel_taxi_button);
							txbButtonText.setText(getResources().getString(R.string.btn_canceltaxi_str));
							tvCenter.setVisibility(View.GONE);
						} else {
							btnBookNow.setId(R.id.book_now_button);
							txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
						}
					}

					if(AppSettings.getEnableNearestTaxiTimeDisplay()) {
						refreshNearestTaxiTime();
						onGetNearestTaxiTime();
					}

					repeatTask = new Timer();
					// onStatus runs on the timer thread, first after 1 s, then every
					// repeatInterval (10 s).
					repeatTask.scheduleAtFixedRate(new TimerTask() {
						
						@Override
						public void run() {
							onStatus();
						}
					}, 1000, repeatInterval);

				}
			} else if(requestCode == 5) {
				if(resultCode == RESULT_OK) {
					searchLat = data.getDoubleExtra("latitude", searchLat);
					searchLon = data.getDoubleExtra("longitude", searchLon);
					// This local gPt shadows the field, so the field keeps its earlier point.
					GeoPoint gPt = new GeoPoint(searchLat, searchLon);
					dynamicCenterMap(gPt);
					MainActivity.alertOnRateRide = false;
				}
			} else if(requestCode == 13) {
				if(resultCode == RESULT_OK){
					Intent intent = new Intent(this, RateRideActivity.class);
					intent.putExtras(data);
					// The result of request 13 is forwarded to rating, and rating answers as
					// request 5.
					startActivityForResult(intent, 5);
				}
			}
		} else {
			NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
			if(!Settings.getInstance(this).getLoginActive())
				navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.login));
			else
				navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.logout));
		}

	}
}
