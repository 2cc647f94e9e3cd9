package com.renvavik.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Estado persistente da sessão (SharedPreferences): login, flags do motorista e do passageiro.
 * clear() apaga tudo, inclusive o PHPSESSID, então nenhuma sessão antiga volta a ser enviada.
 */
public class SessionStore {
    private static final String PREFS = "motora_session";

    private static final String K_LOGGED_IN = "logged_in";
    private static final String K_SESSION_ID = "session_id";
    private static final String K_EMAIL = "email";
    private static final String K_ROLE = "role";
    private static final String K_DRIVER_ONLINE = "driver_online";
    private static final String K_DRIVER_LIFETIME = "driver_lifetime";
    private static final String K_DRIVER_AMOUNT_HIDDEN = "driver_amount_hidden";
    private static final String K_FLOATING_BUBBLE = "floating_bubble_enabled";
    private static final String K_KNOWN_OFFER_KEYS = "known_offer_keys";
    private static final String K_REJECTED_RIDES = "rejected_ride_ids";
    private static final String K_BUBBLE_X = "bubble_x";
    private static final String K_BUBBLE_Y = "bubble_y";
    private static final String K_SWITCH_AUTHORIZED = "driver_switch_authorized";
    private static final String K_SWITCH_ACTIVE = "driver_switch_active";
    private static final String K_SWITCH_TARGET_NAME = "driver_switch_target_name";
    private static final String K_PASSENGER_GENDER = "passenger_gender";
    private static final String K_PENDING_RECEIPT = "pending_receipt_poll";
    private static final String K_PENDING_RATING = "pending_rating_poll";
    private static final String K_LAST_RATING_PROMPT = "last_rating_prompt_ride_id";
    private static final String K_CHAT_READ = "chat_read_";

    private final SharedPreferences prefs;

    public SessionStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getSessionId() {
        return prefs.getString(K_SESSION_ID, null);
    }

    public void setSessionId(String sessionId) {
        prefs.edit().putString(K_SESSION_ID, sessionId).apply();
    }

    public void saveLogin(String sessionId, String email, String role, boolean driverOnline) {
        prefs.edit()
                .putBoolean(K_LOGGED_IN, true)
                .putString(K_SESSION_ID, sessionId)
                .putString(K_EMAIL, email)
                .putString(K_ROLE, role)
                .putBoolean(K_DRIVER_ONLINE, driverOnline)
                .apply();
    }

    public void saveLogin(String sessionId, String email, String role, boolean driverOnline,
                          String passengerGender) {
        saveLogin(sessionId, email, role, driverOnline);
        setPassengerGender(passengerGender);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(K_LOGGED_IN, false);
    }

    public String getRole() {
        return prefs.getString(K_ROLE, "");
    }

    public String getEmail() {
        return prefs.getString(K_EMAIL, "");
    }

    /** Logout local: apaga a sessão e todas as flags guardadas. */
    public void clear() {
        prefs.edit().clear().apply();
    }

    public boolean isDriverOnline() {
        return prefs.getBoolean(K_DRIVER_ONLINE, false);
    }

    public void setDriverOnline(boolean online) {
        prefs.edit().putBoolean(K_DRIVER_ONLINE, online).apply();
    }

    public boolean isDriverLifetime() {
        return prefs.getBoolean(K_DRIVER_LIFETIME, false);
    }

    public void setDriverLifetime(boolean lifetime) {
        prefs.edit().putBoolean(K_DRIVER_LIFETIME, lifetime).apply();
    }

    public boolean isDriverAmountHidden() {
        return prefs.getBoolean(K_DRIVER_AMOUNT_HIDDEN, false);
    }

    public void setDriverAmountHidden(boolean hidden) {
        prefs.edit().putBoolean(K_DRIVER_AMOUNT_HIDDEN, hidden).apply();
    }

    /** Bolha flutuante do motorista; ligada por padrão. */
    public boolean isFloatingBubbleEnabled() {
        return prefs.getBoolean(K_FLOATING_BUBBLE, true);
    }

    /** Chaves "offerId:rideId" separadas por vírgula. */
    public String getKnownOfferKeys() {
        return prefs.getString(K_KNOWN_OFFER_KEYS, "");
    }

