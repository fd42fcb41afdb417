/*
 * Sends one TaxiMessage as a JSON POST on a background thread and hands the parsed
 * TaxiMessageResponse to a listener on the main thread. Before each send, doInBackground picks the
 * service host: the configured default or, in Ekstra mode, an alternate host whose range contains
 * the static locationLat/locationLon, refreshing the host list and company tariff from the Ekstra
 * web service when they are missing or stale. The static fields oldURL, currentConnection,
 * alternateHosts, companyTariff and currentAlternateHostId are shared by every task in the
 * process, so a host switch made by one task steers the next. Progress codes travel through
 * publishProgress to an optional progress listener, and a send that fails on an unresolved host is
 * started again from onPostExecute, at most three more times.
 */
package com.solteno;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.solteno.model.Model;
import com.solteno.requests.AddAnonymousAppUserLocallyForEkstra;
import com.solteno.requests.AddAppUserLocallyForEkstra;
import com.solteno.requests.GetActiveTargetsByDriverRequest;
import com.solteno.requests.GetActiveTargetsByVehicleRequest;
import com.solteno.requests.GetActiveVehiclesRequest;
import com.solteno.requests.GetCanceledTargetStatus;
import com.solteno.requests.GetData;
import com.solteno.requests.GetDefaultTariff;
import com.solteno.requests.GetDriverImage;
import com.solteno.requests.GetNearestAddress;
import com.solteno.requests.GetNearestAddressByName;
import com.solteno.requests.GetOrderHistory;
import com.solteno.requests.GetRouteBetweenPoints;
import com.solteno.requests.MobileAppTargetHasNoTaxi;
import com.solteno.requests.TaxiMessage;
import com.solteno.requests.UpdateFirebaseInstanceId;
import com.solteno.requests.UserHasCompanyOrders;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AlternateHost;
import com.solteno.util.AppSettings;
import com.solteno.util.CompanyTariff;
import com.splunk.mint.Mint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes TaxiMessage input, reports Integer progress codes from OnTaxiServiceProgressListener and
 * returns a TaxiMessageResponse. Only the first message passed to execute is sent.
 */
public class SendMessageTask extends AsyncTask<TaxiMessage, Integer, TaxiMessageResponse>{
	private static final String TAG = "SendMessageTask";
	/**
	 * Last base URL used by any task. It starts empty, so the first task in the process always
	 * takes the host-changed branch in doInBackground.
	 */
	private static String oldURL = "";
	private OnTaxiServiceResponseListener mResponseListener;
	private OnTaxiServiceEkstraListener mEkstraListener;
	private OnTaxiServiceProgressListener mProgressListener;
	private TaxiMessage mMessage;
	/**
	 * Set from outside this class. The alternate host lookup runs only when both values are above
	 * zero.
	 */
	public static double locationLat = 0;
	public static double locationLon = 0;
	public static String currentConnection = "";
    private static ArrayList<AlternateHost> alternateHosts;
    /**
     * Initialised at class load. The host list is refetched once 300000 ms (five minutes) have
     * passed since this time.
     */
    private static long alternateHostFilledTime = System.currentTimeMillis();
    private static CompanyTariff companyTariff = null;
    /**
     * Sent as idCompany when fetching the tariff. It keeps the id of the last matched host even
     * when no host matches later.
     */
    private static int currentAlternateHostId = 0;
    private String forcedServiceUrl = null;
    private boolean saveForcedUrl = false;
    /**
     * Set in doInBackground on UnknownHostException and read in onPostExecute to decide on a
     * retry.
     */
    private boolean executionFailedDueToUnresolvedHost = false;
    private Context mContext;
    /**
     * Number of attempts that came before this one. onPostExecute stops retrying once it reaches
     * 3.
     */
    private int reRunTaskCount = 0;

    /**
     * The listener is also cast to OnTaxiServiceEkstraListener. If it does not implement that
     * interface, the ClassCastException is swallowed and mEkstraListener stays null.
     */
    public SendMessageTask(OnTaxiServiceResponseListener listener, Context c) {
        mResponseListener = listener;
        mContext = c;
        saveForcedUrl = false;
        try {
            mEkstraListener = (OnTaxiServiceEkstraListener) listener;
        } catch (Exception ignored) {
        }
    }

    /**
     * Used by the retry in onPostExecute to carry the attempt count into the new task.
     */
    public SendMessageTask(OnTaxiServiceResponseListener listener, Context c, int reRunCount) {
        this(listener, c);
        reRunTaskCount = reRunCount;
    }

    public SendMessageTask(OnTaxiServiceResponseListener listener, Context c, String urlToCall, boolean saveToDB) {
		this(listener, c);
        forcedServiceUrl = urlToCall;
        saveForcedUrl = saveToDB;
    }

