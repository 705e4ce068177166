package nl.brivotix.funeralproducts.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A service for handling preferences.
 *
 * @see ServiceBase
 *
 */
public class PreferenceService extends ServiceBase{

    public static final String LOGIN_TOKEN = "login_token";
    public static final String LOGIN_NAME = "login_name";
    public static final String LOGIN_COMPANY = "login_company";
    public static final String COMPANY_CODE = "company_code";
    public static final String COMPANY_FT = "company_ft";
    public static final String COMPANY_ID = "company_id";
    public static final String USER_ID = "user_id";
    public static final String USER_LOCATION_ID = "user_location_id";
    public static final String SCANNER_DEVICE = "scanner_device";
    public static final String CURRENT_CASE_ID = "current_case_id";

    private SharedPreferences mPreferences;

    /**
     * Constructor with given context as parameter.
     *
     * @see ServiceBase#ServiceBase(Context)
     *
     * @param context - current context
     */
	public PreferenceService(Context context){
		super(context);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

    /**
     * Stores a certain string value in the preferences as stated with the given key.
     *
     * @param key - String key to find the preference
     * @param value - String value to save to the preference
     */
	public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    /**
     * Retrieves the string value from the preferences as stated with the given key.
     *
     * @param key - String key to find the preference
     * @return the stored value, or an empty string if none found
     */
    public String getString(String key) {
        try{
            return mPreferences.getString(key, "");
        } catch (Exception e){
            new Exception(key + " not found in preferences.");
            return "";
        }
	}

    /**
     * Stores a certain integer value in the preferences as stated with the given key.
     *
     * @param key - String key to find the preference
     * @param value - Integer value to save to the preference
     */
	public void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    /**
     * Retrieves the integer value from the preferences as stated with the given key.
     *
     * @param key - String key to find the preference
     * @return the stored value, or 0 if none found
     */
    public int getInt(String key) {
        try{
            return mPreferences.getInt(key, 0);
        } catch (Exception e){
            new Exception(key + " not found in preferences.");
            return 0;
        }
	}

    /**
     * Stores a certain long value in the preferences as stated with the given key.
     *
     * @param key - String key to find the preference
     * @param value - Long value to save to the preference
     */
    public void putLong(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    /**
     * Retrieves the long value from the preferences as stated with the given key.
     *
     * @param key - String key to find the preference
     * @return the stored value, or 0 if none found
     */
    public long getLong(String key) {
        try{
            return mPreferences.getLong(key, 0);
        } catch (Exception e){
            new Exception(key + " not found in preferences.");
            return 0;
        }
    }
}
