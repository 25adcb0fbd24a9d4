/*
 * Holds three static lookup tables that pair GATT UUID strings, lockbox command codes and lockbox
 * result codes with readable names. The static initializer fills them once, when the class loads.
 * The two public methods search by name, not by key: each walks one map's entries, compares the
 * given name with every value and returns the key of the first match, or null when none matches.
 * HashMap iteration order is unspecified, so a name stored under several keys can come back as any
 * one of them.
 */
package app.bluetooth.scan;

import java.util.HashMap;
import java.util.Map;

/*
 * Name tables for GATT UUIDs, lockbox commands and lockbox result codes.
 */
public class GattNameTables {

    /**
     * GATT UUID strings mapped to readable names; findServiceUuid searches it.
     */
    private static HashMap<String, String> uuidNames = new HashMap<String, String>();
    /**
     * Command codes, written as strings of "0x" plus two hex digits, mapped to names with the LB_
     * prefix.
     */
    private static HashMap<String, String> lockboxCommandNames = new HashMap<String, String>();
    /**
     * Hex result-code strings mapped to code names; findResultCode searches it.
     */
    private static HashMap<String, String> resultCodeNames = new HashMap<String, String>();


    static {
        // The standard entries share the same trailing UUID groups and differ only in the first
        // group; all keys are lowercase.
        uuidNames.put("00001800-0000-1000-8000-00805f9b34fb","Generic Access");
        uuidNames.put("00001801-0000-1000-8000-00805f9b34fb","Generic Attribute");

        uuidNames.put("0000180a-0000-1000-8000-00805f9b34fb","Device Information Service");
        uuidNames.put("0000180f-0000-1000-8000-00805f9b34fb","Battery Service");
        uuidNames.put("00001804-0000-1000-8000-00805f9b34fb","Tx Power Service");

        uuidNames.put("00002a00-0000-1000-8000-00805f9b34fb","Device Name");
        // Five characteristic UUIDs share the name "Unknown", so findServiceUuid("Unknown")
        // returns whichever of them the map yields first, not a fixed one.
        uuidNames.put("00002a01-0000-1000-8000-00805f9b34fb","Unknown");
        uuidNames.put("00002a02-0000-1000-8000-00805f9b34fb","Unknown");
        uuidNames.put("00002a03-0000-1000-8000-00805f9b34fb","Unknown");
        uuidNames.put("00002a04-0000-1000-8000-00805f9b34fb","Unknown");
        uuidNames.put("00002a05-0000-1000-8000-00805f9b34fb","Unknown");

        uuidNames.put("00002a29-0000-1000-8000-00805f9b34fb","Manufacturer Name");
        uuidNames.put("00002a24-0000-1000-8000-00805f9b34fb","Model Number");
        uuidNames.put("00002a25-0000-1000-8000-00805f9b34fb","Serial Number");
        uuidNames.put("00002a27-0000-1000-8000-00805f9b34fb","Hardware Revision");
        uuidNames.put("00002a26-0000-1000-8000-00805f9b34fb","Firmware Version");

        uuidNames.put("00002a19-0000-1000-8000-00805f9b34fb","Battery Level");
        uuidNames.put("00002a07-0000-1000-8000-00805f9b34fb","Transmit Power in dBM");

        // Lockbox entries use a different trailing segment from the standard ones, and the plain
        // and Gen4 variants differ only in the first group (fafa versus fbfa).
        uuidNames.put("0000fafa-acdc-1248-6db6-00000000aa55","Lockbox Tunnel Service");
        uuidNames.put("0000fbfa-acdc-1248-6db6-00000000aa55","Lockbox Tunnel Service Gen4");

        uuidNames.put("0000fafd-acdc-1248-6db6-00000000aa55","BluCode Characteristic");
        uuidNames.put("0000fbfd-acdc-1248-6db6-00000000aa55","BluCodeGen4 Characteristic");
        uuidNames.put("0000fbff-acdc-1248-6db6-00000000aa55","Gen4 Notifications Characteristic");

        // Stored under the exact spelling "Gat Descriptor", which a caller of findServiceUuid must
        // pass unchanged to get this UUID back.
        uuidNames.put("00002902-0000-1000-8000-00805f9b34fb","Gat Descriptor");

        lockboxCommandNames.put("0x00","LB_BTTEST");
        lockboxCommandNames.put("0x05","LB_RTCTIME");
        lockboxCommandNames.put("0x06","LB_TRIMTIME");
        lockboxCommandNames.put("0x81","LB_SELFTEST");
        lockboxCommandNames.put("0x82","LB_LEDCONTROL");
        lockboxCommandNames.put("0x83","LB_PAIRTBOARD");
        lockboxCommandNames.put("0x84","LB_CALIBRATE");
        lockboxCommandNames.put("0x86","LB_POSITION");
        lockboxCommandNames.put("0x85","LB_LOADDEVICE");
        lockboxCommandNames.put("0x60","LB_OPENKEY");
        lockboxCommandNames.put("0x65","LB_RELSHACKLE");
        lockboxCommandNames.put("0x40","LB_MODE");
        lockboxCommandNames.put("0x25","LB_CREDENTIAL");


        // Result codes come in two widths: four hex digits here and six hex digits in the FLEXCODE
        // entries further down. Keys use uppercase letters, as in "0x01F0".
        resultCodeNames.put("0x0000","HDW_FAULT");
        resultCodeNames.put("0x0101","CALIBRATION_COMPLETE");
        resultCodeNames.put("0x0102","SHACKLE_RELEASED");
        resultCodeNames.put("0x0103","KEY_DOOR_RELEASED");
        resultCodeNames.put("0x0104","KEY_DOOR_OPENED");
        resultCodeNames.put("0x0105","KEY_DOOR_CLOSED");
        resultCodeNames.put("0x0106","SOFT_LOCK_POSITION");
        resultCodeNames.put("0x0107","HARD_LOCK_POSITION");
        resultCodeNames.put("0x0108","DATA_WRITTEN_TO_T_BOARD");
        resultCodeNames.put("0x01F0","T_BOARD_COMM_ERROR");
        resultCodeNames.put("0x01F1","MECH_STALL");
        resultCodeNames.put("0x01F2","BUSY");
        resultCodeNames.put("0x01FA","LOW_BATT");
        resultCodeNames.put("0x01FC","PAIRED");
        resultCodeNames.put("0x01FE","PING");
        resultCodeNames.put("0x0501","MAC_FAILED");
        resultCodeNames.put("0x0502","OUTSIDE_TIME_WINDOW");
        resultCodeNames.put("0x0503","BLU_CODE_NOT_VALID");
        resultCodeNames.put("0x0505","BLU_CODE_ACCEPTED");
        // "KEY_DOOR_RELEASED" is also stored under 0x0103, so findResultCode("KEY_DOOR_RELEASED")
        // can return either key, depending on iteration order.
        resultCodeNames.put("0x0506","KEY_DOOR_RELEASED");
        resultCodeNames.put("0x0507","KEY_DOOR_RELATCHABLE");
        resultCodeNames.put("0x010B01","FLEXCODE_RESULT_KEYDOOR");
        resultCodeNames.put("0x010B02","FLEXCODE_RESULT_SHACKLE");
        resultCodeNames.put("0x010B30","FLEXCODE_RESULT_CMD_CLEAR");
        resultCodeNames.put("0x010B31","FLEXCODE_RESULT_CMD_DISABLE");
        resultCodeNames.put("0x010B32","FLEXCODE_RESULT_CMD_ENABLE");
        resultCodeNames.put("0x010B33","FLEXCODE_RESULT_CMD_CLEAROTC");
        resultCodeNames.put("0x010B34","FLEXCODE_RESULT_CMD_FINDPOS");
        resultCodeNames.put("0x010B81","FLEXCODE_RESULT_INVALID");
        resultCodeNames.put("0x010B82","FLEXCODE_RESULT_DISABLED");
        resultCodeNames.put("0x010B83","FLEXCODE_RESULT_EXPIRED");
        resultCodeNames.put("0x010B84","FLEXCODE_INVALID_FIVEDIGIT");
        resultCodeNames.put("0x010B85","FLEXCODE_INVALID_INDDISABLED");
        resultCodeNames.put("0x010B86","FLEXCODE_INVALID_NOAUTH");
        resultCodeNames.put("0x010B87","FLEXCODE_INVALID_CMDBITS");
        resultCodeNames.put("0x010B88","FLEXCODE_INVALID_BADCMD");
        resultCodeNames.put("0x010B89","FLEXCODE_INVALID_DUPDISABLED");
        resultCodeNames.put("0x010B8A","FLEXCODE_RESULT_TOOEARLY");
        resultCodeNames.put("0x010B8B","FLEXCODE_INVALID_CMDEXPIRED");
    }


    /**
     * Reverse lookup from a result-code name to its hex key: for example, "MECH_STALL" returns
     * "0x01F1" and an unlisted name returns null. The scan is linear over all entries, and a null
     * name throws NullPointerException at key.equals.
     */
    public static String findResultCode(String key) {
        for (Map.Entry<String, String> entry : resultCodeNames.entrySet()) {
            if (key.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Same reverse scan over the UUID table: "Battery Service" returns
     * "0000180f-0000-1000-8000-00805f9b34fb", an unknown name returns null and a null name throws
     * NullPointerException.
     */
    public static String findServiceUuid(String key) {
        for (Map.Entry<String, String> entry : uuidNames.entrySet()) {
            if (key.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
