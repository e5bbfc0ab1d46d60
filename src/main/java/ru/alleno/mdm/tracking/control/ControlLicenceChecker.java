/*
 * Runs a licence check off the main thread and hands the result to a delegate on the main thread.
 * doInBackground builds a Retrofit worker over a single OkHttp client and sends a GET to the
 * control-usage path with the configuration name. It reads the answer as a boolean. A successful
 * answer or an HTTP 400 is stored in private SharedPreferences. Any other failure returns the
 * stored value instead, which is false when nothing was stored yet.
 */
package ru.alleno.mdm.tracking.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.alleno.apnetworking.NetworkHTTPClient;
import ru.alleno.apnetworking.utils.Url;

public class ControlLicenceChecker extends AsyncTask<Integer, Void, AtomicBoolean> {

    public interface AsyncResponse {
        void processFinish(AtomicBoolean output, Context context);
    }

    private AsyncResponse _delegate = null;

    private Context _context;
    private String _configurationName;
    private final OkHttpClient _client;

    /**
     * Name of the preferences file that holds the single "LICENSE_STATUS" flag.
     */
    private static final String LICENSE_STATE = "CONTROL_LICENSE_STATE";


    public ControlLicenceChecker(Context context, String configurationName, AsyncResponse delegate) {
        this._context = context;
        this._configurationName = configurationName;

        this._delegate =  delegate;

        this._client = new NetworkHTTPClient().get(context);
    }

    private IControl createWorker(String endpointURL){
        // Lenient parsing accepts loosely formatted JSON, such as a bare top-level value.
        Gson gson = new GsonBuilder().setLenient().create();
        // The empty-body factory is registered first, so it sees each response before Gson and
        // passes non-empty bodies on to it.
        return new Retrofit.Builder().
                client(_client).
                baseUrl(endpointURL).
                addConverterFactory(new NullOnEmptyConverterFactory()).
                addConverterFactory(GsonConverterFactory.create(gson)).build().
                create(IControl.class);
    }

    @Override
    protected AtomicBoolean doInBackground(Integer... integers) {
        AtomicBoolean result = new AtomicBoolean();
        try {
            IControl executor = createWorker(Url.URLs.get(0));
            // A null body, including one nulled by the empty-body converter, makes getAsBoolean
            // throw a NullPointerException, which falls to the general catch.
            result.set(((JsonPrimitive) executor.getControlUsing(Url.CONTROL_USAGE, _configurationName).execute().body()).getAsBoolean());
            // The cache is written only after the response has parsed.
            saveInCache(result.get());
        }
        catch (HttpException err){
            // A 400 response is stored as "no licence"; other failures fall back to the cached state
            if (err.code() == 400) {
                result.set(false);
                saveInCache(result.get());
            }
            else {
                result = getCachedValue();
            }
        }
        catch (Exception err) {
            // Network, parsing and cast errors all end here and reuse the last stored answer.
            result = getCachedValue();
        }
        return result;
    }

    private AtomicBoolean getCachedValue()
    {
        SharedPreferences licenseState = _context.getSharedPreferences(LICENSE_STATE, Context.MODE_PRIVATE);
        return new AtomicBoolean(licenseState.getBoolean("LICENSE_STATUS", false));
    }

    private void saveInCache(boolean valueToSave){
        SharedPreferences licenseState = _context.getSharedPreferences(LICENSE_STATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = licenseState.edit();
        editor.putBoolean("LICENSE_STATUS", valueToSave);
        // apply writes to disk later, but the in-memory preferences change at once, so a later
        // getCachedValue already sees the new value.
        editor.apply();
    }

    @Override
    protected void onPostExecute(AtomicBoolean res) {
        // Runs on the main thread and passes the context back with the result.
        _delegate.processFinish(res, _context);
    }

    // Yields null for an empty response body instead of passing it to the next converter
    private class NullOnEmptyConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // The next converter registered after this factory, which here is Gson.
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    // contentLength is -1 when the size is unknown, so such bodies still reach the
                    // delegate.
                    if (body.contentLength() == 0) return null;
                    return delegate.convert(body);
                }
            };
        }
    }

}