    /**
     * An explicit Ekstra listener replaces whatever the cast in the delegated constructor
     * produced, and it may be null.
     */
    public SendMessageTask(OnTaxiServiceResponseListener listener, OnTaxiServiceEkstraListener ekstraListener, Context c) {
		this(listener, c);
        try {
            mEkstraListener = ekstraListener;
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a host without scheme. While the session is in any state other than WithoutOrder,
     * the last chosen host is kept and the location is not consulted.
     */
    private String getServiceHostURLByLocation() {
        String defaultHost = AppSettings.getHost();
        if (!AppSettings.getEnableEkstraMode()) {
            currentConnection = defaultHost;
            return defaultHost;
        }

        if (Model.currentState != null && Model.currentState != Model.SessionState.WithoutOrder)
            return currentConnection;

        Location currentLocation = new Location("myCurrentLocation");
        currentLocation.setLatitude(locationLat);
        currentLocation.setLongitude(locationLon);

        // Refetch when this class has no list, when Model has none, or when the list is older than
        // five minutes.
        if ( alternateHosts == null ||
                Model.alternateHosts == null ||
                (System.currentTimeMillis() - alternateHostFilledTime) > 300000
                ) {
            fillAlternateHosts();
        }   
        
        // The fetch failed, so fall back to the default host.
        if (alternateHosts == null) {
            currentConnection = defaultHost;
            return defaultHost;
        }

        // The first enabled host whose range contains the location wins, so the server's list
        // order decides. If none matches, currentConnection keeps its previous value.
        if (locationLat > 0 && locationLon > 0) {
            for (AlternateHost alternateHost : alternateHosts) {
                if (alternateHost != null &&
                        alternateHost.IsEnabled &&
                        alternateHost.isLocationInRange(currentLocation)) {
                    currentConnection = alternateHost.ConnectionUrl;
                    currentAlternateHostId = alternateHost.IdAlternateHost;
                    break;
                }
            }
        }

        // The tariff is fetched when none is cached, and on every call while the connection is not
        // the default host.
        if (companyTariff == null || !defaultHost.equalsIgnoreCase(currentConnection)) {
            fillCompanyTariff();
        }

        // Empty only if no host has been chosen yet in this process.
        if(currentConnection.equals(""))
            currentConnection = defaultHost;

        return currentConnection;

    }

    /**
     * Posts an empty request to GetAlternateConnections and reads the hosts from the "d" array. On
     * a non-200 status or any exception, the list is set to null so the caller falls back to the
     * default host.
     */
    private void fillAlternateHosts() {
        Log.d(TAG, "fillAlternateHosts");
        String ekstraServiceUrl = "https://" + AppSettings.getEkstraWsHost() + "NetCabAppServer.asmx/GetAlternateConnections";
        try {

			URL url = new URL(ekstraServiceUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(5000);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);

			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Content-type", "application/json; charset=utf-8");
            urlConnection.connect();

			if (urlConnection.getResponseCode() == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                JSONObject json = new JSONObject(sb.toString());
                JSONArray hostsArrayJSON = json.getJSONArray("d");

                // Filled aside and then swapped in, so a task reading the shared list meanwhile
                // never sees it part-filled.
                ArrayList<AlternateHost> hosts = new ArrayList<>();
                for (int i = 0; i < hostsArrayJSON.length(); i++) {
                    hosts.add(new AlternateHost(hostsArrayJSON.getJSONObject(i)));
                }
                alternateHosts = hosts;

                if (mEkstraListener != null)
                    mEkstraListener.onAlternateHostsFilled(alternateHosts);

                // The timestamp moves only on success. After a failure, the null list makes the
                // next call try again anyway.
                alternateHostFilledTime = System.currentTimeMillis();

            } else {
                alternateHosts = null;
            }

        } catch (Exception e) {
            alternateHosts = null;
            Log.e("err", "fillAlternateHosts", e);
        }

    }

    /**
     * Posts {"idCompany": currentAlternateHostId} to GetCompanyDefaultTariff and builds a
     * CompanyTariff from the "d" object. Any failure clears companyTariff, so the next host lookup
     * fetches it again.
     */
    private void fillCompanyTariff() {
        String ekstraServiceUrl = "https://" + AppSettings.getEkstraWsHost() + "NetCabAppServer.asmx/GetCompanyDefaultTariff";
        try {

			URL url = new URL(ekstraServiceUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(5000);
			urlConnection.setConnectTimeout(5000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Content-type", "application/json; charset=utf-8");

            JSONObject jsonData = new JSONObject();

            jsonData.put("idCompany", currentAlternateHostId);

            OutputStream outputStream = urlConnection.getOutputStream();
            BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(jsonData.toString());
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(),
                            "UTF-8"), 8);


            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            JSONObject json = new JSONObject(sb.toString());
            companyTariff = new CompanyTariff(json.getJSONObject("d"));

            if (mEkstraListener != null)
                mEkstraListener.onPriceListUpdated(companyTariff);

        } catch (Exception e) {
            companyTariff = null;
            Log.e("err", "fillCompanyTariff", e);
        }

    }

    @Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected TaxiMessageResponse doInBackground(TaxiMessage... taxiMessages) {
		Log.d(TAG, "started fetching data");

		// Resolves the host first, which may block on the two Ekstra fetches above before the
		// actual request is sent.
		String serviceHostNetCabMsg  = "https://" + getServiceHostURLByLocation() +  "/NetCabAppServer.asmx/";

		// If mEkstraListener is null, the call throws NullPointerException, which the catch below
		// absorbs.
		if (!oldURL.equals(serviceHostNetCabMsg)) {
			try {
				Log.d(TAG, "Switching to " + serviceHostNetCabMsg);
				mEkstraListener.onAlternateHostChanged();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}

        // Recorded before the Ekstra override and the forced URL are applied, so it tracks the
        // location-based host only.
        oldURL = serviceHostNetCabMsg;
		mMessage = taxiMessages[0];
		String jsonPackage = "";

		// The Mint transaction is named after the message type and is stopped or cancelled on each
		// path below.
		String transactionId = Mint.transactionStart(mMessage.getType(true));

		boolean shouldLog = AppSettings.getGetStatusExtended();

		try {
			// Only AddTarget messages get a JSON copy, and it is used only in the log line further
			// down.
			if (mMessage.getType(shouldLog).compareTo("AddTarget") == 0) {
				jsonPackage = mMessage.toJson();
			}
		} catch (JSONException e) {
			jsonPackage = "";
			e.printStackTrace();
		}

        // These requests always go to the Ekstra host
        if (AppSettings.getEnableEkstraMode()) {
            String currentType = mMessage.getType(shouldLog);
            List<String> typesList = new ArrayList<>();
            typesList.add("Login");
            typesList.add("LogOff");
            typesList.add("Register");
            typesList.add("UpdateUserStatus");
            typesList.add("ResendValidation");
            typesList.add("ResetPassword");
            typesList.add("AddAnonymousAppUserLocallyForEkstra");

            // Matching is by exact type name.
            if (typesList.contains(currentType)) {
                serviceHostNetCabMsg = "https://" + AppSettings.getEkstraWsHost() + "/NetCabAppServer.asmx/";
            }
        }

        // A forced URL overrides both the location-based host and the Ekstra host.
        if (forcedServiceUrl != null) {
            serviceHostNetCabMsg = forcedServiceUrl;
            if (saveForcedUrl)
                currentConnection = forcedServiceUrl
                        .replace("https://", "")
                        .replace("/NetCabAppServer.asmx/", "");
        }

		Log.d(TAG, "message " + mMessage.getType(shouldLog) + " " + jsonPackage );

		// Placeholder result, so the error paths have an object to set a response code on when it
		// is not null.
		TaxiMessageResponse result = mMessage.parseResponseFromJson(null);

		try {

			publishProgress(OnTaxiServiceProgressListener.SERVICE_CONNECTED);

			StringBuilder responseJSON = new StringBuilder();

			HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
			logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

			OkHttpClient client = new OkHttpClient.Builder()
					.addInterceptor(logging)
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(30, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS)
					.proxy(Proxy.NO_PROXY)
					.build();

			MediaType JSON = MediaType.parse("application/json; charset=utf-8");
			RequestBody body = RequestBody.create(JSON, mMessage.toJson());
			Request request = new Request.Builder()
					.url(serviceHostNetCabMsg + mMessage.getType(shouldLog))
					.post(body)
					.build();

			Response response = client.newCall(request).execute();

			// On any other status the buffer stays empty, and new JSONObject("") then throws
			// JSONException, which ends in the generic catch with code 3.
			if (response.code() == 200) {
				if (response.body() != null)
					responseJSON.append(response.body().string());
			}

			Log.d(TAG, "Request executed! Response: "+ response.code());
			Log.d(TAG, "Response body: " + responseJSON.toString());
			Log.d(TAG, "mMessage.getType() " + mMessage.getType(shouldLog));

			JSONObject json = new JSONObject(responseJSON.toString());
			// These message types expect "d" to be a JSON array.
			if (mMessage instanceof GetData ||
                    mMessage instanceof GetRouteBetweenPoints ||
                    mMessage instanceof GetNearestAddressByName ||
                    mMessage instanceof GetNearestAddress ||
                    mMessage instanceof GetOrderHistory ||
                    mMessage instanceof GetActiveVehiclesRequest ||
                    mMessage instanceof GetActiveTargetsByVehicleRequest ||
                    mMessage instanceof GetActiveTargetsByDriverRequest) {
                JSONArray jArray = json.getJSONArray("d");
                result = mMessage.parseResponseFromJsonArray(jArray);

            } else {
				// These types receive the whole response object with its "d" wrapper still in
				// place, while all other types get the unwrapped "d" object.
				if (mMessage instanceof GetDefaultTariff ||
						mMessage instanceof UserHasCompanyOrders ||
						mMessage instanceof MobileAppTargetHasNoTaxi ||
						mMessage instanceof GetDriverImage ||
                        mMessage instanceof UpdateFirebaseInstanceId ||
                        mMessage instanceof GetCanceledTargetStatus){
					result = mMessage.parseResponseFromJson(json);
				} else {
					result = mMessage.parseResponseFromJson(json.getJSONObject("d"));
				}
            }

			publishProgress(OnTaxiServiceProgressListener.SERVICE_RESPONSE_RECIEVED);

			Mint.transactionStop(transactionId);

		} catch (ConnectException e) {
			Log.d(TAG, "RESPONSE_ERROR_NO_CONNECTIVITY");
			result.setResponse(1);
			publishProgress(OnTaxiServiceProgressListener.SERVICE_ERROR);
			e.printStackTrace();
			Map<String, Object> transactionData = new HashMap<String, Object>();
			transactionData.put("Exception Message", e.getMessage());
			transactionData.put("Exception Stack trace", e.getStackTrace());
			Mint.transactionCancel(transactionId, "RESPONSE_ERROR_NO_CONNECTIVITY", transactionData);

		} catch (Exception e) {
            // Any other failure, including an unresolved host or bad JSON, gives code 3. An
            // unresolved host also marks the task for a retry.
            if (e instanceof UnknownHostException)
                executionFailedDueToUnresolvedHost = true;
            Log.d(TAG, "SERVICE_ERROR");
			e.printStackTrace();
            if (result!= null)
                result.setResponse(3);
			publishProgress(OnTaxiServiceProgressListener.SERVICE_ERROR);
			Map<String, Object> transactionData = new HashMap<String, Object>();
			transactionData.put("Exception Message", e.getMessage());
			transactionData.put("Exception Stack trace", e.getStackTrace());
			Mint.transactionCancel(transactionId, "SERVICE_ERROR", transactionData);
		}

        // These two message types report 0 whatever happened above.
        if (mMessage instanceof AddAppUserLocallyForEkstra && result != null)
            result.setResponse(0);

        if (mMessage instanceof AddAnonymousAppUserLocallyForEkstra && result != null)
            result.setResponse(0);

		return result;
	}

	@Override
	protected void onPostExecute(TaxiMessageResponse response) {
		super.onPostExecute(response);
        // Retry up to three times when the host could not be resolved
        if (executionFailedDueToUnresolvedHost && reRunTaskCount < 3) {
            reRunTaskCount = reRunTaskCount + 1;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // For the first retry reRunTaskCount is 1, so this logs "for the 2. time".
                    Log.d(TAG, "executing " + mMessage.getType(true) + " for the " + (reRunTaskCount + 1) + ". time");

                    // Runs on the thread pool rather than AsyncTask's default serial executor.
                    new SendMessageTask(mResponseListener, mContext, reRunTaskCount).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMessage);
                }
            }, 500);
            return;
        }
        try {
            // Exceptions thrown by the listener are caught so they do not propagate out of
            // onPostExecute.
            if (mResponseListener != null)
				mResponseListener.onResponse(mMessage, response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		try {
			// progress[0] is one of the OnTaxiServiceProgressListener constants passed to
			// publishProgress.
			if (mProgressListener!=null)
				mProgressListener.onProgressChanged(progress[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onProgressUpdate(progress);
	}

	/**
	 * Must be set before execute to receive SERVICE_CONNECTED.
	 */
	void setProgressListener(OnTaxiServiceProgressListener listener) {
		mProgressListener = listener;
	}

	/**
	 * Called once per task chain with the original message and either the parsed result or the
	 * placeholder carrying an error code.
	 */
	public interface OnTaxiServiceResponseListener {
		public void onResponse(TaxiMessage msg, TaxiMessageResponse response);
	}

	interface OnTaxiServiceEkstraListener  {
		public void onAlternateHostsFilled(ArrayList<AlternateHost> hosts);
		public void onPriceListUpdated(CompanyTariff tariff);
		public void onAlternateHostChanged();
	}

	/**
	 * Interface fields are implicitly static, so the codes are read through the interface name.
	 */
	interface OnTaxiServiceProgressListener {
		public final int SERVICE_CONNECTED = 0;
		public final int SERVICE_MSG_SENT = 1;
		public final int SERVICE_RESPONSE_RECIEVED = 2;
		public final int SERVICE_ERROR = 3;

		public void onProgressChanged(int progress);
	}
}
