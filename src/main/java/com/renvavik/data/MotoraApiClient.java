/*
 * Turns each app operation into one blocking HTTP call to a single endpoint, picking the server
 * operation with the action query parameter and returning the parsed JSON reply as an ApiResult.
 * Public wrappers build a String map with params() or a multipart body and pass it to get,
 * postForm or postMultipart, and all of them end in execute. execute adds the User-Agent header,
 * runs the call on the caller's thread and folds network, HTTP and JSON failures into one result
 * shape. A custom cookie jar keeps cookies per host in memory and copies the PHPSESSID value into
 * the SessionStore, so a persisted session id is sent again once memory holds no cookies, and a
 * differing persisted id replaces the in-memory cookies. downloadReleaseApk and webUrl use the
 * same base address, but one streams a file to disk and the other only builds a URL string.
 */
package com.renvavik.data;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Cliente da API JSON do Motora.
 */
public class MotoraApiClient {
    /**
     * Log tag used by the warnings written in execute and downloadReleaseApk when a call throws.
     */
    private static final String TAG = "MotoraApi";
    /**
     * Every API call goes to base() + "/api.php", with the operation chosen by the "action" query
     * parameter. The base is read on each call from the System property motora.api.base.
     */
    private static String base() { return System.getProperty("motora.api.base", "https://rides.example/app"); }
    /**
     * Sent on every request, API calls and the APK download alike, because both go through
     * withNativeClientHeaders before being executed.
     */
    private static final String USER_AGENT = "MotoraAndroid/1.6.109";

    /**
     * One client is built in the constructor and shared by every call, so all requests share its
     * cookie jar, timeouts and connection pool.
     */
    private final OkHttpClient client;
    /**
     * Persisted session id: the cookie jar writes it whenever a response sets PHPSESSID and reads
     * it before every request.
     */
    private final SessionStore sessionStore;
    /**
     * In-memory cookies keyed only by host name; each save replaces the whole list for that host,
     * and no expiry or path matching is done when the list is sent back.
     */
    private final Map<String, List<Cookie>> cookieStore = new HashMap<>();

