/*
 * Supplies a JavaScript snippet as a string, preferring a copy fetched from the server over the
 * one built into the class. The constructor starts a fetch and then reads the current value.
 * getKeepmarkJs serves the in-memory copy first, then the one stored in the KEEP_PREFS shared
 * preferences, then the built-in default. A successful fetch is trimmed and has a trailing
 * semicolon dropped. saveKeepmark then writes it to both the field and the preferences, so later
 * instances start from the stored copy. The optional listener passed to updateKeepmarkJs hears of
 * success or failure only after that save.
 */
package com.calnozo.goldfinger.utils.keep;

import android.content.Context;
import android.support.annotation.Nullable;

import com.calnozo.goldfinger.KeepApplication;
import com.calnozo.goldfinger.api.OutlandApi;
import com.calnozo.goldfinger.utils.logging.KLog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Provides the keepmark javascript code, cached in shared preferences.
 */
public class KeepMarkHandler {

    /**
     * Fallback script used whenever no fetched copy is stored; it ends without a semicolon, the
     * same form updateKeepmarkJs gives to fetched scripts.
     */
    private static final String DEFAULT_KEEPMARK_JS =
            "!function(e,t){var n,i=t.body,r=String.prototype.indexOf,a=String.prototype.trim,o={status:\"\",title:\"\",url:\"\",canonicalUrl:\"\",imgs:void 0},s={},l=[],c=0,h=100,u=100,g=.25,d=[\"sprite\",\"spacer\"],f=0,p=[\"doubleclick.net\"],m=0,w=\"https://bookmarkhub.example\",v=function(t,n){var i,r=\"subject=\"+encodeURIComponent(t),a=new XMLHttpRequest;if(\"withCredentials\"in a)a.open(\"POST\",w+\"/service/1.0/event/track\",!0),a.setRequestHeader(\"Content-Type\",\"application/x-www-form-urlencoded\");else{if(\"undefined\"==typeof XDomainRequest)return;a=new XDomainRequest,a.open(\"POST\",w+\"/service/1.0/event/track\")}n||(n={}),n.browser=e.navigator.userAgent,n.url=e.location.href;for(i in n)n.hasOwnProperty(i)&&(r+=\"&data[\"+encodeURIComponent(i)+\"]=\"+encodeURIComponent(JSON.stringify(n[i])));a.send(r)},I=e.__keep__={init:function(){var n;f=d.length,m=p.length,n=e.location.host,(-1===r.call(n,\"bookmarkhub.example\")||0===r.call(n,\"blog.bookmarkhub.example\"))&&(v(\"keepmark:loaded\"),o.title=t.title,o.url=e.location.href,o.canonicalUrl=I.getCanonicalUrl(),o.status=\"started\",I.findImages(function(e){e.sort(function(e,t){return t.width-e.width}),o.imgs=e,o.status=\"complete\"}))},data:function(){return JSON.stringify(o)},absUrlForImage:function(e){var t;return e=e.replace(/^\\s+/,\"\").replace(/\\s+$/,\"\"),/^http(s?):/.test(e)?e:(t=new Image,t.src=e,e=t.src)},getCanonicalUrl:function(){var e,n=t.querySelector('link[rel=\"canonical\"]');return n&&n.hasOwnProperty(\"href\")&&(e=a.call(n.href),-1===r.call(n.href,\" \"))?e:\"\"},getLoadedImages:function(){var e,n,i,r,a=t.images,o=[];for(e=a.length;--e>=0;)n=a[e],i=n.src,i&&!I.isURLBlacklisted(i)&&(!s[i]||!s[i].width&&n.width)&&(r={src:i,width:n.naturalWidth||n.width,height:n.naturalHeight||n.height},s[i]=r,I.isValidDimensions(r.width,r.height)&&o.push(r));return o},getOGImages:function(){var e,n,i,r,a=[];for(e=t.querySelectorAll('meta[property=\"og:image\"]'),i=e.length;--i>=0;)n=e[i].getAttribute(\"content\"),n=I.absUrlForImage(n),n&&!I.isURLBlacklisted(n)&&(s[n]?s[n].og=!0:(r={src:n,width:0,height:0,og:!0},s[n]=r,a.push(r)));return a},getRawImages:function(){var e,t,n,r,a=[];for(e=i.innerHTML.match(/([\\w\\d\\-\\/\\:\\.]*\\.(jpg|jpeg|png|gif))/gi)||[],n=e.length;--n>=0;)t=e[n],t=I.absUrlForImage(t),!t||s[t]||I.isURLBlacklisted(t)||(r={src:t,width:0,height:0},s[t]=r,a.push(r));return a},findImages:function(e){n=e,l=I.getLoadedImages(),n(l)},onImgLoaded:function(){var e=s[this.src];e.width=this.naturalWidth||this.width,e.height=this.naturalHeight||this.height,I.isValidDimensions(e.width,e.height)&&l.push(e),c-=1,c||n(l)},isURLBlacklisted:function(e){var t,n;for(t=m;--t>=0;)if(-1!==r.call(e,p[t]))return!0;for(n=e.split(\"/\").pop().toLowerCase(),t=f;--t>=0;)if(-1!==r.call(n,d[t]))return!0;return!1},isValidDimensions:function(e,t){var n;return h>e||u>t?!1:(n=t>e?e/t:t/e,g>n?!1:!0)}};return I.init(),I}(window,document)";
    private static final String KEEPMARK_SHARED_PREFS_KEY = "KEEPMARK_JS";
    private static final String KEEPMARK_URL =  "https://bookmarkhub.example/keepmark_images_only_js";
    private static final String TAG = KeepMarkHandler.class.getCanonicalName();

