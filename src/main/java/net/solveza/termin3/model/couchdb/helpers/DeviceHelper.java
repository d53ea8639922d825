/*
 * Keeps one database record describing this device for the current user, and keeps its id in
 * shared preferences under key_termin3_device_id. The update looks for an existing record by the
 * stored id, then by hardware serial. It starts a new record when none fits or the found one
 * carries another app version. It then fills in hardware, locale, time zone and app details, saves
 * when new or changed, and deletes other records with the same IMEI or serial. getDevice reads the
 * stored id and runs the update first when none is stored.
 */
package net.solveza.termin3.model.couchdb.helpers;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

import net.solveza.termin3.model.couchdb.CouchDbFacade;
import net.solveza.termin3.model.couchdb.entities.DeviceEntity;
import net.solveza.termin3.utils.PermissionsUtil;
import net.solveza.termin3.utils.SharedPrefsUtil;

public class DeviceHelper {

    public static void updateDeviceEntity(Context context) {
        // String literals are interned, so every call locks the same object and updates within the
        // process run one at a time.
        synchronized ("key_termin3_device_id") {
            boolean readPhoneStateAllowed = PermissionsUtil.canReadPhoneState(context);

            DeviceEntity device = null;
            boolean newDevice = false;
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            String currentSharedPrefsDeviceId = SharedPrefsUtil.getString(context, "key_termin3_device_id", null);
            if (currentSharedPrefsDeviceId != null) {
                device = CouchDbFacade.getInstance().getUserDeviceById(currentSharedPrefsDeviceId);
                // A record found by the stored id that has a delete time is ignored, as if no id
                // were stored.
                if (device != null && device.getTimeDelete() != null) {
                    device = null;
                }
            }
            // Falls back to the serial; the first match is kept and every further record with the
            // same serial is deleted.
            if (device == null && Build.SERIAL != null) {
                for (DeviceEntity dev : CouchDbFacade.getInstance().getUserDeviceBySerial(Build.SERIAL)) {
                    if (device == null) {
                        device = dev;
                    } else {
                        dev.delete();
                    }
                }
            }
            // a device recorded by another app version gets a new entity
            if (device != null && !"1.1.3".equals(device.getTermin3Version())) {
                device = null;
            }

            if (device == null) {
                newDevice = true;
                device = new DeviceEntity();
            }

            // The IMEI is set only with phone-state permission; without it, an existing record
            // keeps whatever IMEI it had.
            if (readPhoneStateAllowed) {
                TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                device.setIMEI(telephonyManager.getDeviceId());
            }

            device.setOSVersion(Build.VERSION.RELEASE);

            device.setBrand(Build.BRAND);
            device.setManufacturer(Build.MANUFACTURER);
            device.setModel(Build.MODEL);
            device.setSerial(Build.SERIAL);
            device.setAndroidId(androidId);

            device.setFeatureLocation(isFeatureAvailable(context, PackageManager.FEATURE_LOCATION));
            device.setFeatureTelephony(isFeatureAvailable(context, PackageManager.FEATURE_TELEPHONY));

            device.setLocaleLanguage(Locale.getDefault().getLanguage());
            device.setLocaleDisplayLanguage(Locale.getDefault().getDisplayLanguage());
            device.setLocaleCountry(Locale.getDefault().getCountry());
            device.setLocaleDisplayCountry(Locale.getDefault().getDisplayCountry());

            device.setTimezoneId(TimeZone.getDefault().getID());
            device.setTimezoneDisplayName(TimeZone.getDefault().getDisplayName());

            // Written after the version check above, so a record saved here passes that check on
            // the next run.
            device.setTermin3Version("1.1.3");
            device.setTermin3Code(153);
            device.setUserEntity(CouchDbFacade.getInstance().getUser());

            // An existing record is saved only when hasChanges reports a difference, so an
            // unchanged record is not rewritten.
            if (newDevice || device.hasChanges()) {
                device.save();
            }

            // The preference is rewritten when no id was stored or it points to another record,
            // e.g. after a new entity replaced a deleted or other-version one.
            if (currentSharedPrefsDeviceId == null || !currentSharedPrefsDeviceId.equals(device.getId())) {
                currentSharedPrefsDeviceId = device.getId();
                SharedPrefsUtil.putString(context, "key_termin3_device_id", currentSharedPrefsDeviceId);
            }

            // Deletes every other record with this IMEI, and below with this serial, keeping only
            // this record; DeviceEntity.equals decides which one is kept.
            if (device.getIMEI() != null) {
                for (DeviceEntity dev : CouchDbFacade.getInstance().getUserDeviceByImei(device.getIMEI())) {
                    if (!dev.equals(device)) {
                        dev.delete();
                    }
                }
            }
            if (Build.SERIAL != null) {
                for (DeviceEntity dev : CouchDbFacade.getInstance().getUserDeviceBySerial(Build.SERIAL)) {
                    if (!dev.equals(device)) {
                        dev.delete();
                    }
                }
            }
        }
    }

    public static DeviceEntity getDevice(Context context) {
        DeviceEntity device = null;
        String deviceId = SharedPrefsUtil.getString(context, "key_termin3_device_id", null);
        // Without a stored id the update runs first; the result is null when no id is stored even
        // then, or when the id has no record.
        if (deviceId == null) {
            updateDeviceEntity(context);
            deviceId = SharedPrefsUtil.getString(context, "key_termin3_device_id", null);
        }
        if (deviceId != null) {
            device = CouchDbFacade.getInstance().getUserDeviceById(deviceId);
        }
        return device;
    }

    private static boolean isFeatureAvailable(Context context, String featureString) {
        boolean result = false;
        final PackageManager packageManager = context.getPackageManager();
        final FeatureInfo[] featuresList = packageManager.getSystemAvailableFeatures();
        // Linear scan of the system features; entries with a null name, which the platform uses
        // for the OpenGL ES version entry, are skipped.
        for (FeatureInfo f : featuresList) {
            if (f.name != null) {
                if (f.name.equals(featureString)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}
