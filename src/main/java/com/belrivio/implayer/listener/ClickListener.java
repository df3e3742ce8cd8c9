/*
 * Declares the portal calls as Retrofit methods returning raw ResponseBody calls, so the caller
 * parses the JSON itself. The handshake comes first: its token goes into the Authorization header
 * of every later call, and its random value goes into getProfile's signature. So getProfile must
 * follow the handshake, before any list or link request. Each @GET path holds the fixed query
 * parts, and Retrofit appends the @Query values after them.
 */
package com.belrivio.implayer.listener;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Query;

/**
 * Retrofit service for the Stalker/Ministra portal. The base URL is the portal's ".../server/"
 * folder. Every call sends the Referer, Host and Cookie ("mac=...") headers; all but the
 * handshake also send the "Bearer <token>" from the handshake.
 */
public interface ClickListener {

    String USER_AGENT = "User-Agent: Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";
    String X_USER_AGENT = "X-User-Agent: Model: MAG250; Link: WiFi";

    /** Reply {"js":{"token":..,"random":..}}. */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=stb&action=handshake&token=&JsHttpRequest=1-xml")
    Call<ResponseBody> handshake(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies);

    /** signature: CryptoUtils.getSignature(mac, random); timestamp: unix seconds. */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=stb&action=get_profile&hd=1&stb_type=MAG250&auth_second_step=1&JsHttpRequest=1-xml")
    Call<ResponseBody> getProfile(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies,
                                  @Header("Authorization") String authorization, @Query("signature") String signature,
                                  @Query("timestamp") String timestamp);

    /** Reply {"js":[{"id":..,"title":..},...]}. */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=itv&action=get_genres&JsHttpRequest=1-xml")
    Call<ResponseBody> getGenres(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies,
                                 @Header("Authorization") String authorization);

    /** Reply {"js":{"data":[{"id","name","cmd","tv_genre_id","tv_archive",...},...]}}. */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=itv&action=get_all_channels&JsHttpRequest=1-xml")
    Call<ResponseBody> getAllChannels(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies,
                                      @Header("Authorization") String authorization);

    /** Reply {"js":[{"f_mysql":"yyyy-MM-dd",...},...]}. */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=epg&action=get_week&JsHttpRequest=1-xml")
    Call<ResponseBody> getEpgDates(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies,
                                   @Header("Authorization") String authorization);

    /** One channel's programmes of one date; reply {"js":{"data":[...]}}. */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=epg&action=get_simple_data_table&JsHttpRequest=1-xml")
    Call<ResponseBody> getArchivePrograms(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies,
                                          @Header("Authorization") String authorization, @Query("date") String date,
                                          @Query("ch_id") String channelId, @Query("p") String page);

    /** Live link; cmd is the channel's Base64 command. Reply {"js":{"id":..,"cmd":"ffmpeg <url>"}}. */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=itv&action=create_link&series=&forced_storage=undefined&disable_ad=0&download=0&JsHttpRequest=1-xml")
    Call<ResponseBody> createLink(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies,
                                  @Header("Authorization") String authorization, @Query("cmd") String cmd);

    /** Archive link; cmd is "auto%20/media/<id>.mpg", already encoded. Reply {"js":{"cmd":"ffmpeg <url>"}}. */
    @Headers({USER_AGENT, X_USER_AGENT})
    @GET("load.php?type=tv_archive&action=create_link&series=&forced_storage=&disable_ad=0&download=0&JsHttpRequest=1-xml")
    Call<ResponseBody> createArchiveLink(@Header("Referer") String referer, @Header("Host") String host, @Header("Cookie") String cookies,
                                         @Header("Authorization") String authorization, @Query(value = "cmd", encoded = true) String cmd);
}
