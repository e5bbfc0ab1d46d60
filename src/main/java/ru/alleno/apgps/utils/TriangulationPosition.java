/*
 * Estimates the device position by collecting cell identities and a few seconds of Wi-Fi scan
 * results, packing them into a JSON request and posting it through a Retrofit client to a location
 * service. get() drives the whole path: getNetworkData and getWiFiData fill the inner holder
 * classes, createAPIRequest turns them into JSON within fixed count limits, the call runs
 * synchronously, and pareseAPIResponse turns the reply into a Location. The Wi-Fi step blocks the
 * calling thread for about five seconds and may switch Wi-Fi on and back off.
 */
package ru.alleno.apgps.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.InputMismatchException;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.alleno.apgps.networking.IGPSNetworking;
import ru.alleno.apnetworking.NetworkHTTPClient;
import ru.alleno.apnetworking.utils.Signer;
import ru.alleno.apnetworking.utils.Url;

/**
 * Calculates location using network/Wi-Fi data
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class TriangulationPosition {
    /**
     * Class describing cell fields
     */
    private class NetworkCell {
        private int _lac;
        private int _cellid;

        /**
         * Only GSM (CID/LAC) and LTE (CI/TAC) cells are read; for any other CellInfo subclass both
         * fields keep their default 0, and those zeros are still sent as lac and cid.
         */
        NetworkCell(CellInfo cInfo) {
            if (cInfo instanceof CellInfoGsm) {
                CellIdentityGsm cellInfo = ((CellInfoGsm)cInfo).getCellIdentity();

                // A null identity is marked with Integer.MAX_VALUE rather than skipped, so the
                // cell still counts toward the request's cell limits.
                if (cellInfo == null) {
                    _cellid = Integer.MAX_VALUE;
                    _lac = Integer.MAX_VALUE;
                } else {
                    _cellid = cellInfo.getCid();
                    _lac = cellInfo.getLac();
                }
            } else if (cInfo instanceof CellInfoLte) {
                CellIdentityLte cellInfo = ((CellInfoLte)cInfo).getCellIdentity();

                if (cellInfo == null) {
                    _cellid = Integer.MAX_VALUE;
                    _lac = Integer.MAX_VALUE;
                } else {
                    _cellid = cellInfo.getCi();
                    _lac = cellInfo.getTac();
                }
            }
        }

        int getCellID() {
            return _cellid;
        }

        int getLAC() {
            return _lac;
        }
    }

    /**
     * Describing main network fields
     */
    private class NetworkData {
        private int _mcc;
        private int _mnc;
        private String _radio;
        private NetworkCell[] _cells;

        /**
         * cells may be null, in which case _cells stays null and createAPIRequest leaves the cell
         * section out.
         */
        NetworkData(int mcc, int mnc, int radioType, List<CellInfo> cells) {
            _mcc = mcc;
            _mnc = mnc;
            _radio = getRadioName(radioType);

            if (cells != null) {
                List<NetworkCell> nCells = new ArrayList<>();

                for (CellInfo cell : cells) {
                    nCells.add(new NetworkCell(cell));
                }

                _cells = nCells.toArray(new NetworkCell[0]);
            }
        }

        /**
         * Only UMTS, CDMA and LTE get a name; any other network type yields null, and the radio
         * property is then omitted.
         */
        private String getRadioName(int radioType) {
            String returnString = null;

            switch (radioType) {
                case TelephonyManager.NETWORK_TYPE_UMTS: {
                    returnString = "umts";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_CDMA: {
                    returnString = "cdma";
                    break;
                }
                case TelephonyManager.NETWORK_TYPE_LTE: {
                    returnString = "lte";
                }
            }

            return returnString;
        }

        String getRadio() {
            return _radio;
        }

        int getMCC() {
            return _mcc;
        }

        int getMNC() {
            return _mnc;
        }

        NetworkCell[] getCells() {
            return _cells;
        }
    }

    /**
     * Describing WiFi fields
     */
    private class WiFiData {
        private String _bssid;
        private int _frequency;
        private int _signal;

        WiFiData(ScanResult sResult) {
            _bssid = sResult.BSSID;
            _frequency = sResult.frequency;
            _signal = sResult.level;
        }

        String getBSSID() {
            return _bssid;
        }

        int getFrequency() {
            return _frequency;
        }

        int getSignal() {
            return _signal;
        }

        // Access points are the same if their BSSIDs match
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof WiFiData)) {
                return false;
            }
            String otherBssid = ((WiFiData) obj)._bssid;
            return _bssid == null ? otherBssid == null : _bssid.equals(otherBssid);
        }

        @Override
        public int hashCode() {
            return _bssid == null ? 0 : _bssid.hashCode();
        }
    }

    private final Context _context;

    private final IGPSNetworking _client;

    private final String API_TOKEN = Url.MOCK_LOCATION_TOKEN;

    /**
     * Authentication is off for this client, so its interceptor adds no Authorization header; the
     * Gson converter lets getPosition send and receive JsonObject bodies.
     */
    public TriangulationPosition(Context c) {
        _context = c;

        _client = new Retrofit.Builder()
                .client(new NetworkHTTPClient(false).get(c))
                .baseUrl(Url.MOCK_LOCATION_API_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IGPSNetworking.class);
    }

    /**
     * Returns Context
     * @return Context
     */
    private Context getContext() {
        return _context;
    }

    /**
     * Returns current image of cellular network located in nearby area
     * @return NetworkData
     */
    private NetworkData getNetworkData() {
        // The operator string holds the MCC in its first three digits and the MNC in the rest, so
        // "12345" gives MCC 123 and MNC 45. A shorter or non-numeric string makes substring or
        // parseInt throw, and get() calls this before its try block.
        TelephonyManager tManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        NetworkData nData = null;

        if (tManager != null && tManager.getNetworkOperator() != null && !tManager.getNetworkOperator().equalsIgnoreCase("")) {
            String networkOperator = tManager.getNetworkOperator();

            nData = new NetworkData(
                    Integer.parseInt(networkOperator.substring(0, 3)),
                    Integer.parseInt(networkOperator.substring(3)),
                    tManager.getNetworkType(),
                    tManager.getAllCellInfo()
            );
        }

        return nData;
    }

    /**
     * Returns current image of WiFi network located in nearby area
     * @return WiFiData
     */
    private WiFiData[] getWiFiData() {
        WifiManager wManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WiFiData[] wData = null;

        // Returns null only when no WifiManager is available; otherwise an array, possibly empty,
        // of distinct access points.
        if (wManager != null) {
            final WifiManager wifiManager = wManager;
            // Filled by the scanning thread while this one copies it after the window.
            final List<WiFiData> wifiCells = Collections.synchronizedList(new ArrayList<WiFiData>());

            // WiFi activation
            boolean isWiFiWasDisabled = false;
            // The flag records that Wi-Fi was off, so it is switched back off after the scan; a
            // radio that was already on is left on.
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                isWiFiWasDisabled = true;
            }

            final Thread cellSearchingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // One scan is requested, then the cached results are read repeatedly; with a
                    // 500 ms pause before each entry, about ten entries (5000 / 500) are visited
                    // in the window, and WiFiData.equals keeps one entry per BSSID.
                    wifiManager.startScan();

                    while (!Thread.currentThread().isInterrupted()) {
                        for (ScanResult sResult : wifiManager.getScanResults()) {
                            SystemClock.sleep(500);

                            WiFiData cellObject = new WiFiData(sResult);
                            if (!wifiCells.contains(cellObject)) {
                                wifiCells.add(cellObject);
                            }
                        }
                    }
                }
            });

            cellSearchingThread.start();
            // SystemClock.sleep defers interrupts, so the loop notices the stop request only after
            // finishing its current pass over the results.
            SystemClock.sleep(5000);
            cellSearchingThread.interrupt();

            if (isWiFiWasDisabled) {
                wifiManager.setWifiEnabled(false);
            }

            wData = wifiCells.toArray(new WiFiData[0]);
        }

        return wData;
    }

    /**
     * Creates JSON-object request for sending to API service
     * @param nData Data of cellular network
     * @param wDatas Data of WiFi network
     * @return JsonObject
     * @throws InputMismatchException Throws when all input data are null or insufficient
     */
    private JsonObject createAPIRequest(NetworkData nData, WiFiData[] wDatas) throws InputMismatchException {
        // Only both inputs being null is rejected here; empty or short inputs are caught by the
        // size check at the end.
        if (nData == null && wDatas == null) {
            throw new InputMismatchException("Input data are null");
        }

        JsonObject apiRequest = new JsonObject();
        JsonArray cell;

        // token and id are always present, which is why the final check treats two or fewer
        // properties as no location data.
        apiRequest.addProperty("token", API_TOKEN);
        apiRequest.addProperty("id", Signer.getDeviceID(_context));

        if (nData != null && nData.getCells() != null) {
            cell = new JsonArray();

            int i = 0;
            // The counter rises before the i > 6 test, so at most seven cells are sent. With 10
            // cells i ends at 7 and the first seven go out; with one cell i is 1 and the section
            // is dropped.
            for (final NetworkCell nDataCell : nData.getCells()) {
                JsonObject cellData = new JsonObject();
                cellData.addProperty("lac", nDataCell.getLAC());
                cellData.addProperty("cid", nDataCell.getCellID());
                cell.add(cellData);

                i++;

                if (i > 6) {
                    break;
                }
            }

            // Cell data need to be greater than 1 and less than or equal to 7
            if (i > 1 && i <= 7) {
                // mcc, mnc and cells are added together, so a cell list never goes out without its
                // operator codes; radio is added only when known.
                if (nData.getRadio() != null) {
                    apiRequest.addProperty("radio", nData.getRadio());
                }

                apiRequest.addProperty("mcc", nData.getMCC());
                apiRequest.addProperty("mnc", nData.getMNC());
                apiRequest.add("cells", cell);
            }
        }

        if (wDatas != null) {
            cell = new JsonArray();

            int i = 0;
            // Same pattern with a cap of 15; zero, one or two access points leave out the wifi
            // section.
            for (final WiFiData wData : wDatas) {
                JsonObject wiFiData = new JsonObject();
                wiFiData.addProperty("bssid", wData.getBSSID());
                wiFiData.addProperty("frequency", wData.getFrequency());
                wiFiData.addProperty("signal", wData.getSignal());
                cell.add(wiFiData);

                i++;

                if (i > 14) {
                    break;
                }
            }

            // WiFi data need to be greater than 2 and less than or equal to 15
            if (i > 2 && i <= 15) {
                apiRequest.add("wifi", cell);
            }
        }

        // One cell and two access points, for example, qualify for neither section, leaving only
        // token and id, and the request is refused.
        if (apiRequest.entrySet().size() <= 2) {
            throw new InputMismatchException("Insufficient input data");
        }

        return apiRequest;
    }

    /**
     * Parses JSON-object received from API service
     * @param result JsonObject
     * @return Location
     */
    private Location pareseAPIResponse(JsonObject result) {
        // Needs "status" equal to "ok" in any letter case. A missing key throws, and get() turns
        // that into null. The fix time is the wall clock, in milliseconds since the epoch.
        Location gpsLocation = null;

        if (result.get("status").getAsString().equalsIgnoreCase("ok")) {
            // Only lat, lon and accuracy are read from the reply, so speed is set to 0 explicitly.
            gpsLocation = new Location("network");
            gpsLocation.setLatitude(result.get("lat").getAsDouble());
            gpsLocation.setLongitude(result.get("lon").getAsDouble());
            gpsLocation.setAccuracy(result.get("accuracy").getAsFloat());
            gpsLocation.setTime(System.currentTimeMillis());
            gpsLocation.setSpeed(0);
        }

        return gpsLocation;
    }

    /**
     * Returns Location, which was generated with API service
     * @return Location
     */
    @Nullable
    public Location get() {
        // Everything runs on the calling thread, including the blocking execute(). The result is
        // null when the request cannot be built, the call throws, the body is null (as Retrofit
        // gives for non-2xx replies) or the status is not ok.
        Location gpsLocation = null;
        NetworkData nData = getNetworkData();
        WiFiData[] wData = getWiFiData();

        try {
            JsonObject response;
            JsonObject request = createAPIRequest(nData, wData);
            Call<JsonObject> task = _client.getPosition(Url.MOCK_LOCATION_API_CHECK, request);

            response = task.execute().body();

            if (response != null) {
                gpsLocation = pareseAPIResponse(response);
            }
        } catch (Exception ignored) {
        }

        return gpsLocation;
    }
}
