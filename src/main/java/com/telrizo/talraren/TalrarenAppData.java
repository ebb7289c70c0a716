/*
 * Downloads the app setup JSON over HTTPS on a background thread and parses it into section
 * objects: header (with nested search and cart), key, service, override, and country data. The
 * result is kept in a static singleton that the static lookup methods read, so they return null or
 * their defaults until retrieveAppData has finished. Results are reported on the main looper
 * through TalrarenAppDataCallBack. Building the header, search and cart sections also records
 * static action URL prefixes, which findActionInRequest matches against incoming URLs to classify
 * them and extract colon-separated parameters. getUrlForCountry resolves a page URL from the
 * override or from the sorted country list, and the selected country and locale indexes point into
 * that same list.
 */
package com.telrizo.talraren;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalrarenAppData
{
    /**
     * Kind of native action a URL stands for, as returned by findActionInRequest; NONE when no
     * stored action prefix matches the URL.
     */
    public static enum VJS_ACTION
    {
        VJS_ACTION_NONE,
        VJS_ACTION_HEADER,
        VJS_ACTION_SEARCH,
        VJS_ACTION_CART
    }

    /**
     * Output holder for findActionInRequest; params keeps its previous value (null when new)
     * unless the matched URL splits into more than two colon-separated pieces.
     */
    public static class RequestParams {
        public String[] params = null;
    }

    private static final String TALRAREN_APP_SETUP_URL             = "https://www.setup-host.example/it/it/service/app/app-setup?rel=4";
    private static final String TALRAREN_ACTION_URL                = "appvimar://native/";

    // callback when App Data is available thru JSON retrieve
    public interface TalrarenAppDataCallBack
    {
        void didLoadAppDataCb(TalrarenAppData appData, String error);
    }
    /**
     * Result of the latest successful parse, written on the worker thread in retrieveAppData and
     * read by the static lookups below; null until then.
     */
    private static TalrarenAppData gAppData = null;

    /**
     * Absolute path of the app files directory, captured once by the first retrieveAppData call
     * that has a context.
     */
    private static String gAppFilesDir = null;

    /**
     * Full prefixes, TALRAREN_ACTION_URL followed by the action name. They are set only by the
     * VSetupHeader, VSetupSearch and VSetupCart constructors.
     */
    private static String gActionHeader = null;
    private static String gActionSearch = null;
    private static String gActionCart   = null;

    /**
     * Positions into the sorted countries list of the setup data; -1 means nothing is selected,
     * and getCountryForIndex turns any out-of-range value into null.
     */
    private static int gSelectedCountryIndex = -1;
    private static int gSelectedLocaleIndex = -1;


    /**
     * VSetupError Class
     */
    private static class VSetupError
    {
        /**
         * Error slot shared by one retrieve pass; each failing step overwrites it, so only the
         * last recorded message reaches the callback.
         */
        private String m_error;

        private VSetupError()
        {
            this.m_error = null;
        }
    }

    /**
     * VSetupHeader class
     */
    public static class VSetupHeader
    {
        private final VSetupSearch m_search;
        private final VSetupCart m_cart;
        private final String m_logoUrl;
        private final String m_action;
        private final boolean m_active;

        /**
         * Besides storing the fields, a non-empty action replaces the static header prefix. The
         * last header built wins, and the prefix stays set even if a later section of the same
         * parse fails.
         */
        private VSetupHeader(String action, String logoUrl, VSetupSearch search, VSetupCart cart, boolean active)
        {
            this.m_action = action;
            this.m_logoUrl = logoUrl;
            this.m_search = search;
            this.m_cart = cart;
            this.m_active = active;

            if ((action != null) && !action.isEmpty()) {
                gActionHeader = TALRAREN_ACTION_URL + action;
            }
        }

        public VSetupSearch search() {
            return this.m_search;
        }

        public VSetupCart cart() {
            return this.m_cart;
        }

        public final String logoUrl() {
            return this.m_logoUrl;
        }

        public final String action() {
            return this.m_action;
        }

        public boolean active() {
            return this.m_active;
        }
    }

    /**
     * VSetupKey class
     */
    public static class VSetupKey
    {
        private final String m_uid;
        private final String m_keyValue;
        private final boolean m_active;

        private VSetupKey(String uid, String keyValue, boolean active)
        {
            this.m_uid = uid;
            this.m_keyValue = keyValue;
            this.m_active = active;
        }

        public final String uid() {
            return this.m_uid;
        }

        public final String keyValue() {
            return this.m_keyValue;
        }

        public boolean active() {
            return this.m_active;
        }
    }

    /**
     * VSetupService class
     */
    public static class VSetupService
    {
        private final String m_url;
        private final boolean m_active;

        private VSetupService(String url, boolean active)
        {
            this.m_url = url;
            this.m_active = active;
        }

        public final String url() {
            return this.m_url;
        }

        public boolean active() {
            return this.m_active;
        }
    }

    /**
     * VSetupOverride class
     */
    public static class VSetupOverride
    {
        private final String m_url;
        private final boolean m_active;

        private VSetupOverride(String url, boolean active)
        {
            this.m_url = url;
            this.m_active = active;
        }

        public final String url() {
            return this.m_url;
        }

        public boolean active() {
            return this.m_active;
        }
    }


    /**
     * VSetupCart class
     */
    public static class VSetupCart
    {
        private final String m_open;
        private final String m_action;
        private final boolean m_active;

        /**
         * parseCart passes updateCartNum as action and dropCart as open. A non-empty action
         * replaces the static cart prefix, just as the header constructor does for its own prefix.
         */
        private VSetupCart(String action,String open, boolean active)
        {
            this.m_action = action;
            this.m_open = open;
            this.m_active = active;

            if ((action != null) && !action.isEmpty()) {
                TalrarenAppData.gActionCart = TalrarenAppData.TALRAREN_ACTION_URL + action;
            }

        }

        public final String open() {
            return this.m_open;
        }

        public final String action() {
            return this.m_action;
        }

        public boolean active() {
            return this.m_active;
        }
    }

    /**
     * VSetupSearch class
     */
    public static class VSetupSearch
    {
        private final String m_search;
        private final String m_action;
        private final boolean m_active;

        /**
         * parseSearch passes runSearch as search and dropSearch as action, so the static search
         * prefix is built from dropSearch.
         */
        private VSetupSearch(String search, String action, boolean active)
        {
            this.m_search = search;
            this.m_action = action;
            this.m_active = active;

            if ((action != null) && !action.isEmpty()) {
                gActionSearch = TALRAREN_ACTION_URL + action;
            }
        }

        public final String search() {
            return this.m_search;
        }

        public final String action() {
            return this.m_action;
        }

        public boolean active() {
            return this.m_active;
        }
    }

    /**
     * VSetupCountry class
     */
    public static class VSetupCountry implements Comparable<VSetupCountry>
    {
        /**
         * The country code may be blank for entries that serve a language in any country; the
         * second pass of getUrlForCountry looks for exactly those.
         */
        private final String    m_country;
        private final String    m_name;
        private final String    m_language;
        private final String    m_url;
        private final boolean   m_isDefault;

        private VSetupCountry(String country, String name, String language, String url, boolean isDefault)
        {
            this.m_country   = country;
            this.m_name      = name;
            this.m_language  = language;
            this.m_url       = url;
            this.m_isDefault = isDefault;
        }

        // countries are ordered by language, ignoring case
        @Override
        public int compareTo(VSetupCountry b)
        {
            return this.m_language.compareToIgnoreCase(b.m_language);
        }

        public final String country() {
            return this.m_country;
        }

        public final String name() {
            return this.m_name;
        }

        public final String language() {
            return this.m_language;
        }

        public final String url() {
            return this.m_url;
        }

        public final boolean isDefault() {
            return this.m_isDefault;
        }

    }

    /**
     * VSetupData Class
     */
    public static class VSetupData
    {
        private final String                    m_baseUrl;
        private final String                    m_locale;
        ArrayList<VSetupCountry>                m_countries;

        private VSetupData(String baseUrl,String locale,ArrayList<VSetupCountry> countries)
        {
            this.m_baseUrl   = baseUrl;
            this.m_locale    = locale;
            this.m_countries = countries;
        }

        public final String baseUrl() {
            return this.m_baseUrl;
        }

        public final String locale() {
            return this.m_locale;
        }

        /**
         * Returns the stored list itself, already sorted by language by parseData.
         */
        public ArrayList<VSetupCountry> countries() {
            return this.m_countries;
        }

    }


    /**************************************************************************************************
     * TalrarenAppData Class
     **************************************************************************************************/
    private VSetupHeader    m_header   = null;
    private VSetupKey       m_key      = null;
    private VSetupService   m_service  = null;
    private VSetupOverride  m_override = null;
    private VSetupData      m_setupData = null;

    public final VSetupHeader header() {
        return this.m_header;
    }

    public final VSetupKey key() {
        return this.m_key;
    }

    public final VSetupService service() {
        return this.m_service;
    }

    public final VSetupOverride override() {
        return this.m_override;
    }

    public final VSetupData setupData() {
        return this.m_setupData;
    }


    /**
     * Returns the response body for an HTTP 200 answer, with the lines joined and their line
     * breaks dropped by readLine. Any other status gives null without setting an error. Exceptions
     * (malformed URL, a connection that is not HTTPS, timeouts, I/O) give null and store their
     * message in setupError when a holder is passed. A null or empty URL returns null at once.
     */
    private static String getJSONFromServer(String urlString,VSetupError setupError)
    {
        String result = null;

        if ((urlString != null) && !urlString.isEmpty()) {
            HttpsURLConnection urlConnection;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpsURLConnection) url.openConnection();
                // avoid using caching
                urlConnection.setUseCaches(false);

                // evitiamo attese infinite
                urlConnection.setReadTimeout(10000);
                // Values are in milliseconds, so reads time out after 10 s and connecting after 15
                // s; exceeding either throws into the catch below.
                urlConnection.setConnectTimeout(15000);
                if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    String tmp;

                    StringBuilder stringBuilder = new StringBuilder();
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));

                    while ((tmp = br.readLine()) != null) {
                        stringBuilder.append(tmp);
                    }
                    result = stringBuilder.toString();
                    br.close();
                }
                urlConnection.disconnect();
            }
            catch (Exception handledException) {
                if (setupError != null) {
                    setupError.m_error = handledException.getLocalizedMessage();
                }
                handledException.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads js.dropSearch, js.runSearch and active. A missing key or wrong type leaves the result
     * null and records the error in the holder.
     */
    private static VSetupSearch parseSearch(JSONObject search,VSetupError vSetupError)
    {
        VSetupSearch searchSetup = null;

        if (search == null) {
            return null;
        }
        try {
            JSONObject js = search.getJSONObject("js");
            String dropSearch = js.getString("dropSearch");
            String runSearch = js.getString("runSearch");
            boolean active = search.getBoolean("active");

            searchSetup = new VSetupSearch(runSearch,dropSearch,active);
        }
        catch (Exception handledException) {
            vSetupError.m_error = handledException.getLocalizedMessage();
            handledException.printStackTrace();
        }
        return searchSetup;
    }

    private static VSetupCart parseCart(JSONObject cart,VSetupError vSetupError)
    {
        VSetupCart cartSetup = null;

        if (cart == null) {
            return null;
        }
        try {
            JSONObject js = cart.getJSONObject("js");
            String open = js.getString("dropCart");
            String action = js.getString("updateCartNum");
            boolean active = cart.getBoolean("active");

            // dropCart becomes open, which getCartMethodSign returns, and updateCartNum becomes
            // the action that sets the cart prefix.
            cartSetup = new VSetupCart(action,open,active);
        }
        catch (Exception handledException) {
            vSetupError.m_error = handledException.getLocalizedMessage();
            handledException.printStackTrace();
        }
        return cartSetup;
    }

    /**
     * Requires js.dropHeader, logo.url and the search, cart and active keys; a missing one aborts
     * the whole header. Errors inside search or cart only null that sub-object, and the header is
     * still built. Search and cart are constructed first, so their static prefixes can be set even
     * when the header comes out null.
     */
    private static VSetupHeader parseHeader(JSONObject header,VSetupError vSetupError)
    {
        VSetupHeader headerSetup = null;

        if (header == null) {
            return null;
        }
        try {
            JSONObject js = header.getJSONObject("js");
            String action = js.getString("dropHeader");
            JSONObject logo = header.getJSONObject("logo");
            String logoUrl = logo.getString("url");
            JSONObject search_js = header.getJSONObject("search");
            VSetupSearch search = parseSearch(search_js,vSetupError);
            JSONObject cart_js = header.getJSONObject("cart");
            VSetupCart cart = parseCart(cart_js,vSetupError);
            boolean active = header.getBoolean("active");
            headerSetup = new VSetupHeader(action,logoUrl,search,cart,active);
        }
        catch (Exception handledException) {
            vSetupError.m_error = handledException.getLocalizedMessage();
            handledException.printStackTrace();
        }
        return headerSetup;
    }


    /**
     * Needs id, value and active; on failure it returns null and records the message.
     */
    private static VSetupKey parseKey(JSONObject key,VSetupError vSetupError)
    {
        VSetupKey keySetup = null;

        if (key == null) {
            return  null;
        }
        try {
            String uid = key.getString("id");
            String value = key.getString("value");
            boolean active = key.getBoolean("active");

            keySetup = new VSetupKey(uid,value,active);
        }
        catch (Exception handledException) {
            vSetupError.m_error = handledException.getLocalizedMessage();
            handledException.printStackTrace();
        }
        return keySetup;
    }

    /**
     * Needs url and active; on failure it returns null and records the message.
     */
    private static VSetupService parseService(JSONObject service,VSetupError vSetupError)
    {
        VSetupService serviceSetup = null;

        if (service == null) {
            return null;
        }
        try {
            String url = service.getString("url");
            boolean active = service.getBoolean("active");

            serviceSetup = new VSetupService(url,active);
        }
        catch (Exception handledException) {
            vSetupError.m_error = handledException.getLocalizedMessage();
            handledException.printStackTrace();
        }
        return serviceSetup;
    }

    /**
     * Needs url and active. When active is true, getUrlForCountry returns this URL ahead of any
     * country lookup.
     */
    private static VSetupOverride parseOverride(JSONObject override,VSetupError vSetupError)
    {
        VSetupOverride overrideSetup = null;

        if (override == null) {
            return null;
        }
        try {
            String url = override.getString("url");
            boolean active = override.getBoolean("active");

            overrideSetup = new VSetupOverride(url,active);
        }
        catch  (Exception handledException) {
            vSetupError.m_error = handledException.getLocalizedMessage();
            handledException.printStackTrace();
        }
        return overrideSetup;
    }

    /**
     * baseUrl and the countries array are required. The country key is stored as the locale and
     * falls back to an empty string when missing. Each array entry needs language, country, name
     * and url, while default is false when it cannot be read.
     */
    private static VSetupData parseData(JSONObject data,VSetupError vSetupError)
    {
        VSetupData dataSetup = null;

        if (data == null) {
            return null;
        }
        try {
            String baseUrl = data.getString("baseUrl");
            String locale = null;
            try {
                locale = data.getString("country");
            }
            catch (Exception handledException) {
                locale = "";
                handledException.printStackTrace();
            }
            JSONArray langJson = data.getJSONArray("countries");
            ArrayList<VSetupCountry> countries = new ArrayList<VSetupCountry>();

            // A broken entry is skipped with only a stack trace and sets no error, so the list can
            // come back shorter than the array with no message reported.
            for (int i = 0; i < langJson.length(); i++) {
                try {
                    JSONObject countryJsonObject = langJson.getJSONObject(i);
                    if (countryJsonObject != null) {
                        String language = countryJsonObject.getString("language");
                        String country = countryJsonObject.getString("country");
                        String name = countryJsonObject.getString("name");
                        String url = countryJsonObject.getString("url");
                        boolean def = false;
                        try {
                            def = countryJsonObject.getBoolean("default");
                        }
                        catch (Exception handledException) {
                            def = false;
                        }
                        VSetupCountry countrySetup = new VSetupCountry(country,name,language,url,def);
                        countries.add(countrySetup);
                    }
                }
                catch (Exception handledException) {
                    handledException.printStackTrace();
                }
            }
            if (!countries.isEmpty()) {
                // Sorts by language, ignoring case; for example, languages [it, EN, de] become
                // [de, EN, it]. Collections.sort is stable, so entries sharing a language keep
                // their JSON order, and that order decides which entry the loops in
                // getUrlForCountry reach first.
                Collections.sort(countries);
            }
            dataSetup = new VSetupData(baseUrl,locale,countries);
        }
        catch (Exception handledException) {
            vSetupError.m_error = handledException.getLocalizedMessage();
            handledException.printStackTrace();
        }

        return dataSetup;
    }

    /**
     * Returns null for null or empty text, or when the text is not a JSON object. Otherwise it
     * returns an object even if every section is null. getJSONObject throws on a missing section
     * key and skips the sections after it, while a failure inside a section parser is caught there
     * and the next section still runs.
     */
    private static TalrarenAppData parseAppData(String jsonData,VSetupError vSetupError)
    {
        TalrarenAppData talrarenAppData = null;

        if ((jsonData != null) && !jsonData.isEmpty()) {
            try {
                JSONObject jsonRoot = new JSONObject(jsonData);

                // sections parsed before a missing one are kept
                talrarenAppData = new TalrarenAppData();
                talrarenAppData.m_header = parseHeader(jsonRoot.getJSONObject("header"),vSetupError);
                talrarenAppData.m_key = parseKey(jsonRoot.getJSONObject("key"),vSetupError);
                talrarenAppData.m_service = parseService(jsonRoot.getJSONObject("service"),vSetupError);
                talrarenAppData.m_override = parseOverride(jsonRoot.getJSONObject("override"),vSetupError);
                talrarenAppData.m_setupData = parseData(jsonRoot.getJSONObject("data"),vSetupError);
            }
            catch (Exception handledException) {
                vSetupError.m_error = handledException.getLocalizedMessage();
                handledException.printStackTrace();
            }
        }
        return talrarenAppData;
    }

    /**
     * Returns at once, with no callback, when ctx is null. Fetching and parsing run on a new
     * thread. The callback, if given, is posted to the main looper with the parsed data or null,
     * plus the last recorded error; that error can be non-null even when data is returned, because
     * section parsers record partial failures.
     */
    public static void retrieveAppData(Context ctx,TalrarenAppDataCallBack callBack)
    {
        if (ctx == null) {
            return;
        }
        if (gAppFilesDir == null) {
            gAppFilesDir = ctx.getFilesDir().getAbsolutePath();
        }

        new Thread(() ->
        {
            VSetupError vSetupError = new VSetupError();

            String jsonData = TalrarenAppData.getJSONFromServer(TALRAREN_APP_SETUP_URL, vSetupError);
            if ((jsonData != null) && !jsonData.isEmpty()) {
                TalrarenAppData talrarenAppData = TalrarenAppData.parseAppData(jsonData, vSetupError);

                if (talrarenAppData != null) {

                    // Set before the callback is posted, so getData and the static lookups already
                    // see the new data when the callback runs. A failed retrieve leaves any
                    // earlier data in place.
                    gAppData = talrarenAppData;

                    if (callBack != null) {
                        Handler mainHandler = new Handler(ctx.getMainLooper());

                        Runnable myRunnable = () -> callBack.didLoadAppDataCb(gAppData,vSetupError.m_error);
                        mainHandler.post(myRunnable);
                    }
                } else if (callBack != null) {
                    // Text that is not a JSON object reports null data and the parse error.
                    new Handler(ctx.getMainLooper()).post(() -> callBack.didLoadAppDataCb(null,vSetupError.m_error));
                }
            }
            else {
                // Reached when the download threw or did not return a non-empty body; the error
                // holds the exception message, or null for a non-200 status.
                if (callBack != null) {
                    Handler mainHandler = new Handler(ctx.getMainLooper());

                    Runnable myRunnable = () -> callBack.didLoadAppDataCb(null,vSetupError.m_error);
                    mainHandler.post(myRunnable);
                }
            }
        }).start();
    }

    public static TalrarenAppData getData() {
        return gAppData;
    }

    /**
     * find URL for country
     * @param countryCode - the country code
     * @param localeCode - the language code
     * @return  - the country URL to be loaded
     */
    public static String getUrlForCountry(String countryCode,String localeCode)
    {
        String url = null;

        if (gAppData == null) {
            return null;
        }

        // Resolution order: an active override URL is returned as is, with no base URL added.
        // Otherwise three passes run over the sorted list (exact country and language, then
        // language with a blank country, then the first default), and a match yields baseUrl
        // followed by that entry's url.
        if ((gAppData.m_override != null) && (gAppData.m_override.m_active)) {
            return gAppData.m_override.m_url;
        }

        if ((gAppData.m_setupData == null) || (gAppData.m_setupData.m_baseUrl == null) ||
                gAppData.m_setupData.m_baseUrl.isEmpty() ||
                (countryCode == null) || (gAppData.m_setupData.m_countries == null))
        {
            return null;
        }

        // Both sides are lowercased before comparing, so letter case in the request or in the JSON
        // doesn't affect matching.
        localeCode = localeCode.toLowerCase();
        countryCode = countryCode.toLowerCase();

        VSetupCountry countryFound = null;
        for (int i = 0;i < gAppData.m_setupData.m_countries.size();i++) {
            VSetupCountry country = gAppData.m_setupData.m_countries.get(i);
            if (countryCode.equals(country.m_country.toLowerCase()) && localeCode.equals(country.m_language.toLowerCase())) {
                countryFound = country;
                break;
            }
        }

        // Example: with entries {de, DE}, {en, blank}, {it, IT, default}, a request (US, en) fails
        // the exact pass and matches {en, blank} here. A request (US, fr) matches nothing here
        // either and falls to the default {it, IT}.
        if (countryFound == null) {
            //check if is present a lang match without country
            for (int i = 0; i < gAppData.m_setupData.m_countries.size(); i++) {
                VSetupCountry country = gAppData.m_setupData.m_countries.get(i);
                if (localeCode.equals(country.m_language.toLowerCase()) && (country.m_country.trim().isEmpty())) {
                    countryFound = country;
                    break;
                }
            }
        }
        if (countryFound == null) {
            // choose the default
            for (int i = 0;i < gAppData.m_setupData.m_countries.size();i++) {
                VSetupCountry country = gAppData.m_setupData.m_countries.get(i);
                if (country.m_isDefault) {
                    countryFound = country;
                    break;
                }
            }
        }
        if (countryFound != null) {
            // Plain concatenation, so any separator between the base URL and the entry path has to
            // come from those strings themselves.
            url = gAppData.m_setupData.m_baseUrl + countryFound.m_url;
        }
        return url;
    }

    /**
     * Returns null before data has loaded or when the header section failed to parse.
     */
    public static String getUrlLogoHome()
    {
        if ((gAppData == null) || (gAppData.m_header == null)) {
            return null;
        }
        return gAppData.m_header.m_logoUrl;
    }


    /**
     * Tests the URL against the header, search and cart prefixes in that order with a starts-with
     * check. The first match wins, so when one prefix begins another, the earlier action takes the
     * URL. A prefix stays null until its section has been parsed, so before any retrieve every URL
     * gives NONE.
     */
    public static VJS_ACTION findActionInRequest(String url,RequestParams params)
    {
        VJS_ACTION action = VJS_ACTION.VJS_ACTION_NONE;

        if ((url != null) && !url.isEmpty()) {
            if ((gActionHeader != null) && !gActionHeader.isEmpty() && (url.indexOf(gActionHeader) == 0)) {
                if (params != null) {
                    // The action prefix holds one colon, after its scheme, so splitting gives the
                    // scheme, then the rest of the prefix with the action name, then the
                    // parameters. For example, prefix + ":5:abc" yields params {"5", "abc"}, while
                    // a URL with no further colon leaves the holder untouched.
                    String[] components = url.split(":");
                    if (components.length > 2) {
                        params.params = Arrays.copyOfRange(components,2,components.length);
                    }
                }
                return  VJS_ACTION.VJS_ACTION_HEADER;
            }
            if ((gActionSearch != null) && !gActionSearch.isEmpty() && (url.indexOf(gActionSearch) == 0)) {
                if (params != null) {
                    String[] components = url.split(":");
                    if (components.length > 2) {
                        params.params = Arrays.copyOfRange(components,2,components.length);
                    }
                }

                return VJS_ACTION.VJS_ACTION_SEARCH;
            }
            if ((gActionCart != null) && !gActionCart.isEmpty() && (url.indexOf(gActionCart) == 0)) {
                if (params != null) {
                    String[] components = url.split(":");
                    if (components.length > 2) {
                        params.params = Arrays.copyOfRange(components,2,components.length);
                    }
                }
                return VJS_ACTION.VJS_ACTION_CART;
            }
        }
        return action;
    }

    /**
     * Returns the cart's dropCart value, just as getSearchMethodSign returns the search's
     * runSearch value; both give null while data or that section is missing.
     */
    public static String getCartMethodSign()
    {
        if ((gAppData != null) && (gAppData.m_header != null) && (gAppData.m_header.m_cart != null)) {
            return gAppData.m_header.m_cart.m_open;
        }
        return null;
    }

    public static String getSearchMethodSign()
    {
        if ((gAppData != null) && (gAppData.m_header != null) && (gAppData.m_header.m_search != null)) {
            return gAppData.m_header.m_search.m_search;
        }
        return null;
    }

    /**
     * The header, cart and search active flags all report true when data or the section is absent,
     * so callers see true until loaded data says otherwise.
     */
    public static boolean getHeaderActive()
    {
        if ((gAppData != null) && (gAppData.m_header != null)) {
            return gAppData.m_header.m_active;
        }
        return true;
    }

    public static boolean getCartActive()
    {
        if ((gAppData != null) && (gAppData.m_header != null) && (gAppData.m_header.m_cart != null)) {
            return gAppData.m_header.m_cart.m_active;
        }
        return true;
    }

    public static boolean getSearchActive()
    {
        if ((gAppData != null) && (gAppData.m_header != null) && (gAppData.m_header.m_search != null)) {
            return gAppData.m_header.m_search.m_active;
        }
        return true;
    }

    /**
     * Returns the stored, sorted list itself rather than a copy, so its positions are the ones the
     * selected indexes and getCountryForIndex use; null before data loads.
     */
    public static List<VSetupCountry> getLanguages()
    {
        if ((gAppData != null) && (gAppData.setupData() != null)) {
            return gAppData.setupData().countries();
        }
        return null;
    }

    public static int getSelectedCountryIndex() {
        return gSelectedCountryIndex;
    }

    public static void setSelectedCountryIndex(int selectedCountryIndex) {
        TalrarenAppData.gSelectedCountryIndex = selectedCountryIndex;
    }

    public static int getSelectedLocaleIndex() {
        return gSelectedLocaleIndex;
    }

    public static void setSelectedLocaleIndex(int selectedLocaleIndex) {
        TalrarenAppData.gSelectedLocaleIndex = selectedLocaleIndex;
    }

    /**
     * Gives null for a negative index, an index past the end of the list, or missing data, so the
     * initial -1 selection yields null.
     */
    public static VSetupCountry getCountryForIndex(int index)
    {
        VSetupCountry countrySetup = null;
        if ((TalrarenAppData.gAppData != null) && (index >= 0) && (TalrarenAppData.gAppData.m_setupData != null)
                && (TalrarenAppData.gAppData.m_setupData.m_countries != null) &&
                (index < TalrarenAppData.gAppData.m_setupData.m_countries.size()))
        {
            countrySetup = TalrarenAppData.gAppData.m_setupData.m_countries.get(index);
        }
        return countrySetup;
    }

    /**
     * Both selected indexes point into the same countries list. The country code and name come
     * from the entry at the country index, and the language from the entry at the locale index,
     * which may be a different entry.
     */
    public static String getSelectedCountryCode()
    {
        VSetupCountry countrySetup = getCountryForIndex(TalrarenAppData.gSelectedCountryIndex);
        return (countrySetup != null) ? countrySetup.m_country : null;
    }

    public static String getSelectedLocaleCode()
    {
        VSetupCountry countrySetup = getCountryForIndex(TalrarenAppData.gSelectedLocaleIndex);
        return (countrySetup != null) ? countrySetup.m_language : null;
    }

    public static String getSelectedCountryName()
    {
        VSetupCountry countrySetup = getCountryForIndex(TalrarenAppData.gSelectedCountryIndex);
        return (countrySetup != null) ? countrySetup.m_name : null;
    }
}
