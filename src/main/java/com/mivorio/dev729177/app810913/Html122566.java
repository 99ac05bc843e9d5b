/*
 * Hosts a WebView that shows bundled HTML content, sends clicked links either into the view or out
 * to other apps by URI scheme, and connects page geolocation requests to Android runtime
 * permissions. onCreate configures the WebView with the two inner client classes and a download
 * listener. It picks the first page from an intent extra, from saved state, or from a string
 * resource. The chrome client parks a pending geolocation callback and origin in fields that
 * onRequestPermissionsResult later answers and clears. Page start and finish callbacks toggle
 * loadingPage and expand or collapse the refresh menu item, while pause and resume forward to the
 * WebView and to cookie syncing.
 */
package com.mivorio.dev729177.app810913;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html122566 extends MivorioActivity {

    /**
     * -1 means the colour has not been fetched yet; onCreate fills it only when it still holds
     * this value.
     */
    int accentColor=-1;

    /**
     * Both location permissions are requested together under request code 1, the same code
     * onRequestPermissionsResult matches on.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static ThemeChecker helper = new ThemeChecker();


    WebView webView;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why startRefreshing and onPageFinished
     * check it before use.
     */
    MenuItem refreshItem;

    private int savedIndex=-1;
    /**
     * When true, handleUrl hands links the WebView should not load to an outside app, and
     * sms/smsto links fall through to that path. When false, links other than the special schemes
     * load inside the WebView.
     */
    private boolean openExternallyFirst = true;
    /**
     * True from onPageStarted until onPageFinished; lets a menu built mid-load still show the
     * refresh action view expanded.
     */
    private boolean loadingPage = false;

    /**
     * While false, every page geolocation prompt is denied at once and onCreate leaves WebView
     * geolocation off.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending geolocation request, kept while a permission dialog is open.
     * onRequestPermissionsResult answers and clears both fields; the rationale dialog's cancel
     * paths answer but do not clear them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;


    // Calls a no-argument WebView method by name, ignoring any failure
    private void callWebViewMethod(String method) {
        if ( webView != null ) {
            try {
                // getMethod finds public methods, including inherited ones; a method absent on
                // this platform throws NoSuchMethodException, which is swallowed so the call
                // becomes a no-op.
                Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch ( InvocationTargetException e ) {
            }
        }
    }

    /**
     * Expands the refresh item's action view during a load; onPageFinished collapses it again.
     */
    protected final void startRefreshing() {
        if ( refreshItem != null )
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html122566_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isAvailable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Answers page geolocation prompts in three ways: deny when the feature is off, allow when
     * both location permissions are already held, otherwise ask the user and answer later.
     */
    private final class GeoPermissionChromeClient extends WebChromeClient {
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            if ( !geolocationEnabled ) {
                callback.invoke(origin, false, false);
            }
            else if ( ContextCompat.checkSelfPermission(Html122566.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html122566.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                // The last argument false means the decision is not retained, so the page asks
                // again next time.
                callback.invoke(origin, true, false);
            }
            else  {
                // Saved so the asynchronous permission result, which arrives in another method,
                // can answer this request.
                geoCallback = callback;
                geoOrigin = origin;

                // When neither permission needs a rationale, the system dialog is shown directly;
                // otherwise an explanatory dialog comes first and only its OK button issues the
                // request.
                if ( !ActivityCompat.shouldShowRequestPermissionRationale(Html122566.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html122566.this, Manifest.permission.ACCESS_COARSE_LOCATION) )
                    ActivityCompat.requestPermissions(Html122566.this, locationPermissions, 1 );
                else {
                    String body = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch ( which ) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html122566.this, locationPermissions, 1 );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User didn't give permission
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog with back or an outside tap is treated like pressing
                    // Cancel.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User didn't give permission
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Html122566.this).setMessage(body).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                }
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the size the page asked for, e.g. an estimated 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    private final class UrlHandlingWebViewClient extends WebViewClient {
        /**
         * Most recent URL this client handled; the about:blank branch of handleUrl uses it to
         * re-dispatch or reload instead of showing a blank page.
         */
        String lastUrl = "";


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Starts an activity for the given action and URI. Any exception shows failMessage as a
         * toast unless it is 0, and the boolean says whether the start succeeded; handleUrl
         * ignores it.
         */
        private boolean launchIntent( String action, Uri uri, int failMessage) {

            lastUrl = uri.toString();
            boolean result;

            try {
                Intent intent = new Intent(action, uri);
                Html122566.this.startActivity(intent);
                result = true;
            } catch (Exception e) {
                if (failMessage != 0)
                    Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
                result = false;
            }
            return result;
        }

        /**
         * Like launchIntent, but the intent comes from IntentHelper.createSmsIntent and a failure
         * always shows the generic no-app toast.
         */
        private boolean openUriWithIntent( Uri uri, String scheme ) {

            lastUrl = uri.toString();
            boolean result;

            try {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                Html122566.this.startActivity(intent);
                result = true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                result = false;
            }
            return result;
        }

        /**
         * Returns true when the WebView must not load the URI itself, because it was handled
         * elsewhere or blocked, and false to let it load. Checks run in order: internal link, tel,
         * sms/smsto (only when not opening externally first), mailto, geo, market, vnd.youtube,
         * then one of the two catch-all branches chosen by openExternallyFirst.
         */
        private boolean handleUrl(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Internal links always return true, so a failed open shows a toast but still never
            // loads in the page.
            if ( UriChecks.isInternalLink(uri) ) {
                // Show an error if the link could not be opened,
                // but still prevent the page from loading
                if ( !IntentHelper.handleInternalLink(Html122566.this, uri) ) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ( "tel".equals(scheme) )  {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                launchIntent( Intent.ACTION_DIAL, UriIntents.withFlags(UriChecks.toPhoneUri(uri), 5432), R.string.dialer_not_available );
                return true;
            }
            else if ( !openExternallyFirst && ("sms".equals(scheme) || "smsto".equals(scheme)) ) {
                openUriWithIntent(UriIntents.withFlags(uri, 5432), scheme);
                return true;
            }
            else if ( "mailto".equals(scheme) ) {
                launchIntent( Intent.ACTION_VIEW, UriIntents.withFlags(uri, 5418), R.string.no_email_clients_configured );
                return true;
            }
            else if ( "geo".equals(scheme) ) {
                launchIntent( Intent.ACTION_VIEW, UriIntents.withFlags(uri, 5418), R.string.no_app_found_to_open_map_location );
                return true;
            }
            else if ( "market".equals(scheme) ) {
                launchIntent( Intent.ACTION_VIEW, UriIntents.withFlags(uri, 5432), R.string.no_app_found_to_open_market_link );
                return true;
            }
            else if ( "vnd.youtube".equals(scheme) ) {
                launchIntent( Intent.ACTION_VIEW, UriIntents.withFlags(uri, 5383), R.string.no_app_found_to_open_url );
                return true;
            }
            else if ( openExternallyFirst ) {

                // Stays null unless the conversion below succeeds, letting the catch block tell
                // which URI to show in its message.
                Uri u = null;

                try {
                    // Only URIs that UriChecks accepts load in the WebView, by returning false;
                    // all others are converted and handed to an outside app.
                    if (UriChecks.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    } else {

                        u = UriIntents.toExternalUri(uri);
                        url = u.toString();

                        // A missing app is caught here with its own toast, so only other failures
                        // reach the outer catch.
                        try {
                            IntentHelper.startViewActivity(view.getContext(), url);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = url;
                        return true;
                    }
                }
                catch ( Exception e ) {

                    // Each failure path shows the best display string available and returns true,
                    // so a link that failed to open is never loaded in the WebView.
                    if ( UriChecks.shouldLoadInWebView(uri) ) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatDisplayString(UriChecks.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                    else if ( u != null ) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(u)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }

                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
            }
            else {

                // The bundled webkit asset folder always loads normally.
                if ( "file:///android_asset/webkit/".equals(url) )
                    return false;
                else if ( "about:blank".equalsIgnoreCase(url)) {

                    Uri lu = Uri.parse(lastUrl);

                    boolean launch;
                    if ( lu == null )
                        launch = false;
                    else {
                        String scheme2 = lu.getScheme();
                            launch = "mivorio".equals(scheme2) ||
                                     "tel".equals(scheme2) ||
                                     "mailto".equals(scheme2) ||
                                     "geo".equals(scheme2) ||
                                     "market".equals(scheme2) ||
                                     "vnd.youtube".equals(scheme2) ||
                                     "sms".equals(scheme2) ||
                                     "smsto".equals(scheme2);
                    }

                    if (launch) {
                        // lu's scheme is never about:blank, so this re-dispatch goes only one
                        // level deep; its return value is ignored and true is returned so the
                        // blank page stays unloaded.
                        handleUrl( view, lu );
                        return true;
                    }
                    else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }

                // Any other URL is recorded and loaded in the WebView.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Used on API 24 and later; older platforms call the String overload below, and both end
         * in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading( final WebView view, WebResourceRequest request) {

            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading( final WebView view, String url) {

            // Null or empty URLs are blocked outright rather than parsed.
            if ( url == null || url.equals("") ) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading state, collapses the refresh action view, and pushes cookies to
            // storage through CookieSyncManager.
            loadingPage=false;

            if ( refreshItem != null )
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingPage=true;

            startRefreshing();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fetched once; a value already set is kept.
        if ( accentColor == -1 )
            accentColor = AnalyticsHelper.getAccentColor(Html122566.this);

        setToolbarTitle(R.string.Html122566_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView=findViewById(R.id.webView1);
        webView.setWebChromeClient(new GeoPermissionChromeClient());

        if ( geolocationEnabled )
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new UrlHandlingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Storage path is built from the package name under the app's data directory.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie control only exist from Lollipop (API 21), so
        // older devices skip them.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptThirdPartyCookies(webView, true);
        }

        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
        webView.getSettings().setUseWideViewPort( zoomEnabled );

        // Downloads are offered to an app registered for the URL and MIME type; if none exists,
        // the URL is opened with a plain view intent without the type.
        webView.setDownloadListener( new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch ( ActivityNotFoundException e ) {
                    IntentHelper.startViewActivity(webView.getContext(), url);
                }
            }
        });

        String newPageStr = "";
        Intent intent = getIntent();
        if ( intent != null )
            newPageStr = intent.getStringExtra( "com.mivorio.dev729177.app810913.NAVIGATION_PAGE" );

        // getStringExtra returns null when the extra is absent, so null and empty are handled
        // alike.
        if ( newPageStr == null || newPageStr.equals("") ) {
            if ( savedInstanceState != null )
                webView.restoreState(savedInstanceState);
            else {
                webView.loadUrl(getString(R.string.Html122566_webview_content));
            }
        }
        else {
            String newPage = "file:///android_asset/Html122566" + newPageStr;
            webView.loadUrl( newPage );
        }

        // Do this after all major initialization is done
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout), AdConfig.Style.NONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // A page may begin loading before the menu exists, so the loading flag is checked to
        // expand the refresh item now.
        refreshItem = menu.findItem(R.id.refresh);
        if ( loadingPage ) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is requested again when the base class signals a delayed ad load.
        super.onDelayedAdLoad();

        // Get content ad
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout), AdConfig.Style.NONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a pending callback is handled here; any other result goes to
        // the superclass.
        if ( requestCode == 1 && geoCallback != null && geoOrigin != null ) {
            // An empty result array, as when the request is interrupted, counts as denial, and
            // every entry must be granted. For example, [GRANTED, DENIED] gives false.
            boolean granted = grantResults.length > 0;

            if ( grantResults.length > 0 ) {
                for ( int i : grantResults ) {
                    if ( i != PackageManager.PERMISSION_GRANTED ) {
                        granted = false;
                        break;
                    }
                }
            }

            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared so a later permission result cannot answer the same WebView callback twice.
            geoCallback = null;
            geoOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stores the WebView history in the same bundle that onCreate restores from when no page
        // extra is given.
        webView.saveState(state);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first steps through WebView history and leaves the activity only when there is no
        // history left.
        if( (keyCode==KeyEvent.KEYCODE_BACK) && webView.canGoBack() ){
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Refresh reloads the current page, and onPageStarted then expands the refresh action view
        // again.
        if ( itemId == R.id.refresh ) {
            if ( webView != null )
                webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing while the activity is not
        // in the foreground.
        callWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

   @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView through reflection and restarts cookie syncing.
        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }
}
