/*
 * Builds and hands out Retrofit 1 REST clients for the app's back ends: a versioned parking
 * backend, a shared-parking backend, an accounts service, the Google Places API, and geolocation
 * and itinerary endpoints, plus session clients bound to any URL. Each getter pairs a Jackson
 * ObjectMapper with a RestAdapter and, for most services, caches the generated proxy in a static
 * field so later calls reuse it. The session getter instead builds a fresh proxy on every call but
 * shares one cookie-keeping HTTP client. Request interceptors inject fixed or caller-supplied
 * query parameters and headers, and every base URL passes through host(), so one system property
 * can redirect them all.
 */
package com.qualeren.qualeren.network;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.squareup.okhttp.OkHttpClient;
import com.qualeren.qualeren.App;
import com.qualeren.qualeren.R;
import com.qualeren.qualeren.model.PBPPoi;
import com.qualeren.qualeren.model.itinerary.Drawing;
import com.qualeren.qualeren.model.itinerary.Geoloc;
import com.qualeren.qualeren.model.itinerary.SearchRod;
import com.qualeren.qualeren.model.place.Detail;
import com.qualeren.qualeren.model.place.Places;
import com.qualeren.qualeren.model.sharedparking.InfoForOpening;

import java.net.CookieManager;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.JacksonConverter;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public class ApiManager {

    private static final String ENDPOINT = host("https://mobilebackend.parking.example/v" + Integer.toString(App.getWebServicesVersion()) + "/applications");

    /**
     * When the system property "qualeren.backend" is set (e.g. "http://127.0.0.1:8080", a local stand-in
     * server), it replaces the scheme and host of the base URLs below; unset, they stay as written.
     */
    private static String host(String url) {
        String backend = System.getProperty("qualeren.backend");
        return backend == null ? url : url.replaceFirst("^https?://[^/]+", backend);
    }

    /**
     * Cached proxy, created on the first call to getBaseApiManager and returned unchanged
     * afterwards.
     */
    private static BaseApiManagerService sBaseApiManagerService;
    public static BaseApiManagerService getBaseApiManager() {
        if (sBaseApiManagerService == null) {
            // JSON content to POJO converter
            final ObjectMapper mapper = new ObjectMapper();
            // Fields of any visibility are read and written directly, so model classes need no
            // getters or setters for conversion.
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            // Java camelCase fields map to snake_case JSON keys; for example, a field lastCheck
            // matches the JSON key last_check.
            mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
            // Null fields are left out of serialized request bodies.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // Keys in a response that have no matching field are ignored instead of making the
            // conversion fail.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // Always uses country path 1, the same path getCountryEndpointCode returns for fr or
            // for any unknown country; getTermsUrl picks the path from the last location instead.
            final String endPoint = ENDPOINT + "/1";
            final RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(endPoint)
                    .setConverter(new JacksonConverter(mapper))
                    .build();
            // Retrofit generates the implementation from the interface annotations; relative paths
            // such as /garages.json are resolved against endPoint.
            sBaseApiManagerService = adapter.create(BaseApiManagerService.class);
        }
        return sBaseApiManagerService;
    }

    private static AccountApiManagerService sAccountApiManagerService;
    public static AccountApiManagerService getAccountApiManager() {
        if (sAccountApiManagerService == null) {
            // JSON content to POJO converter
            final ObjectMapper mapper = new ObjectMapper();
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            // Unlike the base client, no naming strategy is set here, so JSON keys must match the
            // field names exactly.
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            final String endPoint = host("https://accounts.backend.example");

            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // Added to every request this adapter sends, including postAccountInfo.
                    request.addHeader("Content-Type", "application/x-www-form-urlencoded");
                }
            };

            final RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(endPoint)
                    .setConverter(new JacksonConverter(mapper))
                    .setRequestInterceptor(requestInterceptor)
                    .build();
            sAccountApiManagerService = adapter.create(AccountApiManagerService.class);
        }
        return sAccountApiManagerService;
    }

    /**
     * The path comes from the last location and the locale from the device settings, so the two
     * can differ. For example, last location GB on a device with a German locale gives
     * ENDPOINT/5/terms?locale=de.
     */
    public static String getTermsUrl() {
        return ENDPOINT + "/" + getCountryEndpointCode(App.getLastLocation()) + "/terms?locale=" + Locale.getDefault().getCountry().toLowerCase();
    }

    private static String getCountryEndpointCode(String countryCode) {
        // The table is rebuilt on every call and is never cached.
        Map<String, String> codes = new HashMap<>(8);
        codes.put("fr", "1");
        codes.put("be", "2");
        codes.put("ca", "3");
        codes.put("lu", "4");
        codes.put("gb", "5");
        codes.put("de", "6");
        codes.put("us", "7");
        codes.put("es", "8");

        // Lowercasing makes FR and fr equivalent; a null code stays null, and the HashMap lookup
        // treats it as absent.
        String code = (countryCode != null) ? countryCode.toLowerCase() : null;
        // A null code, or one missing from the table, falls back to 1; for example, it yields 1
        // and GB yields 5.
        return codes.containsKey(code) ? codes.get(code) : "1";
    }

    /**
     * Built once on first need and then shared by every session proxy, so the CookieManager inside
     * keeps cookies across calls and across different base paths.
     */
    private static OkClient sClient;
    /**
     * Unlike the other getters, this builds a new adapter and proxy on every call, bound to the
     * given base path and query string; only the HTTP client persists between calls.
     */
    public static SessionApiManagerService getSessionApiManager(String path, final String param) {

        if (sClient == null) {
            final OkHttpClient client = new OkHttpClient();
            final CookieManager cookieManager = new CookieManager();
            client.setCookieHandler(cookieManager);
            sClient = new OkClient(client);
        }

        // JSON content to POJO converter
        final ObjectMapper mapper = new ObjectMapper();
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // The param string is split each time a request is sent. For example, a=1&b adds
                // a=1 and b with an empty value, and for a=1=2 only the text between the first and
                // second = becomes the value.
                String[] paramCouple = param.split("&");
                for(int i = 0; i < paramCouple.length; ++i) {
                    String[] paramKeyValue = paramCouple[i].split("=");
                    request.addQueryParam(paramKeyValue[0], paramKeyValue.length > 1 ? paramKeyValue[1] : "");
                }
            }
        };

        final RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(path)
                .setConverter(new JacksonConverter(mapper))
                .setClient(sClient)
                .setRequestInterceptor(requestInterceptor)
                .build();

        return adapter.create(SessionApiManagerService.class);
    }

    private static SharedParkingApiManagerService sSharedParkingApiManagerService;
    public static SharedParkingApiManagerService getSharedParkingApiManager() {
        if (sSharedParkingApiManagerService == null) {
            // JSON content to POJO converter
            final ObjectMapper mapper = new ObjectMapper();
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            // Unlike ENDPOINT, this URL has no version segment and no country path.
            final String endPoint = host("https://mobilebackend.parking.example/costationnement");
            final RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(endPoint)
                    .setConverter(new JacksonConverter(mapper))
                    .build();
            sSharedParkingApiManagerService = adapter.create(SharedParkingApiManagerService.class);
        }
        return sSharedParkingApiManagerService;
    }

    private static PlacesApiManagerService sPlacesApiManagerService;
    public static PlacesApiManagerService getPlacesApiManager() {
        if (sPlacesApiManagerService == null) {
            // JSON content to POJO converter
            final ObjectMapper mapper = new ObjectMapper();
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // The key is read from resources for every request, so App.getContext() must
                    // be available when a request is sent, not only when the adapter is built.
                    request.addQueryParam("key", App.getContext().getString(R.string.api_server_key));
                }
            };

            final RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(host("https://maps.googleapis.com/maps/api/place"))
                    .setConverter(new JacksonConverter(mapper))
                    .setRequestInterceptor(requestInterceptor)
                    .build();
            sPlacesApiManagerService = adapter.create(PlacesApiManagerService.class);
        }
        return sPlacesApiManagerService;
    }

    private static GeolocApiManagerService sGeolocApiManagerService;
    public static GeolocApiManagerService getGeolocApiManager() {
        if (sGeolocApiManagerService == null) {
            // JSON content to POJO converter
            final ObjectMapper mapper = new ObjectMapper();
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            final RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(host("http://api2.itransports.fr/geoloc/get_point/"))
                    .setConverter(new JacksonConverter(mapper))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            // These fixed parameters are appended to every getGeoloc request,
                            // alongside the entries of the caller's QueryMap.
                            request.addQueryParam("key", "YOUR_ITRANSPORTS_API_KEY");
                            request.addQueryParam("mode", "A,C");
                            request.addQueryParam("return", "json");
                            request.addQueryParam("type_recherche", "C");
                            request.addQueryParam("nb_res", "30");
                        }
                    })
                    .build();

            sGeolocApiManagerService = adapter.create(GeolocApiManagerService.class);
        }
        return sGeolocApiManagerService;
    }

    private static SearchApiManagerService sSearchApiManagerService;
    public static SearchApiManagerService getSearchApiManager() {
        if (sSearchApiManagerService == null) {
            // JSON content to POJO converter
            final ObjectMapper mapper = new ObjectMapper();
            mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            final RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(host("http://api2.itransports.fr/itineraires/"))
                    .setConverter(new JacksonConverter(mapper))
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            // Every search request gets the key and return=json; the per-call
                            // parameters come from the SearchApiManagerService methods.
                            request.addQueryParam("key", "YOUR_ITRANSPORTS_API_KEY");
                            request.addQueryParam("return", "json");
                        }
                    })
                    .build();

            sSearchApiManagerService = adapter.create(SearchApiManagerService.class);
        }
        return sSearchApiManagerService;
    }

    /**
     * Methods that return Response run synchronously on the calling thread and give back the raw
     * response without the Jackson converter. getPBPPoi is asynchronous, and its JSON list is
     * converted to PBPPoi objects through the snake_case mapper.
     */
    public interface BaseApiManagerService {
        /**
         * lastCheck is sent as the last_check query parameter.
         */
        @GET("/garages.json")
        Response getParkings(@Query("last_check") String lastCheck);

        @GET("/availabilities.json")
        Response getAvailabilities();

        @GET("/territories.json")
        Response getTerritories();

        @GET("/pay_by_phone_pois.json")
        void getPBPPoi(Callback<List<PBPPoi>> callback);
    }

    public interface SharedParkingApiManagerService {
        /**
         * Credentials, locale and country are all sent as query parameters of a GET; the callback
         * receives the raw response unconverted.
         */
        @GET("/login")
        void connect(@Query("email") String email,
                     @Query("password") String password,
                     @Query("locale") String language,
                     @Query("country") String country,
                     Callback<Response> callback);

        /**
         * The InfoForOpening body is serialized by the snake_case mapper, with null fields
         * omitted.
         */
        @POST("/open_door")
        void openBarrier(@Body InfoForOpening jsonData, Callback<Response> callback);
    }

    public interface PlacesApiManagerService {
        @GET("/autocomplete/json")
        void getPlaces(@Query("input") String searchKey,
                       @Query("language") String language,
                       @Query("types") String types,
                       Callback<Places> callback);

        /**
         * Calls the same endpoint as the three-argument overload, adding location and radius query
         * parameters.
         */
        @GET("/autocomplete/json")
        void getPlaces(@Query("input") String searchKey,
                       @Query("language") String language,
                       @Query("types") String types,
                       @Query("location") String location,
                       @Query("radius") String radius,
                       Callback<Places> callback);

        /**
         * The placeid value selects one place, and the reply is converted to Detail.
         */
        @GET("/details/json")
        void getDetail(@Query("placeid") String placeId,
                       Callback<Detail> callback);
    }

    public interface GeolocApiManagerService {
        /**
         * The caller's map entries become query parameters, sent together with the fixed ones the
         * interceptor adds.
         */
        @GET("/")
        void getGeoloc(@QueryMap Map<String, String> params,
                       Callback<Geoloc> callback);
    }

    public interface SearchApiManagerService {
        /**
         * This method and next both call get_rod/ and differ only in which id they send:
         * rod_associate with a journey id here, rodid to continue from an earlier result.
         */
        @GET("/get_rod/")
        void init(@Query("action") String action,
                  @Query("rod_associate") String journeyId,
                  Callback<SearchRod> callback);

        @GET("/get_rod/")
        void next(@Query("action") String action,
                  @Query("rodid") String rodid,
                  Callback<SearchRod> callback);

        /**
         * Takes the rodid of a result together with guid and format, and the reply is converted to
         * Drawing.
         */
        @GET("/get_drawings/")
        void drawings(@Query("rodid") String rodid,
                      @Query("guid") String guid,
                      @Query("format") String format,
                      Callback<Drawing> callback);

        /**
         * This overload starts a search from coordinates and times; the entries of usersParams are
         * added as further query parameters next to the named ones.
         */
        @GET("/get_rod/")
        void init(@Query("action") String action,
                      @Query("lang") String lang,
                      @Query("fromLat") String fromLat,
                      @Query("fromLong") String fromLong,
                      @Query("toLat") String toLat,
                      @Query("toLong") String toLong,
                      @Query("start") String start,
                      @Query("end") String end,
                      @QueryMap Map<String, String> usersParams,
                      Callback<SearchRod> callback);
    }


    /**
     * Paths resolve against the base path given to getSessionApiManager, and every request also
     * carries the query pairs parsed from its param string.
     */
    public interface SessionApiManagerService {
        @GET("/")
        void getSessionInfo(Callback<Response> callback);

        /**
         * format=json is written into the path itself, and the interceptor's parameters are added
         * after it.
         */
        @GET("/?format=json")
        void getSessionInfoWithoutSlash(Callback<Response> callback);

        /**
         * The map is sent as a form-encoded body, while the interceptor's pairs still go into the
         * query string.
         */
        @FormUrlEncoded
        @POST("/")
        void postSessionInfo(@FieldMap Map<String, String> params, Callback<Response> callback);
    }

    public interface AccountApiManagerService {

        /**
         * Posts the map as form fields to AppHTTP.php; the account interceptor also sets the form
         * Content-Type header.
         */
        @FormUrlEncoded
        @POST("/AppHTTP.php")
        void postAccountInfo(@FieldMap Map<String, String> params, Callback<Response> callback);
    }
}
