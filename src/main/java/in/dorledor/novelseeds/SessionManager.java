package in.dorledor.novelseeds;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in role ("admin", "agent" or "farmer"), the dealer's business type (agent code 100,
 * 200 or 300), and whether this device's token and topics are already registered.
 */
public class SessionManager {

    private static final String PREF_NAME = "NovelSeedsSession";
    private static final String KEY_USER_ROLE = "userRole";
    private static final String KEY_BUSINESS_TYPE = "businessType";
    private static final String KEY_TOKEN_UPDATED = "tokenUpdated";
    private static final String KEY_SUBSCRIBED = "subscribed";

    SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(String role) {
        pref.edit().putString(KEY_USER_ROLE, role).apply();
    }

    public String getUserRole() {
        return pref.getString(KEY_USER_ROLE, null);
    }

    public String getBusinessType() {
        return pref.getString(KEY_BUSINESS_TYPE, "");
    }

    public void setBusinessType(String businessType) {
        pref.edit().putString(KEY_BUSINESS_TYPE, businessType).apply();
    }

    public boolean isTokenUpdated() {
        return pref.getBoolean(KEY_TOKEN_UPDATED, false);
    }

    public void updateToken() {
        pref.edit().putBoolean(KEY_TOKEN_UPDATED, true).apply();
    }

    public boolean isSubscribed() {
        return pref.getBoolean(KEY_SUBSCRIBED, false);
    }

    public void setSubscribed() {
        pref.edit().putBoolean(KEY_SUBSCRIBED, true).apply();
    }

    /** The next dealer dashboard start subscribes to the topics of the business type again. */
    public void clearSubscription() {
        pref.edit().putBoolean(KEY_SUBSCRIBED, false).apply();
    }
}
