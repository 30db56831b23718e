/*
 * Process-wide entry point for HTTP and image loading over Volley. initNetworkHandler must run
 * first. It builds the request queue (disk-cached with a one-week extension when external storage
 * is mounted) and an ImageLoader on its own queue with a BitmapLruCache. It stores them in static
 * fields that getInstance, clearCache and every request share. The get and post methods build a
 * StringRequest that adds the session Cookie header, decides cacheability per URL, optionally
 * drops the cached copy, and reports results to a NetworkListener. The overloads that take a
 * BaseNetworkFragment also drive its LOADING, DONE and FAILURE views.
 */
package velrono.pz.com.xfmoney.net;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import velrono.pz.com.xfmoney.R;
import velrono.pz.com.xfmoney.api.XFMoneyApi;
import velrono.pz.com.xfmoney.net.utils.LogUtils;
import velrono.pz.com.xfmoney.net.utils.MemoryUtils;
import velrono.pz.com.xfmoney.utils.XFMoneyUtils;

import java.io.File;
import java.util.Map;

public class NetworkHandler {

    /**
     * These fields are static, so a second initNetworkHandler call replaces the instance, queues
     * and caches for all callers.
     */
    private static NetworkHandler mInstance;
    private static RequestQueue mRequestQueue;
    private static Context mContext;
    private static ImageLoader mImageLoader;
    private static BitmapLruCache mImageCache;

    public static void initNetworkHandler(Context context){
        mInstance = new NetworkHandler(context);
    }

    /**
     * Throws until initNetworkHandler has run; it never creates the instance itself.
     */
    public static NetworkHandler getInstance(){
        if(mInstance == null){
            throw new IllegalArgumentException("networkhandler must be inited before used");
        }
        return mInstance;
    }
    private NetworkHandler(Context context){
        // Only an application context is stored, so the static field keeps no reference to an
        // Activity passed in.
        if(context instanceof Application){
            mContext = context;
        }else{
            mContext = context.getApplicationContext();
        }

        // The memory image cache gets a tenth of this figure; for example, 64,000,000 gives
        // 6,400,000. BitmapLruCache counts in bytes, and a result of zero makes its constructor
        // throw.
        int runtimeMemory = (int)MemoryUtils.getRuntimeMemory();
        //use default 1/10 of runtime cache size
        int maxCacheSize = runtimeMemory/10;

        //if there doesn't have sdcard, use default cache files directory
        //otherwise use sdcard to store cache files and images.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Everything lives under <external storage>/<package name>: responses go in /cache,
            // capped at 104,857,600 bytes, and images go in /images.
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mContext.getPackageName();
            File cacheDirectory = new File(rootPath + "/cache");
            mRequestQueue = new RequestQueue(new LongExpireDiskBaseCache(cacheDirectory, 100 * 1024 * 1024)
                    , new BasicNetwork(new HurlStack()));
            // Images use a separate queue from Volley.newRequestQueue, which starts itself and has
            // Volley's default disk cache, so image traffic never passes through mRequestQueue.
            mImageLoader = new ImageLoader(Volley.newRequestQueue(context)
                    , (mImageCache = new BitmapLruCache(maxCacheSize, rootPath + "/images")));
        }else{
            // Without external storage, Volley's default queue and the memory-only image cache are
            // used.
            mRequestQueue = Volley.newRequestQueue(context);
            mImageLoader = new ImageLoader(Volley.newRequestQueue(context)
                    , (mImageCache = new BitmapLruCache(maxCacheSize)));
        }