    /**
     * In-memory copy shared by getKeepmarkJs and saveKeepmark; it stays null until one of them
     * sets it.
     */
    private String mKeepmarkJs;

    /**
     * Starts the fetch first with no listener, then picks whatever value is available at that
     * moment; a later successful fetch replaces the field through saveKeepmark.
     */
    public KeepMarkHandler() {
        updateKeepmarkJs(null);
        mKeepmarkJs = getKeepmarkJs();
    }

    /**
     * Returns the cached field if set. Otherwise it reads the stored script, using the default
     * when the key is absent, and caches the result. With no application context it returns the
     * default without caching it, so a later call tries the preferences again.
     */
    public String getKeepmarkJs() {
        if(mKeepmarkJs != null) {
            return mKeepmarkJs;
        }

        Context context = KeepApplication.getContext();
        if(context != null) {
            mKeepmarkJs = context.getSharedPreferences("KEEP_PREFS", Context.MODE_PRIVATE)
                    .getString(KEEPMARK_SHARED_PREFS_KEY, DEFAULT_KEEPMARK_JS);
            return mKeepmarkJs;
        }

        return DEFAULT_KEEPMARK_JS;
    }

    public void updateKeepmarkJs(@Nullable final Callback<String> finalListener){
        // let's try to fetch the keepmark script from the server
        OutlandApi.getInstance().getKeepmarkJs(new Callback<String>() {
            @Override
            public void success(String keepmarkJs, Response response) {
                // A null or empty body is reported to the listener as a failure tagged with
                // KEEPMARK_URL, and the cached and stored values stay as they were.
                if(keepmarkJs != null && !keepmarkJs.equals("")) {
                    // strip a trailing semicolon from the script
                    keepmarkJs = keepmarkJs.trim();
                    // Only one semicolon is removed: "run();;" becomes "run();", while " run(); "
                    // is trimmed and stripped to "run()".
                    if (keepmarkJs.endsWith(";")) {
                        keepmarkJs = keepmarkJs.substring(0, keepmarkJs.length() - 1);
                    }
                    // Saving happens before the listener is told, so a listener that calls
                    // getKeepmarkJs on this instance sees the new script.
                    saveKeepmark(keepmarkJs);

                    if (finalListener != null) {
                        finalListener.success(keepmarkJs, response);
                    }
                } else {
                    if (finalListener != null) {
                        finalListener.failure(RetrofitError.unexpectedError(KEEPMARK_URL, new Throwable("Failed to fetch keepmark.")));
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Network or conversion errors are only forwarded to the listener; the existing
                // script is kept.
                if (finalListener != null) {
                    finalListener.failure(error);
                }
            }
        });
    }

    /**
     * Sets the field before touching the preferences, so this instance uses the new script even
     * when no context exists to persist it; commit writes synchronously.
     */
    private void saveKeepmark (String keepmarkJs) {
        this.mKeepmarkJs = keepmarkJs;
        Context context = KeepApplication.getContext();
        if(context != null) {
            context.getSharedPreferences("KEEP_PREFS", Context.MODE_PRIVATE).edit()
                    .putString(KEEPMARK_SHARED_PREFS_KEY, keepmarkJs)
                    .commit();
        } else {
            KLog.v(TAG, "Failed to save keepmark: no context available.");
        }
    }
}
