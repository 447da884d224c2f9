package lib.com.strava.api;

import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.AppPrefs;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit.converter.BuiltInConverterFactory;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds Retrofit services for the Strava API. Requests go to the server that the
 * prefStravaServerKey setting names, or to stravaBaseUri when it is not set, and carry the
 * access token as a bearer token once one is set.
 */
public class ApiClient {
    private final String authName;
    private volatile String accessToken = null;

    public ApiClient(String authName) {
        this.authName = authName;
    }

    /**
     * The Strava server: the prefStravaServerKey setting, else the stravaBaseUri resource. Always
     * ends with a slash, as Retrofit wants of a base URL.
     */
    public static String getBasePath() {
        String base = AppPrefs.getStringPref(R.string.prefStravaServerKey, null);
        if (base == null || base.isEmpty()) {
            base = App.getAppContext().getString(R.string.stravaBaseUri);
        }
        return base.endsWith("/") ? base : base + "/";
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public <S> S createService(Class<S> serviceClass) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        final String token = accessToken;
                        if (token != null && request.header("Authorization") == null) {
                            request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                        }
                        return chain.proceed(request);
                    }
                })
                .build();

        return new Retrofit.Builder()
                .baseUrl(getBasePath())
                .client(client)
                .addConverterFactory(BuiltInConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(serviceClass);
    }
}
