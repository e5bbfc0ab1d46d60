/*
 * Collects device identity, hardware, network and storage details from the Android platform and
 * returns them as strings or byte counts. Every method is static and there are no fields, so each
 * call queries the platform afresh. Telephony reads happen only below API level Q and only with
 * READ_PHONE_STATE granted; otherwise ANDROID_ID or an empty value is used. GetIMEI keeps a value
 * only if it is all digits and passes checkIMEI. deviceToArray and getInfoForMetrics work as a
 * pair: the first packs a Device into a fixed four-slot array, the second reads that layout back
 * into JSON event properties.
 */
package ru.alleno.mdm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.alleno.mdm.model.Device;

public class DeviceHelper {
	//Получить модель устройства
	public static String GetModel()
	{
		return Build.MODEL;
	}

	/**
	 * Maps null to an empty string so the telephony getters below never return null.
	 */
	private static String getString(String val) {
		if (val == null)
			return "";
		else
			return val;
	}

	//Получить айди устройства (IMEI или ANDROID_ID)
	public static String GetDeviceID(Context context){
		String DevID = null;
		// These models take ANDROID_ID whatever the API level, skipping the telephony path
		// entirely.
		if (Build.MODEL.equalsIgnoreCase("HTC Flyer P510e") ||
				Build.MODEL.equalsIgnoreCase("HTC Flyer") ||
				Build.MODEL.equalsIgnoreCase("TM-9738W") ||
				Build.MODEL.equalsIgnoreCase("TM-7038W") ||
				Build.MODEL.equalsIgnoreCase("TM-7037W")) {
			DevID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} else {
			TelephonyManager tManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			// From Q on, ANDROID_ID is used instead of the telephony id, so the TelephonyManager
			// obtained above is used only on older releases.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				DevID =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				Log.e("agentp2 IMEI", DevID);
			} else {
				// Without the permission DevID stays null and falls through to the fixed fallback
				// below.
				if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
					DevID = tManager.getDeviceId();
				}
			}
		}
		// Guarantees a non-null result, so callers get a fixed string of zeros rather than null
		// when no id could be read.
		if(DevID==null)
			DevID="000000000000000";
		return DevID;
	}

	//Получить информацию об устройстве
	public static String GetDeviceInfo(Context context){
		// Builds one "KEY:value" line per item, each ended by CRLF; a null value becomes empty so
		// every key line is always present.
		StringBuilder builder = new StringBuilder("");
		String sVal = "";
		String sSN;
		Class<?> c;
		Method get;
		sVal = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (sVal==null) sVal="";
		builder.append("ANDROID_ID:" + sVal + "\r\n");
		sVal = Build.BOARD;
		if (sVal==null) sVal="";
		builder.append("BOARD:" + sVal + "\r\n");
		sVal = Build.BOOTLOADER;
		if (sVal==null) sVal="";
		builder.append("BOOTLOADER:" + sVal + "\r\n");
		sVal = Build.BRAND;
		if (sVal==null) sVal="";
		builder.append("BRAND:" + sVal + "\r\n");
		sVal = Build.CPU_ABI;
		if (sVal==null) sVal="";
		builder.append("CPU_ABI:" + sVal + "\r\n");
		sVal = Build.CPU_ABI2;
		if (sVal==null) sVal="";
		builder.append("CPU_ABI2:" + sVal + "\r\n");
		sVal = Build.DEVICE;
		if (sVal==null) sVal="";
		builder.append("DEVICE:" + sVal + "\r\n");
		sVal = Build.DISPLAY;
		if (sVal==null) sVal="";
		builder.append("DISPLAY:" + sVal + "\r\n");
		sVal = Build.FINGERPRINT;
		if (sVal==null) sVal="";
		builder.append("FINGERPRINT:" + sVal + "\r\n");
		sVal = Build.HARDWARE;
		if (sVal==null) sVal="";
		builder.append("HARDWARE:" + sVal + "\r\n");
		sVal = Build.ID;
		if (sVal==null) sVal="";
		builder.append("ID:" + sVal + "\r\n");
		sVal = Build.MANUFACTURER;
		if (sVal==null) sVal="";
		builder.append("MANUFACTURER:" + sVal + "\r\n");
		sVal = Build.MODEL;
		if (sVal==null) sVal="";
		builder.append("MODEL:" + sVal + "\r\n");
		sVal = Build.PRODUCT;
		if (sVal==null) sVal="";
		builder.append("PRODUCT:" + sVal + "\r\n");
		sVal = Build.TAGS;
		if (sVal==null) sVal="";
		builder.append("TAGS:" + sVal + "\r\n");
		sVal = Build.TYPE;
		if (sVal==null) sVal="";
		builder.append("TYPE:" + sVal + "\r\n");
		sVal = Build.VERSION.RELEASE;
		if (sVal==null) sVal="";
		builder.append("VERSION.RELEASE:" + sVal + "\r\n");
		sVal = Build.VERSION.CODENAME;
		if (sVal==null) sVal="";
		builder.append("VERSION.CODENAME:" + sVal + "\r\n");
		sVal = Build.VERSION.INCREMENTAL;
		if (sVal==null) sVal="";
		builder.append("VERSION.INCREMENTAL:" + sVal + "\r\n");
		sVal = Build.VERSION.SDK;
		if (sVal==null) sVal="";
		builder.append("VERSION.SDK:" + sVal + "\r\n");
		sSN = null;
		try {
			// SystemProperties is reached by reflection; any failure is swallowed, leaving sSN
			// null, which becomes an empty SN line.
			c = Class.forName("android.os.SystemProperties");
			get = c.getMethod("get", String.class);
			sSN = (String) get.invoke(c, "ro.serialno");
		} catch (Exception e) {

		}
		if (sSN==null) sSN="";
		builder.append("SN:" + sSN + "\r\n");

		//Версия модема
		String sRadio = null;
		try {
			c = Class.forName("android.os.SystemProperties");
			get = c.getMethod("get", String.class);
			sRadio = (String) get.invoke(c, "gsm.version.baseband");
		} catch (Exception e) {

		}
		if (sRadio==null) sRadio="";
		builder.append("RADIO:" + sRadio + "\r\n");

		//Мак блютуз адаптера
		sVal = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
		if (sVal==null) sVal="";
		builder.append("BTMAC:" + sVal + "\r\n");

		//мак вайфай интерфейса
		sVal = null;
		try {
			// Any exception while enumerating interfaces is caught below, leaving sVal null so the
			// default address is used.
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				// Only the interface named wlan0 is read; every other interface is skipped.
				if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

				byte[] macBytes = nif.getHardwareAddress();
				// A wlan0 without a hardware address stops the search, leaving sVal null.
				if (macBytes == null) {
					break;
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					// Each byte becomes two uppercase hex digits plus a colon; the %X conversion
					// treats a byte as unsigned, so 0xAB gives "AB:" rather than a negative value.
					res1.append(String.format("%02X:",b));
				}

				// Drops the trailing colon, so bytes 1A 2B become "1A:2B".
				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				sVal = res1.toString();
			}
		} catch (Exception ex) {
		}
		// Used when no wlan0 address was found, so the WIFIMAC line always has a value.
		if (sVal==null) sVal="02:00:00:00:00:00";
		builder.append("WIFIMAC:" + sVal + "\r\n");

		//версия ядра
		sVal = System.getProperty("os.version");
		if (sVal==null) sVal="";
		builder.append("KERNEL:" + sVal + "\r\n");

		return builder.toString();
	}

	//Получить размер sd карты
	public static long getSDCapacity() {
		long val = 0;
		try {
			// From Gingerbread on, File.getTotalSpace gives the volume size in bytes directly;
			// older releases compute it from StatFs blocks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				File pkFile = new File(Environment
						.getExternalStorageDirectory().getPath());
				val = pkFile.getTotalSpace();
			} else {
				StatFs externalStat = new StatFs(Environment
						.getExternalStorageDirectory().getPath());
				if (externalStat.getBlockCount() > 0) {
					long blockSize = externalStat.getBlockSize();
					// The cast to long before multiplying avoids int overflow: 1,000,000 blocks of
					// 4096 bytes is 4,096,000,000, above the int maximum of 2,147,483,647.
					val = (long) externalStat.getBlockCount() * blockSize;
				}
			}
		} catch (Exception e) {
		}
		// Stays 0 when the block count is not positive or any exception was swallowed.
		return val;
	}

	// Получить размер хранилища, на котором лежат данные приложения
	public static long getCarrierCapacity(Context context) {
		long val = 0;
		try {
			PackageManager packageManager = context.getPackageManager();
			// Measures the volume holding this app's data directory, found through its own
			// PackageInfo.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				File pkFile = new File(packageManager.getPackageInfo(
						context.getPackageName(), 0).applicationInfo.dataDir);
				val = pkFile.getTotalSpace();
			} else {
				StatFs stat = new StatFs(packageManager.getPackageInfo(
						context.getPackageName(), 0).applicationInfo.dataDir);
				// Both operands are widened to long before multiplying, for the same overflow
				// reason as in getSDCapacity.
				val = (long) stat.getBlockSize() * (long) stat.getBlockCount();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns 0 on any failure, after printing the stack trace.
		return val;
	}

	//Получинить ИМЕЙ
	public static String GetIMEI(Context context) {
		String DevID = null;

		// Each entry needs both MODEL and MANUFACTURER to match, ignoring case.
		if ((Build.MODEL.equalsIgnoreCase("TEXET") &&
				Build.MANUFACTURER.equalsIgnoreCase("TEXET")) ||
				(Build.MODEL.equalsIgnoreCase("S4004M") &&
						Build.MANUFACTURER.equalsIgnoreCase("DNS")) ||
				(Build.MODEL.equalsIgnoreCase("Digma iDj7 3G") &&
						Build.MANUFACTURER.equalsIgnoreCase("unknown")) ||
				(Build.MODEL.equalsIgnoreCase("GOCLEVER TAB M723G") &&
						Build.MANUFACTURER.equalsIgnoreCase("HA9TSGOCLEVER3")) ||
				(Build.MODEL.equalsIgnoreCase("PMP7880D3G") &&
						Build.MANUFACTURER.equalsIgnoreCase("rockchip")) ||
				(Build.MODEL.equalsIgnoreCase("IdeaTab A3000-H") &&
						Build.MANUFACTURER.equalsIgnoreCase("LENOVO")) ||
				(Build.MODEL.equalsIgnoreCase("M93") &&
						Build.MANUFACTURER.equalsIgnoreCase("DNS")) ||
				(Build.MODEL.equalsIgnoreCase("Lenovo A830") &&
						Build.MANUFACTURER.equalsIgnoreCase("LENOVO")) ||
				(Build.MODEL.equalsIgnoreCase("RMP-520") &&
						Build.MANUFACTURER.equalsIgnoreCase("ALPS")) ||
				(Build.MODEL.equalsIgnoreCase("Yummy-Duo") &&
						Build.MANUFACTURER.equalsIgnoreCase("Highscreen")) ||
				(Build.MODEL.equalsIgnoreCase("R9020") &&
						Build.MANUFACTURER.equalsIgnoreCase("unknown")) ||
				(Build.MODEL.equalsIgnoreCase("MediaPad 10 FHD") &&
						Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) ||
				(Build.MODEL.equalsIgnoreCase("NT-3801P") &&
						Build.MANUFACTURER.equalsIgnoreCase("alps")) ||
				(Build.MODEL.equalsIgnoreCase("IQ442 Quad") &&
						Build.MANUFACTURER.equalsIgnoreCase("Fly")) ||
				(Build.MODEL.equalsIgnoreCase("IQ4410 Quad") &&
						Build.MANUFACTURER.equalsIgnoreCase("Fly")) ||
				(Build.MODEL.equalsIgnoreCase("iDnD7") &&
						Build.MANUFACTURER.equalsIgnoreCase("Digma")) ||
				(Build.MODEL.equalsIgnoreCase("S5301Q") &&
						Build.MANUFACTURER.equalsIgnoreCase("WST")) ||
				(Build.MODEL.equalsIgnoreCase("Philips W8510") &&
						Build.MANUFACTURER.equalsIgnoreCase("Philips")) ||
				(Build.MODEL.equalsIgnoreCase("LG-E455") &&
						Build.MANUFACTURER.equalsIgnoreCase("LGE")) ||
				(Build.MODEL.equalsIgnoreCase("K019") &&
						Build.MANUFACTURER.equalsIgnoreCase("asus")) ||
				(Build.MODEL.equalsIgnoreCase("Lenovo A316i") &&
						Build.MANUFACTURER.equalsIgnoreCase("LENOVO")) ||
				(Build.MODEL.equalsIgnoreCase("W732") &&
						Build.MANUFACTURER.equalsIgnoreCase("Philips"))) {
			// Null here is distinct from the empty string returned below: null means the model is
			// on the list, empty means no valid id was read.
			return null;
		} else {
			TelephonyManager tManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			DevID = "";
			// On Q and later this takes ANDROID_ID, a hex string, so it survives only if it
			// happens to be all digits with a valid check digit.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				 DevID =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} else {
				 if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				   DevID = tManager.getDeviceId();
				}
			}
			if (DevID != null) {
				// Digits-only is a precondition of checkIMEI, which turns each character into a
				// number by subtracting 48 ('0').
				if (!DevID.matches("^[0-9]+$")) {
					DevID = "";
				} else {
					if (!checkIMEI(DevID)) {
						DevID = "";
					}
				}
			} else {
				DevID = "";
			}
		}
		return DevID;
	}

	// Проверка контрольной цифры IMEI по алгоритму Луна
	private static boolean checkIMEI(String DevID) {
		boolean res = true;
		if (DevID != null) {
			// Splits the id into its last digit, the check digit, and the digits before it.
			int lastNum = DevID.charAt(DevID.length() - 1) - 48;
			int imei[] = new int[DevID.length() - 1];
			for (int i = 0; i < imei.length; i++) {
				imei[i] = DevID.charAt(i) - 48;
			}
			// Maps each digit d to the digit sum of 2d, e.g. 7 -> 14 -> 1+4 = 5, so doubled
			// positions can be summed directly.
			Map<Integer, Integer> replaceMap = new HashMap<Integer, Integer>();
			replaceMap.put(0, 0);
			replaceMap.put(1, 2);
			replaceMap.put(2, 4);
			replaceMap.put(3, 6);
			replaceMap.put(4, 8);
			replaceMap.put(5, 1);
			replaceMap.put(6, 3);
			replaceMap.put(7, 5);
			replaceMap.put(8, 7);
			replaceMap.put(9, 9);
			// Counting positions from 1, odd positions stay as they are and even ones are doubled;
			// for 14 digits that gives 7 and 7, for 10 digits 5 and 5.
			int odd[] = new int[imei.length - imei.length / 2];
			int even[] = new int[imei.length / 2];
			for (int i = 1; i <= imei.length; i++) {
				if (i % 2 == 0) {
					even[(i - 1) / 2] = replaceMap.get(imei[i - 1]);
				} else {
					odd[(i - 1) / 2] = imei[i - 1];
				}
			}
			int summ = 0;
			for (int i = 0; i < even.length; i++) {
				summ += even[i];
			}
			for (int i = 0; i < odd.length; i++) {
				summ += odd[i];
			}
			// A sum that is a multiple of 10 needs check digit 0; the formula below would give 10
			// here, so it is handled apart.
			if (summ % 10 == 0) {
				if (lastNum != 0) {
					res = false;
				}
			} else {
				// Rounds summ up to the next multiple of 10 and subtracts; for 79927398713 the odd
				// positions sum to 39 and the mapped even ones to 28, summ 67, and 60 + 10 - 67 =
				// 3 matches the last digit.
				int checkDigit = summ / 10 * 10 + 10 - summ;
				if (checkDigit != lastNum) {
					res = false;
				}
			}
		} else {
			res = false;
		}
		return res;
	}

	//получить серийный номер sim-карты
	public static String GetSimSerialNumber(Context context) {
		String ssn = null;
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only below Q with READ_PHONE_STATE; otherwise the result is an empty string.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				ssn = tManager.getSimSerialNumber();
			}
		}
		return getString(ssn);

	}

	//получить номер телефона
	public static String GetPhoneNumber(Context context){
		String ln = null;
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Same gate as GetSimSerialNumber; an unread number is returned as "".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				ln = tManager.getLine1Number();
			}
		}
		return getString(ln);
	}

	//Получить имя оператора
	public static String GetOperator(Context context) {
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returned as is, without the null-to-empty mapping the other getters use.
		String operatorName = telManager.getNetworkOperatorName();
		return operatorName;
	}

	public static String[] deviceToArray(Device connectedDevice) {
		// Slot order is name, registration date, worker, company; a null device yields four nulls.
		String[] res = new String[4];
		if (connectedDevice != null) {
			res[0] = connectedDevice.getName();
			res[1] = connectedDevice.getRegistrationDate();
			res[2] = connectedDevice.getWorker();
			res[3] = connectedDevice.getCompanyName();
		}
		return res;
	}

	public static JSONObject getInfoForMetrics(String[] deviceInfo) {
		JSONObject eventProperties = new JSONObject();
		// Any other array length or null input yields an empty object; slot 1, the registration
		// date, is not used.
		if (deviceInfo != null && deviceInfo.length == 4) {
			try {
				// org.json's put removes the key when the value is null, so a missing field leaves
				// that key out.
				eventProperties.put("Сотрудник", deviceInfo[2]);
				eventProperties.put("Компания", deviceInfo[3]);
				eventProperties.put("Модель", deviceInfo[0]);
			} catch (JSONException e) {
			}
		}
		return eventProperties;
	}
}