        // A queue built by hand, as in the first branch, dispatches nothing until it is started.
        if(mRequestQueue != null) {
            mRequestQueue.start();
        }
    }

    /**
     * Removes the cached response stored under the URL only when removeCache is true and
     * XFMoneyUtils.isNetworkAvailable also returns true.
     */
    private void shouldRemoveCache(String url, boolean removeCache){
        if(XFMoneyUtils.isNetworkAvailable(mContext) && removeCache){
            mRequestQueue.getCache().remove(url);
        }
    }

    /**
     * Fire-and-forget GET. The response body or the VolleyError goes to listener if it is
     * non-null, on the thread Volley delivers to, which is the main thread by default.
     */
    public void get(final String url, final NetworkListener listener, boolean removeCache){
        LogUtils.log("get with no host " + url);
        shouldRemoveCache(url, removeCache);
        StringRequest stringRequest = new StringRequest(Request.Method.GET
                , url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if(listener != null) {
                    listener.networkSuccess(s);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(listener != null) {
                    listener.networkFailure(volleyError);
                }
                LogUtils.log("error : " + volleyError.getLocalizedMessage());
            }
        }){
            // Volley's default header map is empty, so SessionHandler replaces it with a new map
            // that holds the Cookie.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = super.getHeaders();
                header = SessionHandler.addHeader(mContext, header);
                return header;
            }
        };

        // XFMoneyApi decides per URL whether the response enters the disk cache.
        stringRequest.setShouldCache(XFMoneyApi.shouldCacheUrl(url));

        mRequestQueue.add(stringRequest);

        // Logging calls getHeaders again, which builds a fresh cookie string.
        logRequestInfo(stringRequest, "get with no host");
    }


    /**
     * Same as the plain GET, plus host view updates. LOADING is set before the request is queued,
     * and the listener runs before DONE, so isContentEmpty sees the data the listener stored.
     */
    public void get(final String url, final NetworkListener listener
            , final BaseNetworkFragment host, boolean removeCache){
        if(host != null) {
            host.setNetworkStatus(NetworkStatus.NETWORK_STATUS_LOADING);
        }
        LogUtils.log("get with host " + url);

        //key like url.jsp?a=b&aa=bb info representing the path
        shouldRemoveCache(url, removeCache);
        StringRequest stringRequest = new StringRequest(Request.Method.GET
                , url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if(listener != null) {
                    listener.networkSuccess(s);
                }

                if(host != null) {
                    host.setNetworkStatus(NetworkStatus.NETWORK_STATUS_DONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(listener != null) {
                    listener.networkFailure(volleyError);
                }

                if(host!= null) {
                    host.setNetworkStatus(NetworkStatus.NETWORK_STATUS_FAILURE);
                }
                LogUtils.log("error : " + volleyError.getLocalizedMessage());
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = super.getHeaders();
                header = SessionHandler.addHeader(mContext, header);
                return header;
            }
        };

        stringRequest.setShouldCache(XFMoneyApi.shouldCacheUrl(url));
        mRequestQueue.add(stringRequest);

        logRequestInfo(stringRequest, "get with host");
    }

    /**
     * POST variant: params become the form-encoded body through getParams, and a null or empty map
     * sends no body.
     */
    public void post(final String url
            , final Map<String, String> params, final NetworkListener listener
            , boolean removeCache){
        LogUtils.log("post with no host " + url);
        //key like url.jsp?a=b&aa=bb info representing the path
        shouldRemoveCache(url, removeCache);
        StringRequest stringRequest = new StringRequest(Request.Method.POST
                , url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if(listener != null) {
                    listener.networkSuccess(s);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(listener != null) {
                    listener.networkFailure(volleyError);
                }
                LogUtils.log("error : " + volleyError.getLocalizedMessage());
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = super.getHeaders();
                header = SessionHandler.addHeader(mContext, header);
                return header;
            }
        };

        stringRequest.setShouldCache(XFMoneyApi.shouldCacheUrl(url));
        mRequestQueue.add(stringRequest);

        logRequestInfo(stringRequest, "post with no host");
    }

    /**
     * POST with host view updates, in the same order as the GET with host: listener first, then
     * DONE or FAILURE.
     */
    public void post(final String url
            , final Map<String, String> params, final NetworkListener listener, final BaseNetworkFragment host
            , boolean removeCache){
        if(host != null) {
            host.setNetworkStatus(NetworkStatus.NETWORK_STATUS_LOADING);
        }
        LogUtils.log("post with host " + url);

        shouldRemoveCache(url, removeCache);

        StringRequest stringRequest = new StringRequest(Request.Method.POST
                , url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                if(listener != null) {
                    listener.networkSuccess(s);
                }
                if(host != null) {
                    host.setNetworkStatus(NetworkStatus.NETWORK_STATUS_DONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if(listener != null) {
                    listener.networkFailure(volleyError);
                }
                if(host != null) {
                    host.setNetworkStatus(NetworkStatus.NETWORK_STATUS_FAILURE);
                }
                LogUtils.log("error : " + volleyError.getLocalizedMessage());
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = super.getHeaders();
                header = SessionHandler.addHeader(mContext, header);
                return header;
            }
        };

        stringRequest.setShouldCache(XFMoneyApi.shouldCacheUrl(url));

        mRequestQueue.add(stringRequest);
        logRequestInfo(stringRequest, "post with host");
    }

    /**
     * Shows default_loading until the image arrives and default_error if it fails. ImageLoader
     * asks mImageCache first, so memory or disk hits skip the network.
     */
    public void setImage(String imageUrl, ImageView imageTarget){
        mImageLoader.get(imageUrl, ImageLoader.getImageListener(imageTarget
                , R.drawable.default_loading, R.drawable.default_error));
    }

    public void setImage(String imageUrl, ImageView imageTarget, int defaultMipmap, int errorMipmap){
        // Ids of zero or below fall back to the defaults; for example, (url, view, 0, 0) behaves
        // like the two-argument call.
        defaultMipmap = defaultMipmap <= 0 ? R.drawable.default_loading : defaultMipmap;
        errorMipmap = errorMipmap <= 0 ? R.drawable.default_error : errorMipmap;
        mImageLoader.get(imageUrl, ImageLoader.getImageListener(imageTarget
                , defaultMipmap, errorMipmap));
    }

    /**
     * Receives the result of a request: the body on success or the VolleyError on failure.
     */
    public interface NetworkListener{
        void networkSuccess(String response);
        void networkFailure(VolleyError volleyError);
    }

    /**
     * Clears the response cache and the image cache in memory and on disk. Any exception is caught
     * and ignored, such as the NullPointerException when this is called before initNetworkHandler.
     * A throw from the first clear skips the second.
     */
    public static void clearCache(){
        try{
            mRequestQueue.getCache().clear();
            mImageCache.clear(true);
        }catch(Exception  e){}
    }

    /**
     * If getHeaders throws AuthFailureError, the stack trace is printed and only the URL is
     * logged.
     */
    private static void logRequestInfo(StringRequest request, String extraInfo){
        String info = extraInfo + " : ";
        info += request.getUrl();
        try {
            info += ("; headers : " + request.getHeaders());
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }
        LogUtils.log(info);
    }
}