    /**
     * The jar and the timeouts are fixed here; calls made later cannot change them. Connect waits
     * up to 20 s, reads and writes up to 30 s each, and a timeout surfaces as an exception that
     * execute turns into ok=false.
     */
    public MotoraApiClient(SessionStore sessionStore) {
        this.sessionStore = sessionStore;
        this.client = new OkHttpClient.Builder()
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // Any PHPSESSID cookie in the response is persisted at once, so the
                        // session survives after this object and its in-memory map are gone.
                        for (Cookie c : cookies) {
                            if ("PHPSESSID".equals(c.name())) {
                                sessionStore.setSessionId(c.value());
                            }
                        }
                        // A copy is stored, so later changes to the list OkHttp passed in do not
                        // touch the saved cookies. A response that sets only some cookies drops
                        // the others held for that host.
                        cookieStore.put(url.host(), new ArrayList<>(cookies));
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        // Worked cases: memory holds PHPSESSID=a and the store holds a, so the
                        // stored list goes out unchanged; the store holds b, so only a new
                        // PHPSESSID=b cookie is sent and any other in-memory cookies for the host
                        // are left out; the store holds an empty string, so nothing is sent.
                        List<Cookie> stored = cookieStore.get(url.host());
                        String sid = sessionStore.getSessionId();
                        // Cookies held in memory are sent unless another session id was persisted
                        // since (a site login adopted), which then decides.
                        if (stored != null && (sid == null || hasSession(stored, sid))) return stored;
                        // Sem cookies em memória: reaproveita a sessão persistida
                        if (sid != null && !sid.isEmpty()) {
                            // The rebuilt cookie covers the whole host (path "/"), so every action
                            // on this host carries the persisted session.
                            Cookie c = new Cookie.Builder()
                                    .name("PHPSESSID")
                                    .value(sid)
                                    .domain(url.host())
                                    .path("/")
                                    .build();
                            List<Cookie> list = new ArrayList<>();
                            list.add(c);
                            return list;
                        }
                        // With no usable session id and nothing in memory the request goes out
                        // with no cookies at all.
                        return new ArrayList<>();
                    }
                })
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * True only when some cookie is named PHPSESSID and its value matches sid exactly; other
     * cookies in the list are ignored.
     */
    private static boolean hasSession(List<Cookie> cookies, String sid) {
        for (Cookie c : cookies) {
            if ("PHPSESSID".equals(c.name()) && c.value().equals(sid)) return true;
        }
        return false;
    }

    /**
     * Result of one API call. It is built only in execute, so json is never null: it is the parsed
     * body, or an empty object when the body was empty or the call failed.
     */
    public static class ApiResult {
        /**
         * Taken from the body's "ok" field when that field exists, otherwise from whether the HTTP
         * status was 2xx.
         */
        public final boolean ok;
        public final JSONObject json;
        /**
         * The HTTP status, or 0 when no response could be read or the body could not be parsed as
         * JSON.
         */
        public final int httpCode;
        /**
         * The body's "error" string, with an empty string turned into null; after an exception it
         * holds the exception message instead.
         */
        public final String error;

        ApiResult(boolean ok, JSONObject json, int httpCode, String error) {
            this.ok = ok;
            this.json = json;
            this.httpCode = httpCode;
            this.error = error;
        }
    }

    /**
     * Credentials go in the POST body, not the URL. A successful reply normally sets PHPSESSID,
     * which the cookie jar then persists for later calls.
     */
    public ApiResult login(String email, String password) {
        return postForm("app_login", params("email", email, "password", password));
    }

    public ApiResult me() {
        return get("app_me");
    }

    /**
     * Only the server is told; the persisted session id in SessionStore is not cleared here.
     */
    public ApiResult logout() {
        return get("app_logout");
    }

    /**
     * channel is sent as code_channel exactly as given; this method does not check it.
     */
    public ApiResult passwordResetRequest(String loginId, String channel) {
        return postForm("app_password_reset_request", params("login_id", loginId, "code_channel", channel));
    }

    public ApiResult passwordResetConfirm(String token, String code, String newPassword) {
        return postForm("app_password_reset_confirm", params(
                "token", token,
                "code", code,
                "new_password", newPassword));
    }

    public ApiResult adminHome() {
        return get("app_admin_home");
    }

    public ApiResult legalText(String page) {
        return get("app_legal_text", params("page", page));
    }

    public ApiResult registerSendCode(Map<String, String> fields) {
        return postForm("app_register_send_code", fields);
    }

    public ApiResult registerConfirm(String token, String code) {
        return postForm("app_register_confirm", params("token", token, "code", code));
    }

    public ApiResult registerResendCode(String token) {
        return registerResendCode(token, null);
    }

    public ApiResult registerResendCode(String token, String newEmail) {
        Map<String, String> p = new HashMap<>(params("token", token));
        if (newEmail != null && !newEmail.trim().isEmpty()) {
            p.put("email", newEmail.trim());
        }
        return postForm("app_register_resend_code", p);
    }

    /**
     * The file is streamed as application/octet-stream whatever its extension, and doc_type falls
     * back to "doc" when null. The file is not checked for existence here; one that cannot be read
     * fails while sending, and execute returns ok=false with httpCode 0.
     */
    public ApiResult registerUploadDoc(File file, String docType) {
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        mb.addFormDataPart("doc_type", docType != null ? docType : "doc");
        mb.addFormDataPart("file", file.getName(),
                RequestBody.create(file, MediaType.parse("application/octet-stream")));
        return postMultipart("app_register_upload_doc", mb.build());
    }

    public ApiResult adminDriversList(int page) {
        return get("admin_drivers_list", params("page", String.valueOf(page)));
    }

    public ApiResult adminDriverSearch(String q) {
        return get("admin_driver_search", params("q", q));
    }

    /**
     * The boolean travels as "1" or "0", the same encoding used by the other on/off flags in this
     * client.
     */
    public ApiResult adminDriverSetActive(int driverId, boolean active) {
        return postForm("admin_driver_set_active", params("driver_id", String.valueOf(driverId), "active", active ? "1" : "0"));
    }

    public ApiResult adminDriverSuspend(int driverId) {
        return postForm("admin_driver_suspend", params("driver_id", String.valueOf(driverId)));
    }

    public ApiResult adminDebtsList() {
        return get("admin_debts_list");
    }

    public ApiResult adminPassengerDebtorsList() {
        return get("admin_passenger_debtors_list");
    }

    public ApiResult adminDebtMarkPaid(int debtId) {
        return postForm("admin_debt_mark_paid_unlock", params("debt_id", String.valueOf(debtId)));
    }

    public ApiResult adminPassengerDebtsSettleAll(int passengerId) {
        return postForm("admin_passenger_debts_settle_all", params("passenger_id", String.valueOf(passengerId)));
    }

    public ApiResult adminReferralsOverview() {
        return get("admin_referrals_overview");
    }

    public ApiResult adminAppSettingsGet() {
        return get("admin_app_settings_get");
    }

    public ApiResult adminAppSettingsSave(Map<String, String> fields) {
        return postForm("admin_app_settings_save", fields);
    }

    public ApiResult adminAccountDeletionQueue() {
        return get("admin_account_deletion_queue");
    }

    /**
     * responseText is added only when non-null; an empty string is still sent as an empty field.
     */
    public ApiResult adminAccountDeletionUpdate(int requestId, String status, String responseText) {
        Map<String, String> p = params("request_id", String.valueOf(requestId), "status", status);
        if (responseText != null) {
            p.put("admin_response_text", responseText);
        }
        return postForm("admin_account_deletion_update", p);
    }

    public ApiResult adminStatsPlatformOverview() {
        return get("admin_stats_platform_overview");
    }

    public ApiResult adminTrainingReport() {
        return get("admin_training_report");
    }

    /**
     * Sends a POST with an empty form body; the action name in the URL is the whole request.
     */
    public ApiResult adminTrainingTrigger() {
        return postForm("admin_training_trigger", params());
    }

    public ApiResult adminSwitchAccountsList() {
        return get("admin_switch_accounts_list");
    }

    /**
     * label is left out entirely when null, rather than sent empty.
     */
    public ApiResult adminSwitchAccountsAdd(String email, String label) {
        Map<String, String> p = params("email", email);
        if (label != null) {
            p.put("label", label);
        }
        return postForm("admin_switch_accounts_add", p);
    }

    public ApiResult adminSwitchAccountsRemove(int id) {
        return postForm("admin_switch_accounts_remove", params("id", String.valueOf(id)));
    }

    public ApiResult adminWhatsappQueueStatus() {
        return get("admin_whatsapp_queue_status");
    }

    public ApiResult adminDeviceTrackSearch(String phone) {
        return get("device_track_admin_search", params("phone", phone));
    }

    public ApiResult adminRideRecordingList(int rideId) {
        return get("ride_recording_admin_list", params("ride_id", String.valueOf(rideId)));
    }

    public ApiResult adminEvoGet() {
        return get("admin_evo_get");
    }

    public ApiResult adminSmtpGet() {
        return get("admin_smtp_get");
    }

    public ApiResult adminAsaasGet() {
        return get("admin_asaas_get");
    }

    public ApiResult adminWhatsappChannelGet() {
        return get("admin_whatsapp_channel_get");
    }

    public ApiResult superPartnerList() {
        return get("super_partner_list");
    }

    /**
     * A null or empty status sends no status parameter at all, which is a different request from
     * status="".
     */
    public ApiResult superAdvertsList(String status) {
        if (status != null && !status.isEmpty()) {
            return get("super_adverts_list", params("status", status));
        }
        return get("super_adverts_list");
    }

    public ApiResult adminMessagingPreview(Map<String, String> fields) {
        return postForm("admin_messaging_preview", fields);
    }

    public ApiResult adminMessagingSendBatchInit(Map<String, String> fields) {
        return postForm("admin_messaging_send_batch_init", fields);
    }

    public ApiResult adminDriverActivityStats() {
        return get("admin_driver_activity_stats");
    }

    /**
     * Converts the flag to "1" or "0" for is_online.
     */
    public ApiResult setDriverOnline(boolean online) {
        return postForm("driver_set_online", params("is_online", online ? "1" : "0"));
    }

    /**
     * keep_online goes in the query string as "1" or "0", so this ping is a GET unlike the
     * location update below, which posts the same flag.
     */
    public ApiResult sessionPing(boolean keepOnline) {
        return get("session_ping", params("keep_online", keepOnline ? "1" : "0"));
    }

    public ApiResult driverListOffers() {
        return get("driver_list_offers");
    }

    public ApiResult driverActiveRide() {
        return get("driver_active_ride");
    }

    /**
     * Any rideId of 0 or below falls back to the call without ride_id, so 0 means "whatever ride
     * is active" rather than ride number 0.
     */
    public ApiResult driverActiveRide(int rideId) {
        if (rideId <= 0) return driverActiveRide();
        return get("driver_active_ride", params("ride_id", String.valueOf(rideId)));
    }

    /**
     * decision is the literal "accept" or "reject"; offerId and rideId are both sent so the server
     * gets both ids.
     */
    public ApiResult driverRespondOffer(int offerId, int rideId, boolean accept) {
        return postForm("driver_respond_offer", params(
                "offer_id", String.valueOf(offerId),
                "ride_id", String.valueOf(rideId),
                "decision", accept ? "accept" : "reject"));
    }

    /**
     * amount is a whole number sent in decimal, e.g. 25 becomes "25"; compare
     * passengerRespondPriceProposal, which sends a Double.
     */
    public ApiResult driverSubmitPriceProposal(int offerId, int rideId, int amount) {
        return postForm("driver_submit_price_proposal", params(
                "offer_id", String.valueOf(offerId),
                "ride_id", String.valueOf(rideId),
                "amount", String.valueOf(amount)));
    }

    public ApiResult driverAcceptPassengerCounter(int negotiationId) {
        return postForm("driver_accept_passenger_counter", params(
                "negotiation_id", String.valueOf(negotiationId)));
    }

    /**
     * Coordinates go through String.valueOf(double): -23.5 becomes "-23.5", but a magnitude below
     * 0.001 is written in exponent form, e.g. 0.0001 becomes "1.0E-4".
     */
    public ApiResult driverUpdateLocation(double lat, double lng, boolean keepOnline) {
        return postForm("driver_update_location", params(
                "lat", String.valueOf(lat),
                "lng", String.valueOf(lng),
                "keep_online", keepOnline ? "1" : "0"));
    }

    public ApiResult driverArrivedPickup(int rideId) {
        return postForm("driver_arrived_pickup", params("ride_id", String.valueOf(rideId)));
    }

    public ApiResult driverPassengerBoarded(int rideId) {
        return postForm("driver_passenger_boarded", params("ride_id", String.valueOf(rideId)));
    }

    public ApiResult driverStartTrip(int rideId) {
        return postForm("driver_start_trip", params("ride_id", String.valueOf(rideId)));
    }

    public ApiResult driverSelectDestination(int rideId, int stopIndex) {
        return postForm("driver_select_destination", params(
                "ride_id", String.valueOf(rideId),
                "stop_index", String.valueOf(stopIndex)));
    }

    public ApiResult driverWaypointStopArrived(int rideId) {
        return postForm("driver_waypoint_stop_arrived", params("ride_id", String.valueOf(rideId)));
    }

    public ApiResult driverConfirmWaypointStop(int rideId) {
        return postForm("driver_confirm_waypoint_stop", params("ride_id", String.valueOf(rideId)));
    }

    public ApiResult driverCompleteRide(int rideId) {
        return postForm("driver_complete_ride", params("ride_id", String.valueOf(rideId)));
    }

    /**
     * The paymentMethod string is sent under the field name payment_received.
     */
    public ApiResult driverConfirmPayment(int rideId, String paymentMethod) {
        return postForm("driver_confirm_payment", params(
                "ride_id", String.valueOf(rideId),
                "payment_received", paymentMethod));
    }

    public ApiResult driverCancelRide(int rideId, String reasonCode) {
        return postForm("driver_cancel_ride", params(
                "ride_id", String.valueOf(rideId),
                "cancel_reason_code", reasonCode));
    }

    public ApiResult driverLifetimeFleetMap() {
        return get("driver_lifetime_fleet_map");
    }

    public ApiResult driverProfileGet() {
        return get("driver_profile_get");
    }

    /**
     * Plain form variant; it posts to the same action as the multipart overloads below, so the
     * server receives either encoding for driver_update_profile.
     */
    public ApiResult driverProfileUpdate(Map<String, String> fields) {
        return postForm("driver_update_profile", fields);
    }

    /**
     * Passes null for the CNH photo and vehicle document, so only the profile photo is attached.
     */
    public ApiResult driverProfileUpdate(Map<String, String> fields, File profilePhoto) {
        return driverProfileUpdate(fields, profilePhoto, null, null);
    }

    /**
     * Fields go first as text parts, with null values sent as empty strings, and each non-null
     * file is added after them. Photos are always labelled image/jpeg. The vehicle document is
     * labelled application/pdf when its name ends in .pdf in any letter case, e.g. "DOC.PDF",
     * otherwise image/jpeg. Files are not checked for existence; an unreadable one makes execute
     * return ok=false with httpCode 0.
     */
    public ApiResult driverProfileUpdate(Map<String, String> fields, File profilePhoto, File cnhPhoto, File vehicleDoc) {
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                mb.addFormDataPart(e.getKey(), e.getValue() != null ? e.getValue() : "");
            }
        }
        if (profilePhoto != null) {
            mb.addFormDataPart("profile_photo", profilePhoto.getName(),
                    RequestBody.create(profilePhoto, MediaType.parse("image/jpeg")));
        }
        if (cnhPhoto != null) {
            mb.addFormDataPart("cnh_photo", cnhPhoto.getName(),
                    RequestBody.create(cnhPhoto, MediaType.parse("image/jpeg")));
        }
        if (vehicleDoc != null) {
            String mime = vehicleDoc.getName().toLowerCase().endsWith(".pdf")
                    ? "application/pdf" : "image/jpeg";
            mb.addFormDataPart("vehicle_doc", vehicleDoc.getName(),
                    RequestBody.create(vehicleDoc, MediaType.parse(mime)));
        }
        return postMultipart("driver_update_profile", mb.build());
    }

    public ApiResult driverRideHistoryList() {
        return get("driver_ride_history_list");
    }

    public ApiResult driverManualRidePreview(Map<String, String> fields) {
        return postForm("driver_manual_ride_preview", fields);
    }

    public ApiResult driverManualRideSend(Map<String, String> fields) {
        return postForm("driver_manual_ride_send", fields);
    }

    public ApiResult driverManualRideList() {
        return get("driver_manual_ride_list");
    }

    public ApiResult driverDebtsList() {
        return get("driver_debts_list");
    }

    public ApiResult driverDebtMarkPaidUnlock(int debtId) {
        return postForm("driver_debt_mark_paid_unlock", params("debt_id", String.valueOf(debtId)));
    }

    /**
     * ride_id is added only for a positive rideId, so 0 settles by passenger alone.
     */
    public ApiResult driverPassengerDebtsSettle(int passengerId, int rideId) {
        Map<String, String> p = params("passenger_id", String.valueOf(passengerId));
        if (rideId > 0) {
            p.put("ride_id", String.valueOf(rideId));
        }
        return postForm("driver_passenger_debts_settle", p);
    }

    public ApiResult driverWalletStatus() {
        return get("driver_wallet_status");
    }

    public ApiResult driverSubscriptionFinanceStatus() {
        return get("driver_subscription_finance_status");
    }

    public ApiResult driverTodaySummary() {
        return get("driver_today_summary");
    }

    public ApiResult viagensTripMine() {
        return get("viagens_trip_mine");
    }

    public ApiResult viagensDriverAlerts() {
        return get("viagens_driver_alerts");
    }

    public ApiResult viagensDriverRequestsList(int tripId) {
        return get("viagens_driver_requests_list", params("trip_id", String.valueOf(tripId)));
    }

    public ApiResult viagensRequestSetStatus(int requestId, String status) {
        return postForm("viagens_request_set_status", params(
                "request_id", String.valueOf(requestId),
                "status", status));
    }

    public ApiResult manualRideOpeningGet(String token) {
        return get("manual_ride_opening_get", params("token", token));
    }

    public ApiResult manualRideRequestCode(String token) {
        return postForm("manual_ride_request_code", params("token", token));
    }

    public ApiResult manualRideVerifyCode(String token, String code) {
        return postForm("manual_ride_verify_code", params("token", token, "code", code));
    }

    public ApiResult rideChatThread(int rideId) {
        return get("ride_chat_thread", params("ride_id", String.valueOf(rideId)));
    }

    public ApiResult rideChatSend(int rideId, String body) {
        return postForm("ride_chat_send", params("ride_id", String.valueOf(rideId), "body", body));
    }

    /**
     * amount is optional and sent through String.valueOf(Double), so 25.0 is sent as "25.0" and
     * 25.5 as "25.5"; a null amount leaves the field out.
     */
    public ApiResult passengerRespondPriceProposal(int negotiationId, String action, Double amount) {
        Map<String, String> p = params(
                "negotiation_id", String.valueOf(negotiationId),
                "action", action);
        if (amount != null) {
            p.put("amount", String.valueOf(amount));
        }
        return postForm("passenger_respond_price_proposal", p);
    }

    public ApiResult passengerProfileGet() {
        return get("passenger_profile_get");
    }

    public ApiResult passengerProfileUpdate(Map<String, String> fields) {
        return postForm("passenger_profile_update", fields);
    }

    /**
     * Same layout as the driver variant: text parts first, then an optional profile photo labelled
     * image/jpeg, with no existence check on the file.
     */
    public ApiResult passengerProfileUpdate(Map<String, String> fields, File profilePhoto) {
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                mb.addFormDataPart(e.getKey(), e.getValue() != null ? e.getValue() : "");
            }
        }
        if (profilePhoto != null) {
            mb.addFormDataPart("profile_photo", profilePhoto.getName(),
                    RequestBody.create(profilePhoto, MediaType.parse("image/jpeg")));
        }
        return postMultipart("passenger_profile_update", mb.build());
    }

    public ApiResult profileContactChangeSend(Map<String, String> fields) {
        return postForm("profile_contact_change_send", fields);
    }

    public ApiResult cadastroUfsList() {
        return get("cadastro_ufs_list");
    }

    public ApiResult cadastroMunicipios(String uf) {
        return get("cadastro_ibge_municipios", params("uf", uf));
    }

    public ApiResult cadastroViaCep(String cep) {
        return get("cadastro_viacep", params("cep", cep));
    }

    /**
     * uf and bairro are always sent, as empty strings when null, while city is sent only when
     * non-empty.
     */
    public ApiResult passengerFreteDirectory(String uf, String city, String bairro) {
        Map<String, String> p = params("uf", uf != null ? uf : "");
        if (city != null && !city.isEmpty()) {
            p.put("city", city);
        }
        p.put("bairro", bairro != null ? bairro : "");
        return get("passenger_frete_directory", p);
    }

    public ApiResult freteCityAdsList() {
        return get("frete_city_ads_list");
    }

    /**
     * A missing photo file is skipped rather than failing the call. The MIME type comes from the
     * name as written: ".png" gives image/png, ".webp" gives image/webp, and anything else,
     * including "FOTO.PNG", is labelled image/jpeg.
     */
    public ApiResult freteCityAdSave(Map<String, String> fields, File vehiclePhoto) {
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                mb.addFormDataPart(e.getKey(), e.getValue() != null ? e.getValue() : "");
            }
        }
        if (vehiclePhoto != null && vehiclePhoto.exists()) {
            String mime = vehiclePhoto.getName().endsWith(".png")
                    ? "image/png" : (vehiclePhoto.getName().endsWith(".webp") ? "image/webp" : "image/jpeg");
            mb.addFormDataPart("vehicle_photo", vehiclePhoto.getName(),
                    RequestBody.create(vehiclePhoto, MediaType.parse(mime)));
        }
        return postMultipart("frete_city_ad_save", mb.build());
    }

    public ApiResult freteCityAdDelete(int id) {
        return postForm("frete_city_ad_delete", params("id", String.valueOf(id)));
    }

    public ApiResult passengerFinancialGet() {
        return get("passenger_financial_get");
    }

    /**
     * debt_id is always the first part; note is skipped when null or empty and proof when missing
     * on disk. A name ending in ".pdf" is labelled application/pdf, any other is labelled
     * image/jpeg.
     */
    public ApiResult passengerDebtReportPaid(int debtId, String note, File proofFile) {
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("debt_id", String.valueOf(debtId));
        if (note != null && !note.isEmpty()) {
            mb.addFormDataPart("note", note);
        }
        if (proofFile != null && proofFile.exists()) {
            String mime = proofFile.getName().endsWith(".pdf") ? "application/pdf" : "image/jpeg";
            mb.addFormDataPart("proof", proofFile.getName(),
                    RequestBody.create(proofFile, MediaType.parse(mime)));
        }
        return postMultipart("passenger_debt_report_paid", mb.build());
    }

    public ApiResult passengerDeliveryList() {
        return get("passenger_delivery_list");
    }

    /**
     * receiver_name is sent as given, while a null whatsapp becomes an empty field.
     */
    public ApiResult passengerDeliveryUpdateReceiver(int rideId, String name, String whatsapp) {
        return postForm("passenger_delivery_update_receiver", params(
                "ride_id", String.valueOf(rideId),
                "receiver_name", name,
                "receiver_whatsapp", whatsapp != null ? whatsapp : ""));
    }

    /**
     * Delegates to postDeliveryPhotos with the pickup field names, so the photos arrive as
     * pickup_photo1 to pickup_photo3.
     */
    public ApiResult driverDeliveryCollectConfirm(int rideId, String pickupCode, List<File> photos) {
        return postDeliveryPhotos("driver_delivery_collect_confirm", rideId, "pickup_code", pickupCode,
                "pickup_photo", photos);
    }

    public ApiResult driverDeliveryDropoffConfirm(int rideId, String dropoffCode, List<File> photos) {
        return postDeliveryPhotos("driver_delivery_dropoff_confirm", rideId, "dropoff_code", dropoffCode,
                "dropoff_photo", photos);
    }

    public ApiResult driverDeliveryNotifyArrived(int rideId) {
        return postForm("driver_delivery_notify_arrived_destination", params("ride_id", String.valueOf(rideId)));
    }

    public ApiResult driverDeliveryResendDropoffCode(int rideId) {
        return postForm("driver_delivery_resend_dropoff_code", params("ride_id", String.valueOf(rideId)));
    }

    /**
     * Shared by the collect and drop-off confirmations; only the field names differ. ride_id and
     * the code always come first, the code being empty when null.
     */
    private ApiResult postDeliveryPhotos(String action, int rideId, String codeKey, String code,
            String photoPrefix, List<File> photos) {
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("ride_id", String.valueOf(rideId))
                .addFormDataPart(codeKey, code != null ? code : "");
        if (photos != null) {
            // No máximo 3 fotos, enviadas como <prefixo>1..<prefixo>3
            for (int i = 0; i < photos.size() && i < 3; i++) {
                File f = photos.get(i);
                if (f != null && f.exists()) {
                    // Only a ".png" ending gives image/png; every other name, any case, is
                    // labelled image/jpeg.
                    String mime = f.getName().endsWith(".png") ? "image/png" : "image/jpeg";
                    mb.addFormDataPart(photoPrefix + (i + 1), f.getName(),
                            RequestBody.create(f, MediaType.parse(mime)));
                }
            }
        }
        return postMultipart(action, mb.build());
    }

    public ApiResult rideRecordingMyLibrary() {
        return get("ride_recording_my_library");
    }

    /**
     * Builds a web page URL, not an api.php action, and makes no request itself; e.g. id 7 gives
     * the base followed by "/ride-recording-download.php?id=7".
     */
    public String recordingDownloadUrl(int recordingId) {
        return webUrl("ride-recording-download.php?id=" + recordingId);
    }

    public ApiResult promotionsSummary() {
        return get("promotions_my_summary");
    }

    public ApiResult promotionsReferralsList(int page) {
        return get("promotions_my_referrals_list", params("page", String.valueOf(page)));
    }

    public ApiResult deviceTrackSummary() {
        return get("device_track_summary");
    }

    public ApiResult deviceTrackList() {
        return get("device_track_list");
    }

    public ApiResult deviceTrackTrail(String deviceKey) {
        return get("device_track_trail", params("device_key", deviceKey));
    }

    public ApiResult deviceTrackReport(String deviceKey) {
        return get("device_track_report", params("device_key", deviceKey));
    }

    /**
     * reason defaults to "interval" and label to an empty string; deviceKey is passed through as
     * given.
     */
    public ApiResult deviceTrackPing(double lat, double lng, String reason, String deviceKey, String label) {
        return postForm("device_track_ping", params(
                "lat", String.valueOf(lat),
                "lng", String.valueOf(lng),
                "reason", reason != null ? reason : "interval",
                "device_key", deviceKey,
                "label", label != null ? label : ""));
    }

    public ApiResult viagensPlanInfo() {
        return get("viagens_plan_info");
    }

    /**
     * access_type is fixed to "passageiro", so this method always asks about passenger access.
     */
    public ApiResult viagensAccessStatus() {
        return get("viagens_access_status", params("access_type", "passageiro"));
    }

    /**
     * The caller's map becomes the query string as is; null gives a request with only the action
     * parameter.
     */
    public ApiResult viagensTripList(Map<String, String> filters) {
        return get("viagens_trip_list", filters);
    }

    public ApiResult viagensPassengerMine() {
        return get("viagens_passenger_mine");
    }

    public ApiResult viagensRequestCreate(int tripId, int seats) {
        return postForm("viagens_request_create", params("trip_id", String.valueOf(tripId), "seats", String.valueOf(seats)));
    }

    /**
     * seats is sent only when positive, so passing 0 leaves the current seat count to the server.
     */
    public ApiResult viagensRequestUpdate(int requestId, String action, int seats) {
        Map<String, String> p = params("request_id", String.valueOf(requestId), "action", action);
        if (seats > 0) p.put("seats", String.valueOf(seats));
        return postForm("viagens_request_update", p);
    }

    public ApiResult viagensPassengerAgree(int requestId) {
        return postForm("viagens_passenger_agree", params("request_id", String.valueOf(requestId)));
    }

    public ApiResult viagensChatList(int requestId) {
        return get("viagens_chat_list", params("request_id", String.valueOf(requestId)));
    }

    public ApiResult viagensChatSend(int requestId, String message) {
        return postForm("viagens_chat_send", params("request_id", String.valueOf(requestId), "message", message));
    }

    /**
     * Sends the same fixed access_type as viagensAccessStatus.
     */
    public ApiResult viagensPrepayCheckout() {
        return postForm("viagens_prepay_checkout", params("access_type", "passageiro"));
    }

    public ApiResult passengerCurrentRide() {
        return get("passenger_current_ride");
    }

    public ApiResult appForwardGeocode(String address) {
        return get("app_forward_geocode", params("address", address));
    }

    public ApiResult driverQueueOpen() {
        return get("driver_queue_open");
    }

    public ApiResult driverQueueOfferGet(int rideId) {
        return get("driver_queue_offer_get", params("ride_id", String.valueOf(rideId)));
    }

    public ApiResult passengerPreviewRide(Map<String, String> fields) {
        return postForm("passenger_preview_ride", fields);
    }

    public ApiResult passengerCreateRide(Map<String, String> fields) {
        return postForm("passenger_create_ride", fields);
    }

    public ApiResult passengerRecentList() {
        return get("passenger_recent_list");
    }

    public ApiResult passengerShortcutDelete(int id) {
        return postForm("passenger_shortcut_delete", params("id", String.valueOf(id)));
    }

    public ApiResult passengerRecentDelete(int id) {
        return postForm("passenger_recent_delete", params("id", String.valueOf(id)));
    }

    /**
     * Overload with no coordinates; lat and lng are then left out of the form.
     */
    public ApiResult passengerRecentAdd(String placeText, String label, boolean asShortcut) {
        return passengerRecentAdd(placeText, label, asShortcut, null, null);
    }

    /**
     * Optional fields are added only when present: an empty label is dropped, as_shortcut is sent
     * only as "1" and never as "0", and lat and lng are each added on their own.
     */
    public ApiResult passengerRecentAdd(String placeText, String label, boolean asShortcut, Double lat, Double lng) {
        Map<String, String> p = params("place_text", placeText);
        if (label != null && !label.isEmpty()) {
            p.put("label", label);
        }
        if (asShortcut) {
            p.put("as_shortcut", "1");
        }
        if (lat != null) {
            p.put("lat", String.valueOf(lat));
        }
        if (lng != null) {
            p.put("lng", String.valueOf(lng));
        }
        return postForm("passenger_recent_add", p);
    }

    /**
     * reason is left out when null, rather than sent as an empty field.
     */
    public ApiResult passengerCancelRide(int rideId, String reason) {
        Map<String, String> p = params("ride_id", String.valueOf(rideId));
        if (reason != null) {
            p.put("reason", reason);
        }
        return postForm("passenger_cancel_ride", p);
    }

    /**
     * The three scores are sent as whole numbers; no range is checked here.
     */
    public ApiResult passengerRateDriver(int rideId, int qLimpeza, int qEducacao, int qTransito) {
        return postForm("passenger_rate", params(
                "ride_id", String.valueOf(rideId),
                "q_limpeza", String.valueOf(qLimpeza),
                "q_educacao", String.valueOf(qEducacao),
                "q_transito", String.valueOf(qTransito)));
    }

    public ApiResult passengerRatingSkip(int rideId) {
        return postForm("passenger_rating_skip", params("ride_id", String.valueOf(rideId)));
    }

    /**
     * lat and lng are checked separately, so one can be sent without the other.
     */
    public ApiResult appPlacesAutocomplete(String input, Double lat, Double lng) {
        Map<String, String> p = params("input", input);
        if (lat != null) {
            p.put("lat", String.valueOf(lat));
        }
        if (lng != null) {
            p.put("lng", String.valueOf(lng));
        }
        return get("app_places_autocomplete", p);
    }

    public ApiResult appReverseGeocode(double lat, double lng) {
        return get("app_reverse_geocode", params("lat", String.valueOf(lat), "lng", String.valueOf(lng)));
    }

    public ApiResult appPlaceDetails(String placeId) {
        return get("app_place_details", params("place_id", placeId));
    }

    public ApiResult pickupResolveLocation(double lat, double lng) {
        return get("pickup_resolve_location", params("lat", String.valueOf(lat), "lng", String.valueOf(lng)));
    }

    /**
     * Coordinates are always sent; the text labels are trimmed and dropped when blank, and
     * stops_json is dropped when null or empty. Example: originText "  Centro " is sent as
     * origin=Centro.
     */
    public ApiResult appRouteMetrics(double originLat, double originLng, double destLat, double destLng,
            String originText, String destText, String stopsJson) {
        Map<String, String> p = params(
                "origin_lat", String.valueOf(originLat),
                "origin_lng", String.valueOf(originLng),
                "destination_lat", String.valueOf(destLat),
                "destination_lng", String.valueOf(destLng));
        if (originText != null && !originText.trim().isEmpty()) {
            p.put("origin", originText.trim());
        }
        if (destText != null && !destText.trim().isEmpty()) {
            p.put("destination", destText.trim());
        }
        if (stopsJson != null && !stopsJson.isEmpty()) {
            p.put("stops_json", stopsJson);
        }
        return get("app_route_metrics", p);
    }

    /**
     * Keeps the coordinates and stops but sends no origin or destination text.
     */
    public ApiResult appRouteMetrics(double originLat, double originLng, double destLat, double destLng,
            String stopsJson) {
        return appRouteMetrics(originLat, originLng, destLat, destLng, null, null, stopsJson);
    }

    /**
     * The plain form: coordinates only, no text and no stops.
     */
    public ApiResult appRouteMetrics(double originLat, double originLng, double destLat, double destLng) {
        return appRouteMetrics(originLat, originLng, destLat, destLng, null);
    }

    public ApiResult driverSwitchStatus() {
        return get("driver_switch_status");
    }

    /**
     * A blank query leaves the map empty, so the request carries only the action parameter; a real
     * one is sent trimmed as q.
     */
    public ApiResult driverSwitchListDrivers(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null && !query.trim().isEmpty()) {
            p.put("q", query.trim());
        }
        return get("driver_switch_list_drivers", p);
    }

    public ApiResult driverSwitchEnter(int driverUserId) {
        return postForm("driver_switch_enter", params("driver_user_id", String.valueOf(driverUserId)));
    }

    /**
     * Empty form body, like adminTrainingTrigger.
     */
    public ApiResult driverSwitchExit() {
        return postForm("driver_switch_exit", params());
    }

    public ApiResult accountDeletionStart(Map<String, String> fields) {
        return postForm("account_deletion_request_start", fields);
    }

    public ApiResult accountDeletionVerify(int requestId, String code) {
        return postForm("account_deletion_request_verify", params(
                "request_id", String.valueOf(requestId),
                "code", code));
    }

    /**
     * Pairs alternate arguments into a new mutable HashMap, which callers rely on when they later
     * add optional keys. An odd trailing argument is dropped, e.g. params("a","1","b") gives
     * {a=1}; a repeated key keeps its last value; no arguments give an empty map.
     */
    public static Map<String, String> params(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * The action is URL-encoded by addQueryParameter, so it always reaches the server as one query
     * value.
     */
    private HttpUrl apiUrl(String action) {
        return HttpUrl.parse(base() + "/api.php").newBuilder()
                .addQueryParameter("action", action)
                .build();
    }

    /**
     * header() replaces any User-Agent already on the request rather than adding a second one.
     */
    private Request withNativeClientHeaders(Request request) {
        return request.newBuilder()
                .header("User-Agent", USER_AGENT)
                .build();
    }

    public ApiResult get(String action) {
        return get(action, null);
    }

    /**
     * Extra parameters follow action in HashMap order, so their order in the URL is not fixed. A
     * null map means no extra parameters.
     */
    public ApiResult get(String action, Map<String, String> query) {
        HttpUrl.Builder b = apiUrl(action).newBuilder();
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                b.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        Request req = new Request.Builder().url(b.build()).get().build();
        return execute(req);
    }

    /**
     * Fields go in a form-encoded body while the action stays in the URL; null values are sent as
     * empty fields, so a key is never left out because its value is null.
     */
    public ApiResult postForm(String action, Map<String, String> fields) {
        FormBody.Builder fb = new FormBody.Builder();
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                fb.add(e.getKey(), e.getValue() != null ? e.getValue() : "");
            }
        }
        Request req = new Request.Builder()
                .url(apiUrl(action))
                .post(fb.build())
                .build();
        return execute(req);
    }

    /**
     * Used for every file upload; callers build the whole multipart body and this only attaches
     * the URL.
     */
    private ApiResult postMultipart(String action, MultipartBody body) {
        Request req = new Request.Builder()
                .url(apiUrl(action))
                .post(body)
                .build();
        return execute(req);
    }

    /**
     * Blocks the calling thread for the whole exchange, so it has to run off the Android main
     * thread. Every outcome returns an ApiResult; no exception reaches the caller.
     */
    private ApiResult execute(Request request) {
        // The response is closed by try-with-resources once its body has been read.
        try (Response response = client.newCall(withNativeClientHeaders(request)).execute()) {
            // The whole body is read into one string before parsing, so the reply is held in
            // memory in full.
            String text = response.body() != null ? response.body().string() : "";
            // An empty body becomes {} rather than a parse error; a body that is not a JSON object
            // throws, and the catch below returns ok=false.
            JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // The JSON field wins over HTTP status: a 200 reply with {"ok":false} gives ok=false,
            // and a 500 reply with an empty body gives ok=false from the status.
            boolean ok = json.optBoolean("ok", response.isSuccessful());
            String error = json.optString("error", null);
            // An empty "error" counts as no error, so callers only need a null check.
            if (error != null && error.isEmpty()) error = null;
            return new ApiResult(ok, json, response.code(), error);
        } catch (Exception e) {
            Log.w(TAG, "API error: " + e.getMessage());
            return new ApiResult(false, new JSONObject(), 0, e.getMessage());
        }
    }

    /**
     * A null version name is sent as an empty string, so version_name is always present.
     */
    public ApiResult appVersionInfo(int installedVersionCode, String installedVersionName) {
        return get("app_version_info", params(
                "version_code", String.valueOf(installedVersionCode),
                "version_name", installedVersionName != null ? installedVersionName : ""));
    }

    public ApiResult appReleases(int installedVersionCode) {
        return get("app_releases", params("version_code", String.valueOf(installedVersionCode)));
    }

    /**
     * Unlike the API calls, the body is not parsed as JSON; the raw bytes are streamed to dest,
     * which is overwritten if it exists. The same cookie jar and User-Agent apply, so the download
     * carries the current session.
     */
    public DownloadResult downloadReleaseApk(String apkFile, File dest) {
        HttpUrl url = apiUrl("app_release_download").newBuilder()
                .addQueryParameter("f", apkFile)
                .build();
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(withNativeClientHeaders(request)).execute()) {
            // A non-2xx status is reported with its code in the message, e.g. a 404 gives
            // "Download falhou (404)".
            if (!response.isSuccessful() || response.body() == null) {
                return new DownloadResult(false, "Download falhou (" + response.code() + ")");
            }
            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(dest)) {
                // Copies in 8 KB chunks so the APK is never held in memory as a whole.
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at end of stream, so the loop stops only then and a zero-length
                // read just continues.
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                }
            }
            return new DownloadResult(true, null);
        } catch (Exception e) {
            Log.w(TAG, "APK download: " + e.getMessage());
            return new DownloadResult(false, e.getMessage());
        }
    }

    /**
     * Outcome of downloadReleaseApk: error is null on success and holds a message otherwise.
     */
    public static class DownloadResult {
        public final boolean ok;
        public final String error;

        DownloadResult(boolean ok, String error) {
            this.ok = ok;
            this.error = error;
        }
    }

    /**
     * Any path starting with "http" is returned unchanged; any other path is joined to the base
     * with exactly one slash, so "a.php" and "/a.php" give the same URL.
     */
    public String webUrl(String path) {
        if (path.startsWith("http")) return path;
        return base() + (path.startsWith("/") ? path : "/" + path);
    }
}
