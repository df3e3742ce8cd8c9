package com.belrivio.implayer.listener;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

/**
 * Retrofit service for OpenSubtitles' REST search; the base URL ends in "/search/". The query is
 * passed already encoded ("the%20movie"). Both answers are a JSON array of results.
 */
public interface OpenSubtitlesApi {

    String X_USER_AGENT = "X-User-Agent: iMPlayer";

    @Headers(X_USER_AGENT)
    @GET("query-{query}/sublanguageid-{language}")
    Call<ResponseBody> searchMovie(@Path(value = "query", encoded = true) String query, @Path("language") String language);

    @Headers(X_USER_AGENT)
    @GET("episode-{episode}/query-{query}/season-{season}/sublanguageid-{language}")
    Call<ResponseBody> searchEpisode(@Path(value = "query", encoded = true) String query, @Path("episode") int episode,
                                     @Path("season") int season, @Path("language") String language);
}