    public void setKnownOfferKeys(String keys) {
        prefs.edit().putString(K_KNOWN_OFFER_KEYS, keys).apply();
    }

    public boolean isRideRejected(int rideId) {
        if (rideId <= 0) return false;
        return ("," + prefs.getString(K_REJECTED_RIDES, "") + ",").contains("," + rideId + ",");
    }

    public void addRejectedRideId(int rideId) {
        if (rideId <= 0 || isRideRejected(rideId)) return;
        String ids = prefs.getString(K_REJECTED_RIDES, "");
        prefs.edit().putString(K_REJECTED_RIDES, ids.isEmpty() ? String.valueOf(rideId) : ids + "," + rideId).apply();
    }

    /** Messages from the other side that a ride's chat screen has shown. */
    public int getChatRead(int rideId) {
        return prefs.getInt(K_CHAT_READ + rideId, 0);
    }

    public void setChatRead(int rideId, int count) {
        prefs.edit().putInt(K_CHAT_READ + rideId, count).apply();
    }

    public int getBubbleX() {
        return prefs.getInt(K_BUBBLE_X, 0);
    }

    public int getBubbleY() {
        return prefs.getInt(K_BUBBLE_Y, 0);
    }

    public void setBubblePosition(int x, int y) {
        prefs.edit().putInt(K_BUBBLE_X, x).putInt(K_BUBBLE_Y, y).apply();
    }

    /** Resposta de driver_switch_status / driver_switch_exit: authorized, active, target_name. */
    public void applyDriverSwitchStatus(JSONObject json) {
        if (json == null) return;
        prefs.edit()
                .putBoolean(K_SWITCH_AUTHORIZED, flag(json, "authorized"))
                .putBoolean(K_SWITCH_ACTIVE, flag(json, "active"))
                .putString(K_SWITCH_TARGET_NAME, json.optString("target_name", ""))
                .apply();
    }

    public void clearDriverSwitchLocal() {
        prefs.edit().putBoolean(K_SWITCH_ACTIVE, false).remove(K_SWITCH_TARGET_NAME).apply();
    }

    public boolean isDriverSwitchAuthorized() {
        return prefs.getBoolean(K_SWITCH_AUTHORIZED, false);
    }

    public boolean isDriverSwitchActive() {
        return prefs.getBoolean(K_SWITCH_ACTIVE, false);
    }

    public String getDriverSwitchTargetName() {
        return prefs.getString(K_SWITCH_TARGET_NAME, "");
    }

    public String getPassengerGender() {
        return prefs.getString(K_PASSENGER_GENDER, "");
    }

    public void setPassengerGender(String gender) {
        prefs.edit().putString(K_PASSENGER_GENDER, gender != null ? gender.trim() : "").apply();
    }

    public boolean isPassengerWoman() {
        String g = getPassengerGender().toLowerCase(Locale.ROOT);
        return g.equals("feminino") || g.equals("f") || g.equals("mulher");
    }

    public boolean isPassengerMan() {
        String g = getPassengerGender().toLowerCase(Locale.ROOT);
        return g.equals("masculino") || g.equals("m") || g.equals("homem");
    }

    public boolean isPendingReceiptPoll() {
        return prefs.getBoolean(K_PENDING_RECEIPT, false);
    }

    public void setPendingReceiptPoll(boolean pending) {
        prefs.edit().putBoolean(K_PENDING_RECEIPT, pending).apply();
    }

    public boolean isPendingRatingPoll() {
        return prefs.getBoolean(K_PENDING_RATING, false);
    }

    public void setPendingRatingPoll(boolean pending) {
        prefs.edit().putBoolean(K_PENDING_RATING, pending).apply();
    }

    public int getLastRatingPromptRideId() {
        return prefs.getInt(K_LAST_RATING_PROMPT, 0);
    }

    public void setLastRatingPromptRideId(int rideId) {
        prefs.edit().putInt(K_LAST_RATING_PROMPT, rideId).apply();
    }

    /** Flag JSON que o servidor pode mandar como booleano ou como 0/1. */
    private static boolean flag(JSONObject json, String key) {
        return json.optBoolean(key, false) || json.optInt(key, 0) == 1;
    }
}
