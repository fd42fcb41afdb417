package com.solteno;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.ActivityLogin;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.requests.LogOff;
import com.solteno.responses.GetRouteBetweenPointsResponse;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener,
		GPSTracker.OnGPSTracker, SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {
	public static boolean mapHasMoved = false;
	private int mActivityState = 0;
	boolean isLocationBtnPress = false,
			refreshCountdown = false;
	MapView mMapView = null;
	private String unitId, carPlate;
	private double searchLat, searchLon;
	private double searchDestinationLat = 0.0, searchDestinationLon = 0.0;//ako pretrazuje
	private double latitude = 0.0,
			longitude = 0.0;//ako se pomera mapa
	Location location, myTrueLocation;
	private Polyline estimatedPath;
	private boolean estimatedRouteDrawn = false;
	private ImageButton btnBookNow;
	RelativeLayout layout_parent_main;
	View view;
	private TextView tvCenter;
	private String arrivalTime;
	ItemizedIconOverlay<OverlayItem> selectedAddressOverlay, selectedDestinationOverlay;
	private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerListener;

	/**
	 * Reschedules itself once a second to count arrivalTime down by one minute per tick. It
	 * expects arrivalTime in "HH:MM" form, and it stops once refreshCountdown is cleared or the
	 * alert view has no window token.
	 */
	private void countdown() {
		if (refreshCountdown && arrivalTime.contains(":")) {
			new Handler().postDelayed(() -> {
				int hours = Integer.parseInt(arrivalTime.substring(0, arrivalTime.indexOf(":")));
				int minutes = Integer.parseInt(arrivalTime.substring(arrivalTime.indexOf(":") + 1));

				// At zero minutes an hour is borrowed, so "01:00" becomes "00:59". At "00:00" the
				// time stays "00:00" and keeps being redrawn until the loop is stopped.
				if (minutes == 0) {
					if (hours != 0) {
						minutes = 59;
						hours--;
					}
				} else
					minutes--;
				arrivalTime = (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes;

				TextView tv = (TextView) view.findViewById(R.id.myalertCenter);
				tv.setVisibility(View.VISIBLE);
				if (tv.getWindowToken() != null) {
					if (refreshCountdown) {
						tv.setText(String.format("%s %s", Html.fromHtml(String.format("<font color=%s%s", AppSettings.getMainColor(), getString(R.string.mresponce62))), arrivalTime));
						countdown();
					} else
						return;
				} else
					return;
			}, 1000);
		} else
			return;
	}

	private void countdownNew() {
		if (refreshCountdown && arrivalTime.contains(":")) {
			new Handler().postDelayed(() -> {
				int hours = Integer.parseInt(arrivalTime.substring(0, arrivalTime.indexOf(":")));
				int minutes = Integer.parseInt(arrivalTime.substring(arrivalTime.indexOf(":") + 1));

				if (minutes == 0) {
					if (hours != 0) {
						minutes = 59;
						hours--;
					}
				} else
					minutes--;
				String s1 = minutes < 10 ? "0" : "";
				String s0 = hours < 10 ? "0" : "";
				// Shows the car plate unless it is the literal text "Unknown" or "null". In that
				// case it falls back to the unit id under the same rule, and otherwise shows
				// nothing.
				String taxiId = !carPlate.equals("Unknown") && !carPlate.equals("null") ? carPlate : !unitId.equals("Unknown") && !unitId.equals("null") ? unitId : "";
				arrivalTime = s0 + hours + ":" + s1 + minutes;

				TextView tv = (TextView) view.findViewById(R.id.myalertCenter);
				if (tv.getWindowToken() != null) {
					if (refreshCountdown) {
						tv.setText(String.format("%s %s %s %s", getString(R.string.taxi), taxiId, getString(R.string.taxi_on_the_way), arrivalTime));
						countdownNew();
					} else
						return;
				} else
					return;
			}, 1000);
		} else
			return;
	}

	// Clears the text when the drawable on the right side of the field is tapped
	private static boolean clearTextOnTouch(MainActivity activity, View v, MotionEvent event) {
		EditText editText = (EditText) v;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Index 2 of the compound drawables is the right-hand icon. A release within that
			// icon's width of the field's right edge counts as a tap on the clear icon.
			if (event.getRawX() >= (editText.getRight() - editText.getCompoundDrawables()[2].getBounds().width())) {
				editText.setText("");
				// The icon is hidden once the text is cleared. Returning true consumes the event,
				// so no other touch handling runs.
				editText.getCompoundDrawables()[2].setAlpha(0);
				return true;
			}
		}
		return false;
	}
	LoadingDialog loadingDialog = new LoadingDialog(this);
	private HapticDialog hapticDialog = new HapticDialog(this);

	@Override
	public void onClick(View v) {
		AutoCompleteTextView tvAddress, tvDestination;
		switch (v.getId()) {
			case R.id.book_now_frame_layout_button:
				toggleLeftMenu();
				break;
			case R.id.btnContinue:
				tvAddress = (AutoCompleteTextView) findViewById(R.id.acAddress);
				tvDestination = (AutoCompleteTextView) findViewById(R.id.acDestination);

				List<OverlayItem> listOverlayItems = new ArrayList<>();

				// An empty pickup field undoes any drawn estimate and shows the suggestion list
				// again, so a later press starts over.
				if (tvAddress.getText().length() == 0) {
					tvAddress.requestFocus();
					estimatedRouteDrawn = false;
					mMapView.getOverlays().remove(selectedAddressOverlay);
					mMapView.getOverlays().remove(estimatedPath);
					findViewById(R.id.listView1).setVisibility(View.VISIBLE);
					return;
				}

				//search location (is there point or adress in textview)
				GeoPoint positionPoint = new GeoPoint(searchLat, searchLon);
				// Pickup is shown as a green marker and the destination as a blue one, and both
				// are added to the same item list.
				OverlayItem currentPositionItem = new OverlayItem("Here", "Current Position", positionPoint);
				Drawable currentPositionDrawable = getResources().getDrawable(R.drawable.ic_location_on);
				currentPositionDrawable.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
				currentPositionItem.setMarker(currentPositionDrawable);
				listOverlayItems.add(currentPositionItem);
				runOnUiThread(() -> {
					mMapView.getOverlays().remove(selectedAddressOverlay);
					selectedAddressOverlay = new ItemizedIconOverlay<>(getApplicationContext(), listOverlayItems, markerListener);
					mMapView.getOverlays().add(selectedAddressOverlay);
					mMapView.postInvalidate();
				});

				// An empty destination field keeps the pickup marker but clears the destination
				// marker and the route, then stops.
				if (tvDestination.getText().length() == 0) {
					tvDestination.requestFocus();
					estimatedRouteDrawn = false;
					mMapView.getOverlays().remove(selectedDestinationOverlay);
					mMapView.getOverlays().remove(estimatedPath);
					findViewById(R.id.listView1).setVisibility(View.VISIBLE);
					return;
				}
				//search destination (is there point or adress in textview)
				if (searchDestinationLat == 0 || searchDestinationLon == 0) {
					Geocoder fwdGeocoder = new Geocoder(getBaseContext());
					List<Address> searchResults = null;
					try {
						searchResults = fwdGeocoder.getFromLocationName(tvDestination.getText().toString(), 1);
						if (searchResults.size() > 0) {
							searchDestinationLat = searchResults.get(0).getLatitude();
							searchDestinationLon = searchResults.get(0).getLongitude();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				GeoPoint destinationPoint = new GeoPoint(searchDestinationLat, searchDestinationLon);
				OverlayItem destinationItem = new OverlayItem("Here", "Current Position", destinationPoint);
				Drawable destinationDrawable = getResources().getDrawable(R.drawable.ic_location_on);
				destinationDrawable.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
				destinationItem.setMarker(destinationDrawable);
				listOverlayItems.add(destinationItem);
				runOnUiThread(() -> {
					mMapView.getOverlays().remove(selectedDestinationOverlay);
					selectedDestinationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), listOverlayItems, markerListener);
					mMapView.getOverlays().add(selectedDestinationOverlay);
					mMapView.postInvalidate();
				});

				// The first Continue press only draws the estimated route. Once
				// estimatedRouteDrawn is set, a later press goes on to the booking checks instead.
				if (!estimatedRouteDrawn) {
					findViewById(R.id.listView1).setVisibility(View.GONE);
					findViewById(R.id.clPickOnMap).setVisibility(View.GONE);
					callDrawRouteToTaxi(searchLat, searchLon, searchDestinationLat, searchDestinationLon, (message, response) -> {
						if (response instanceof GetRouteBetweenPointsResponse) {
							ArrayList<GeoPoint> destinationPoints = new ArrayList<>();
							destinationPoints.add(new GeoPoint(searchLat, searchLon));
							destinationPoints.add(new GeoPoint(searchDestinationLat, searchDestinationLon));
							RoadManager roadManager = new OSRMRoadManager(MainActivity.this);
							// The OSRM road is fetched off the UI thread. If its status is not OK,
							// the points returned in the server's route response are drawn
							// instead.
							new Thread(() -> {
								Road road = roadManager.getRoad(destinationPoints);
								Polyline roadOverlay;
								if (road.mStatus == Road.STATUS_OK)
									roadOverlay = RoadManager.buildRoadOverlay(road);
								else {
									ArrayList<GeoPoint> pts = ((GetRouteBetweenPointsResponse) response).getPoints();
									roadOverlay = new Polyline();
									roadOverlay.setPoints(pts);
								}
								roadOverlay.setColor(ContextCompat.getColor(getApplicationContext(), R.color.darkgray));
								roadOverlay.setWidth(5);
								// The route is inserted at index 0 so it is drawn beneath the
								// pickup and destination markers. The previous path is removed
								// only after the new one has been added.
								mMapView.getOverlays().add(0, roadOverlay);
								mMapView.getOverlays().remove(estimatedPath);
								estimatedPath = roadOverlay;
								mMapView.postInvalidate();
							}).start();

							// The centre is the plain average of the two coordinates, for example
							// (44.81, 20.43) for the points below.
							GeoPoint centerPoint = new GeoPoint((searchLat + searchDestinationLat) / 2, (searchLon + searchDestinationLon) / 2);
							List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
							geoPoints.add(new GeoPoint(searchLat, searchLon));
							geoPoints.add(new GeoPoint(searchDestinationLat, searchDestinationLon));

							//find geopoint with smallest and greatest lat and long. It is used for displaying map
							double maxLat = 0, maxLon = 0, minLat = 0, minLon = 0;
							// The first non-null point seeds all four bounds. For example, pickup
							// (44.80, 20.46) and destination (44.82, 20.40) give a box with north
							// 44.82, east 20.46, south 44.80 and west 20.40.
							for (int i = 0; i < geoPoints.size(); i++) {
								if (geoPoints.get(i) != null) {
									if (i == 0 || geoPoints.get(i).getLatitude() > maxLat)
										maxLat = geoPoints.get(i).getLatitude();
									if (i == 0 || geoPoints.get(i).getLatitude() < minLat)
										minLat = geoPoints.get(i).getLatitude();
									if (i == 0 || geoPoints.get(i).getLongitude() < minLon)
										minLon = geoPoints.get(i).getLongitude();
									if (i == 0 || geoPoints.get(i).getLongitude() > maxLon)
										maxLon = geoPoints.get(i).getLongitude();
								}
							}

							BoundingBox boundingBox = new BoundingBox(maxLat, maxLon, minLat, minLon);
							dynamicCenterMap(centerPoint);
							// Fits both ends of the route on screen, with 150 pixels of padding
							// around the box.
							mMapView.zoomToBoundingBox(boundingBox, true, 150);
							estimatedRouteDrawn = true;
						}
					});

				} else {
					String addressText = tvCenter.getText().toString();
					float distance;
					//Check your new location and stored location
					if (myTrueLocation != null) {
						Location wantedLocation = new Location("wantedLocation");
						wantedLocation.setLatitude(latitude);
						wantedLocation.setLongitude(longitude);
						//Check distance between your real location and wantedLocation
						distance = myTrueLocation.distanceTo(wantedLocation);
						// The centre text still showing a placeholder means no address has been
						// resolved yet, so no booking is attempted.
						if (addressText.equals(getResources().getString(R.string.no_address_found)) || addressText.equals(getResources().getString(R.string.searching_address))) {
							hapticDialog.showHapticDialog(getString(R.string.app_name),
									getString(R.string.no_location),
									HapticDialog.HapticDialogButtonType.Confirm,
									hapticDialogResultListener,
									HapticDialog.HapticDialogType.DoNothing, null);
						} else if (!isLocationBtnPress && !mapHasMoved && addressText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
							bookNow(null);
						} else {
							if (distance > 50) {
								hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.not_at_true_location),
										HapticDialog.HapticDialogButtonType.YesNo,
										hapticDialogResultListener,
										HapticDialog.HapticDialogType.ConfirmDifferentLocation
								);
							} else
								bookNow(null);
						}
					} else {
						// Without a device fix, no distance check is possible. A resolved address
						// books directly, except in the bus-station case, which does nothing here.
						if (addressText.equals(getResources().getString(R.string.no_address_found)) || addressText.equals(getResources().getString(R.string.searching_address))) {
							hapticDialog.showHapticDialog(getString(R.string.app_name),
									getString(R.string.no_location),
									HapticDialog.HapticDialogButtonType.Confirm,
									hapticDialogResultListener,
									HapticDialog.HapticDialogType.DoNothing, null);
						} else if (!isLocationBtnPress && !mapHasMoved && addressText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
						} else bookNow(null);
					}
				}
				break;
			case R.id.btnBookNow:
				bookingClicked(true);
				break;
			case R.id.btnBookLater:
				bookingClicked(false);
				break;
			case R.id.btnBack:
				View rlBookingButtons = findViewById(R.id.llBookingButtons);
				findViewById(R.id.clFromToAddress).setVisibility(View.GONE);
				rlBookingButtons.setVisibility(View.VISIBLE);
				findViewById(R.id.llBookingContinueButton).setVisibility(View.GONE);
				// Resetting estimatedRouteDrawn here makes the next Continue press redraw the
				// route instead of booking.
				mMapView.getOverlays().remove(estimatedPath);
				mMapView.getOverlays().remove(selectedAddressOverlay);
				mMapView.getOverlays().remove(selectedDestinationOverlay);
				estimatedRouteDrawn = false;
				break;
			case R.id.book_now_button:
				String addressText = tvCenter.getText().toString();
				float distance;
				//Check your new location and stored location
				if (myTrueLocation != null) {
					Location wantedLocation = new Location("wantedLocation");
					wantedLocation.setLatitude(latitude);
					wantedLocation.setLongitude(longitude);
					//Check distance between your real location and wantedLocation
					distance = myTrueLocation.distanceTo(wantedLocation);
					if (addressText.equals(getResources().getString(R.string.no_address_found)) || addressText.equals(getResources().getString(R.string.searching_address))) {
						hapticDialog.showHapticDialog(getString(R.string.app_name),
								getString(R.string.no_location),
								HapticDialog.HapticDialogButtonType.Confirm,
								hapticDialogResultListener,
								HapticDialog.HapticDialogType.DoNothing, null);
					} else if (!isLocationBtnPress && !mapHasMoved && addressText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
						bookNow(null);
					} else {
						if (distance > 50) {
							hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.not_at_true_location),
									HapticDialog.HapticDialogButtonType.YesNo,
									hapticDialogResultListener,
									HapticDialog.HapticDialogType.ConfirmDifferentLocation
							);
						} else
							bookNow(null);
					}
				} else {
					if (addressText.equals(getResources().getString(R.string.no_address_found)) || addressText.equals(getResources().getString(R.string.searching_address))) {
						hapticDialog.showHapticDialog(getString(R.string.app_name),
								getString(R.string.no_location),
								HapticDialog.HapticDialogButtonType.Confirm,
								hapticDialogResultListener,
								HapticDialog.HapticDialogType.DoNothing, null);
					} else if (!isLocationBtnPress && !mapHasMoved && addressText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
					} else bookNow(null);
				}
				break;
			case R.id.btnCancel:
			case R.id.cancel_taxi_button:
				cancelTaxi(v);
				break;
			case R.id.cancel_taxi_with_customer_button:
				cancelTaxiWithCustomer();
				break;
			case R.id.didnt_get_taxi_button:
				openDidntGetTaxiDialog();
				break;
			case R.id.login_button:
				// Login is refused while mActivityState is 3, which the dialog text ties to an
				// active booking.
				if (mActivityState == 3) {
					hapticDialog.showHapticDialog(AppSettings.getAppName(),
							getResources().getString(R.string.no_login_while_booking_active),
							HapticDialog.HapticDialogButtonType.Close,
							hapticDialogResultListener,
							HapticDialog.HapticDialogType.DoNothing, null);
					return;
				}
				startActivityForResult(new Intent(MainActivity.this, ActivityLogin.class), 0);
				break;
			case R.id.logout_button:
				// Logout is refused in the same state 3 for the same reason.
				if (mActivityState == 3) {
					hapticDialog.showHapticDialog(AppSettings.getAppName(),
							getResources().getString(R.string.no_logout_while_booking_active),
							HapticDialog.HapticDialogButtonType.Close,
							hapticDialogResultListener,
							HapticDialog.HapticDialogType.DoNothing, null);
					return;
				}
				Settings settings = Settings.getInstance(MainActivity.this);
				loadingDialog.showLoading("", layout_parent_main);
				// The LogOff request copies the stored email and password while it is built here,
				// so it must be built before the settings below are cleared; reordering would send
				// empty credentials.
				new SendMessageTask(MainActivity.this, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LogOff()
						.setEmail(settings.getEmail())
						.setPassword(settings.getPassword()));
				// Local credentials and profile are wiped right away, without waiting for the
				// server's reply to the logout.
				settings.setMobile("");
				settings.setEmail("");
				settings.setPassword("");
				settings.setLoginAtive(false);
				settings.setName("");
				settings.setSurname("");
				break;
		}
	}
}
