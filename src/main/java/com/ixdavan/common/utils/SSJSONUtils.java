/*
 * Wraps org.json reads and writes so that a null container, a missing key, a bad index or a type
 * mismatch never throws. Every getter catches the exception and returns a fixed fallback, and
 * every setter does nothing instead. Fallbacks are null for objects, arrays and the Nullable
 * variants, 0 for numbers, an empty string for strings, and a caller-chosen default for booleans.
 * Callers that must tell a missing value from a real zero or empty string use the Nullable
 * variants.
 */
package com.ixdavan.common.utils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSJSONUtils {

    public static JSONObject getJSONObject(JSONObject object, String name) {
        JSONObject res = null;
        if (object != null) {
            try {
                if (object.has(name)) {
                    res = object.getJSONObject(name);
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * The length check only rules out an empty array. An index that is negative or past the end,
     * or an element that is not an object, throws inside the try and yields null.
     */
    public static JSONObject getJSONObject(JSONArray array, int index) {
        JSONObject res = null;
        if (array != null) {
            try {
                if (array.length() > 0) {
                    res = array.getJSONObject(index);
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    public static JSONArray getJSONArray(JSONArray array, int index) {
        JSONArray res = null;
        if (array != null) {
            try {
                if (array.length() > 0) {
                    res = array.getJSONArray(index);
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Returns 0 for a missing, out-of-range or non-numeric element, so this result cannot be told
     * apart from a stored 0.
     */
    public static int getIntValue(JSONArray array, int index) {
        int ret = 0;
        if (array != null) {
            try {
                if (array.length() > 0) {
                    ret = array.getInt(index);
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    public static JSONArray getJSONArray(JSONObject object, String name) {
        JSONArray res = null;
        if (object != null) {
            try {
                if (object.has(name)) {
                    res = object.getJSONArray(name);
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Returns null when the key is absent or its text is exactly null, so a value stored as the
     * word null reads as missing. Any other string is returned as read.
     */
    public static String getNullableStringValue(JSONObject object, String name) {
        try {
            if (object != null && object.has(name)
                    && (!object.getString(name).equals("null"))) {
                return object.getString(name);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Unlike the array getters above, this one checks the index against the length. A negative
     * index still throws, is caught, and gives the empty string.
     */
    public static String getStringValue(JSONArray array, int index) {
        String res = "";
        if (array != null) {
            try {
                if (
                        (index < array.length())
                                && (!array.getString(index).equals("null"))) {
                    res = array.getString(index);
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * An empty string here stands for a missing key, the text null, or a read failure, so callers
     * cannot tell these from a stored empty string.
     */
    public static String getStringValue(JSONObject object, String name) {
        String res = "";
        if (object != null) {
            try {
                if (object.has(name)
                        && (!object.getString(name).equals("null"))) {
                    res = object.getString(name);
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Reads the value as text, trims it and lower-cases it, then matches 1, true or yes: " YES "
     * gives true, while "0" or "no" gives false. The default applies only when the object is null,
     * the key is absent, or reading throws.
     */
    public static boolean getBooleanValue(JSONObject object, String name, boolean defaultvalue) {
        boolean ret = defaultvalue;
        try {
            if (object != null && object.has(name)) {
                if (object.getString(name).trim().toLowerCase(Locale.FRANCE).contentEquals("1")
                        || object.getString(name).trim().toLowerCase(Locale.FRANCE).contentEquals("true")
                        || object.getString(name).trim().toLowerCase(Locale.FRANCE).contentEquals("yes")) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public static boolean getBooleanValue(JSONObject object, String name) {
        return getBooleanValue(object, name, false);
    }

    /**
     * A missing key or a non-integer value gives 0; use getNullableIntegerValue to tell absence
     * apart.
     */
    public static int getIntValue(JSONObject object, String name) {
        int res = 0;
        if (object != null) {
            try {
                if (object.has(name)) {
                    res = object.getInt(name);
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Keeps null for a missing or non-numeric value instead of 0.0.
     */
    public static Double getDoubleValueNullable(JSONObject object, String name) {
        Double res = null;
        if (object != null) {
            try {
                if (object.has(name)) {
                    res = object.getDouble(name);
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    public static double getDoubleValue(JSONObject object, String name) {
        double res = 0.0;
        if (object != null) {
            try {
                if (object.has(name)) {
                    res = object.getDouble(name);
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    public static long getLongValue(JSONObject object, String name) {
        long res = 0;
        if (object != null) {
            try {
                if (object.has(name)) {
                    res = object.getLong(name);
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    public static Integer getNullableIntegerValue(JSONObject object, String name) {
        try {
            if (object != null && object.has(name)) {
                return object.getInt(name);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static Double getNullableDoubleValue(JSONObject object, String name) {
        try {
            if (object != null && object.has(name)) {
                return object.getDouble(name);
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Uses getBoolean, so only a boolean or the text true or false is accepted. "1" and "yes",
     * which getBooleanValue treats as true, give null here.
     */
    public static Boolean getNullableBooleanValue(JSONObject object, String name) {
        try {
            if (object != null && object.has(name)) {
                return object.getBoolean(name);
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Every setValue overload ignores a null target and swallows put failures, so a write can be
     * dropped with no sign to the caller.
     */
    public static void setValue(JSONObject object, String name, JSONObject value) {
        if (object != null) {
            try {
                object.put(name, value);
            } catch (Exception e) {
            }
        }
    }

    public static void setValue(JSONObject object, String name, JSONArray value) {
        if (object != null) {
            try {
                object.put(name, value);
            } catch (Exception e) {
            }
        }
    }

    public static void setValue(JSONObject object, String name, String value) {
        if (object != null) {
            try {
                object.put(name, value);
            } catch (Exception e) {
            }
        }
    }

    public static void setValue(JSONObject object, String name, int value) {
        if (object != null) {
            try {
                object.put(name, value);
            } catch (Exception e) {
            }
        }
    }

    /**
     * org.json rejects NaN and infinite doubles in put; that rejection is swallowed here and the
     * key is left as it was.
     */
    public static void setValue(JSONObject object, String name, double value) {
        if (object != null) {
            try {
                object.put(name, value);
            } catch (Exception e) {
            }
        }
    }

    public static void setValue(JSONObject object, String name, boolean value) {
        if (object != null) {
            try {
                object.put(name, value);
            } catch (Exception e) {
            }
        }
    }
}
