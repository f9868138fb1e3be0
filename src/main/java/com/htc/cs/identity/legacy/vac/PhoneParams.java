/*
 * Collects device identifiers and the Wi-Fi MAC address into static fields through a vendor
 * telephony class found by reflection. It reads phone-type constants, gets the manager instance,
 * and picks a CDMA plus GSM pairing or a GSM plus sub-GSM pairing by the dualPhoneEnable and
 * dualGSMPhoneEnable flags. When neither flag is set it uses the platform TelephonyManager. An
 * exception in the main block is printed and ends the lookup, leaving the remaining fields,
 * including macAddr, unset. The three helpers resolve classes, fields and methods by name.
 */
package com.htc.cs.identity.legacy.vac;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PhoneParams {

    /**
     * Primary pair; LocalStore keys its decryption on imei, so it reads null here until a lookup
     * has set it.
     */
    public static String imei = null;
    public static String imsi = null;

    /**
     * Secondary pair, filled only on the two dual-phone paths.
     */
    public static String imei2 = null;
    public static String imsi2 = null;

    public static String imei_cdma = null;
    public static String imsi_cdma = null;

    public static String imei_gsm = null;
    public static String imsi_gsm = null;

    public static String imei_sub_gsm = null;
    public static String imsi_sub_gsm = null;

    public static String macAddr = null;

    /**
     * Type codes read from the vendor class and passed as the slot argument to getDeviceIdExt and
     * getSubscriberIdExt.
     */
    public static int phone_type_cdma;
    public static int phone_type_gsm;
    public static int phone_type_sub_gsm;

    public static void get(Context context) {
        // The guard skips work once imei is set; a run that left imei null, by exception or a null
        // identifier, is repeated on the next call.
        if (imei == null) {
            String managerClass = "com.htc.telephony.HtcTelephonyManager";
            String methodName = "getDefault";
            try {
                // Probes the first class name; if the constant can't be read there, the catch
                // switches to the alternative name, which the second block then uses for every
                // lookup.
                phone_type_cdma = (Integer) getStaticProperty(managerClass,
                        "PHONE_TYPE_CDMA");
            } catch (Exception e) {
                e.printStackTrace();
                managerClass = "com.htc.service.HtcTelephonyManager";
            }
            try {
                phone_type_cdma = (Integer) getStaticProperty(managerClass,
                        "PHONE_TYPE_CDMA");
                phone_type_gsm = (Integer) getStaticProperty(managerClass,
                        "PHONE_TYPE_GSM");
                phone_type_sub_gsm = (Integer) getStaticProperty(managerClass,
                        "PHONE_TYPE_SUB_GSM");
                Object mTelephonyManager = invokeStaticMethod(managerClass,
                        methodName, new Object[]{});
                // CDMA plus GSM phones: the CDMA slot becomes the primary pair and the GSM slot
                // the secondary one, each also kept in its type-specific field.
                if (((Boolean) invokeStaticMethod(managerClass,
                        "dualPhoneEnable",
                        new Object[]{})).booleanValue()) {
                    PhoneParams.imei = imei_cdma = (String) invokeMethod(
                            mTelephonyManager, "getDeviceIdExt",
                            new Object[]{phone_type_cdma});
                    PhoneParams.imei2 = imei_gsm = (String) invokeMethod(
                            mTelephonyManager, "getDeviceIdExt",
                            new Object[]{phone_type_gsm});
                    PhoneParams.imsi = imsi_cdma = (String) invokeMethod(
                            mTelephonyManager, "getSubscriberIdExt",
                            new Object[]{phone_type_cdma});
                    PhoneParams.imsi2 = imsi_gsm = (String) invokeMethod(
                            mTelephonyManager, "getSubscriberIdExt",
                            new Object[]{phone_type_gsm});
                } else if (((Boolean) invokeStaticMethod(managerClass,
                        "dualGSMPhoneEnable", new Object[]{})).booleanValue()) {
                    // Dual GSM phones: the main GSM slot is primary and the sub-GSM slot
                    // secondary.
                    PhoneParams.imei = imei_gsm = (String) invokeMethod(
                            mTelephonyManager, "getDeviceIdExt",
                            new Object[]{phone_type_gsm});
                    PhoneParams.imei2 = imei_sub_gsm = (String) invokeMethod(
                            mTelephonyManager, "getDeviceIdExt",
                            new Object[]{phone_type_sub_gsm});
                    PhoneParams.imsi = imsi_gsm = (String) invokeMethod(
                            mTelephonyManager, "getSubscriberIdExt",
                            new Object[]{phone_type_gsm});
                    PhoneParams.imsi2 = imsi_sub_gsm = (String) invokeMethod(
                            mTelephonyManager, "getSubscriberIdExt",
                            new Object[]{phone_type_sub_gsm});
                } else {
                    // Single-phone path, so imei2 and imsi2 stay null.
                    TelephonyManager tm = ((TelephonyManager) context.getSystemService("phone"));
                    PhoneParams.imei = tm.getDeviceId();
                    PhoneParams.imsi = tm.getSubscriberId();
                }
                // Sits in the same try, so it is skipped whenever an identifier lookup throws.
                WifiInfo wifiInfo = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo();
                macAddr = wifiInfo.getMacAddress();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    public static Object getStaticProperty(String className,
            String fieldName) throws Exception {
        Class<?> ownerClass = Class.forName(className);
        Field field = ownerClass.getField(fieldName);
        // Reads a public field; for a static field the object argument is ignored.
        return field.get(ownerClass);
    }

    @SuppressWarnings({"unused", "unchecked", "rawtypes"})
    public static Object invokeMethod(Object object, String methodName,
            Object[] args) throws Exception {
        Class ownerClass = object.getClass();
        // Looks up a method declared on the object's own runtime class taking exactly one int,
        // whatever args holds; getDeclaredMethod doesn't search superclasses.
        Method method = ownerClass.getDeclaredMethod(methodName, int.class);
        return method.invoke(object, args);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object invokeStaticMethod(String className,
            String methodName, Object[] args) throws Exception {
        Class ownerClass = Class.forName(className);
        // Parameter types come from the arguments' runtime classes; every call in this file passes
        // an empty array, which selects a no-argument method.
        Class[] argsClass = new Class[args.length];
        int length = args.length;
        for (int i = 0; i < length; ) {
            argsClass[i] = args[i].getClass();
            i++;
        }
        return ownerClass.getMethod(methodName, argsClass).invoke(null, args);
    }
}
