/*
 * Hosts a WebView that shows bundled HTML pages or a configured start page, sends links with
 * special schemes to other apps, and turns page geolocation prompts into Android runtime
 * permission requests. onCreate configures the WebView and picks the first page.
 * HtmlWebViewClient.handleUrl then decides for each navigation whether the WebView loads it or the
 * activity handles it, and records lastUrl so a later about:blank navigation can replay it.
 * HtmlChromeClient keeps a pending geolocation callback in geoCallback and geoOrigin, and
 * onRequestPermissionsResult answers and clears it. Page start and finish events set the loading
 * flag, which expands or collapses the refresh menu item.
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
import android.view.KeyEvent;
import android.view.Menu;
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

public class Html94987 extends MivorioActivity
{
	/**
	 * Assigned in onCreate; invokeWebViewMethod and the refresh handler check it for null, but the
	 * key, save-state and download code use it directly.
	 */
	WebView webView;
	
	int accentColor = -1;
	
	private int pendingIndex = -1;
	
	/**
	 * When true, sms and smsto links skip their own branch, and every URL not matched earlier in
	 * handleUrl goes through the custom-scheme branch.
	 */
	private boolean useCustomSchemeHandling = false;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it on
	 * webView. A missing method, an access failure or an exception thrown inside the call is
	 * swallowed, so on a platform without the method the call does nothing.
	 */
	private void invokeWebViewMethod(String method)
	{
		if (webView != null)
		{
			try
			{
				final Method m;
				m = WebView.class.getMethod(method);
				m.invoke(this.webView);
			}
			catch (final NoSuchMethodException ite)
			{
				// Ignore
			}
			catch (final IllegalAccessException ite)
			{
				// Ignore
			}
			catch (final InvocationTargetException ite)
			{
				// Ignore
			}
		}
	}
	
	protected void onResume()
	{
		super.onResume();
		// The reflective call and the cookie sync both rely on onCreate having run first, which
		// assigns webView and creates the CookieSyncManager.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	
	protected void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	
	protected void onStart()
	{
		super.onStart();
	}
	
	protected void onStop()
	{
		super.onStop();
	}
	
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}
	
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		
		// -1 marks the accent colour as not yet fetched, so it is looked up once per instance.
		if (accentColor == -1)
		{
			accentColor = AnalyticsHelper.getAccentColor(this);
		}
		
		setToolbarTitle(R.string.Html94987_activity_title);
		
		// This must come before any CookieSyncManager.getInstance call in onResume, onPause or
		// onPageFinished, because getInstance needs an existing instance.
		CookieSyncManager.createInstance(this);
		
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		// geolocationEnabled is a field initialised to false, and the same flag later decides
		// whether HtmlChromeClient grants or denies prompts.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// Mixed-content mode and per-WebView third-party cookie settings only exist from Lollipop
		// on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// The one zoomEnabled flag drives all five zoom settings. The on-screen zoom buttons stay
		// hidden while pinch zoom follows the flag.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength)
			{
		        // Offers the download to any app that can view this URL and MIME type. If no app
		        // accepts it, the bare URL is opened through IntentHelper instead.
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        try
		        {
		        	startActivity(intent);
		        }
		        catch (android.content.ActivityNotFoundException anfe)
		        {
		        	// No app handles the download, open the URL instead
		        	IntentHelper.startViewActivity(webView.getContext(), url);
		        }
			}
		});
		
		// getStringExtra returns null when the extra is absent, which is why the test below checks
		// for null before it checks for empty.
		String navPageExtra = "";
		
		// Was there a specific page passed into the activity?
		Intent intent = getIntent();
		if (intent != null)
		{
			navPageExtra = intent.getStringExtra("com.mivorio.dev729177.app810913.NAVIGATION_PAGE");
		}
		
		// Precedence is a valid navigation extra, then saved WebView state, then the default page
		// resource. For example, the extra "/sub/a.html" is appended to the Html94987 asset prefix
		// and loaded, while "/../a.html" fails isWithinAssetFolder and falls through to the next
		// choice.
		if (navPageExtra != null && !navPageExtra.equals("")
				&& isWithinAssetFolder("file:///android_asset/Html94987" + navPageExtra))
		{
			String page = "file:///android_asset/Html94987" + navPageExtra;
			webView.loadUrl(page);
		}
		else if (inState != null)
		{
			webView.restoreState(inState);
		}
		else
		{
		    webView.loadUrl(getString(R.string.Html94987_webview_content));
		}
	}
	
	/**
	 * Rejects a page whose path has any ".." component. getPathSegments returns decoded segments,
	 * so an encoded "%2F..%2F" becomes "/../" inside one segment. Splitting each segment on
	 * forward or back slashes catches that case too.
	 */
	private static boolean isWithinAssetFolder(String page)
	{
		Uri uri = Uri.parse(page);
		for (String segment : uri.getPathSegments())
		{
			for (String part : segment.split("[/\\\\]"))
			{
				if ("..".equals(part))
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Stays null until the options menu is inflated, so each use of it checks for null first.
	 */
	MenuItem refreshItem;

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html94987_activity_title);
	}
	
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page load can start before the menu exists, so the loading flag reapplies the refresh
		// state once the item is available.
		if (loading)
		{
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	// Back steps through the WebView history first. The activity only handles Back once there
    	// is no page to go back to.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
    	{
    		webView.goBack();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
	/**
	 * Here the refresh animation is the expanded action view of the refresh item; onPageFinished
	 * collapses it again.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
					webView.reload();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// This pairs with restoreState in onCreate, which is used only when no valid navigation
		// extra is given.
		webView.saveState(outState);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
	}

	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * Holds a pending geolocation prompt between the permission request and
	 * onRequestPermissionsResult. Both fields are cleared once that prompt has been answered
	 * there.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	private final class HtmlChromeClient extends WebChromeClient
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
			{
				// Denies the prompt; the last argument false means the WebView does not remember
				// the decision.
				callback.invoke(origin, false, false);
			}
			else
			{
				int permissionCheck1 = android.support.v4.content.ContextCompat.checkSelfPermission(Html94987.this, Manifest.permission.ACCESS_FINE_LOCATION);
				int permissionCheck2 = android.support.v4.content.ContextCompat.checkSelfPermission(Html94987.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				
				// Location is granted only when both fine and coarse permission are held;
				// otherwise the prompt waits for a runtime request.
				if (permissionCheck1 == PackageManager.PERMISSION_GRANTED &&
					permissionCheck2 == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
				}
				else
				{
					// Kept until the permission result arrives
					geoCallback = callback;
					geoOrigin = origin;
			
	                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html94987.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
	                	!ActivityCompat.shouldShowRequestPermissionRationale(Html94987.this, Manifest.permission.ACCESS_COARSE_LOCATION))
	                {
	                    // No rationale needed, request permission directly
	                	ActivityCompat.requestPermissions(Html94987.this, locationPermissions, 1);
	                    return;
	                }
	                
					String message = getString(R.string.location_permission_request);
					
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html94987.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel and dismissing the dialog both deny using the stored
									// fields, which hold the most recent pending prompt.
									geoCallback.invoke(geoOrigin, false, false);
									break;
                        	}
						}
					};
					
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        	geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
					
					new android.support.v7.app.AlertDialog.Builder(Html94987.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
				}
			}
		}
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
		                                    long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
		    // Grant twice the estimated size
		    quotaUpdater.updateQuota(estimatedSize * 2);
		}
	};
	
	private final class HtmlWebViewClient extends WebViewClient
	{
		/**
		 * The last URL this client handled or let load. The about:blank branch of handleUrl reads
		 * it to replay or reload the previous target.
		 */
		String lastUrl = "";
    	
		/**
		 * This overload is used on API 24 and up, and the string overload on older versions; both
		 * end in handleUrl.
		 */
		@Override
	    @TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri uri = request.getUrl();
			
			return handleUrl(view, uri);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL cancels the load and is stored as lastUrl unchanged.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
	    	    return true;
			}
	    	
	    	Uri uri = Uri.parse(url);
	    	
			return handleUrl(view, uri);
		}
		
		/**
		 * Returns true to cancel the WebView load because it was handled here, and false to let
		 * the WebView load it. The checks run in a fixed order: internal link, tel, sms and smsto,
		 * mailto, geo, market, vnd.youtube, custom schemes, the webkit asset root, about:blank,
		 * and finally any other URL.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
	    	String url = uri.toString();
			
	    	if (UriChecks.isInternalLink(uri))
	    	{
	    		// Internal links are always consumed, even when IntentHelper cannot open them; in
	    		// that case only a toast shows.
	    		if (!IntentHelper.handleInternalLink(Html94987.this, uri))
	    		{
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
	    		}
				lastUrl = uri.toString();
	    		return true;
	    	}
    			
			// Tel
	    	else if ("tel".equals(scheme))
	    	{
	    		// Try to send the phone number to the dialer
	    		Uri intentURI = UriIntents.withFlags(UriChecks.toPhoneUri(uri), 5432);

                // The boolean result is ignored, so the load is cancelled whether or not an app
                // opened the link. The helper also records lastUrl.
                launchActivityWithFallback(Intent.ACTION_DIAL, intentURI, R.string.dialer_not_available);
                return true;
	    	}
	    	
	    	// SMS
	    	else if (!useCustomSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
	    	{
	    		// Try to send to the sms application
		    	Uri intentURI = UriIntents.withFlags(uri, 5432);
				
		    	launchUriIntent(intentURI, scheme);
				return true;
	    	}
	    	
	    	// Mail
	    	else if ("mailto".equals(scheme))
	    	{
	    		// Try to send the email address to the mail client
	    		Uri intentURI = UriIntents.withFlags(uri, 5418);
	    		
                launchActivityWithFallback(Intent.ACTION_VIEW, intentURI, R.string.no_email_clients_configured);
                return true;
	    	}
	    	
	    	// Map location
	    	else if ("geo".equals(scheme))
	    	{
	    		// Try to send the address to the map application
	    		Uri intentURI = UriIntents.withFlags(uri, 5418);
	    		
                launchActivityWithFallback(Intent.ACTION_VIEW, intentURI, R.string.no_app_found_to_open_map_location);
                return true;
	    	}
	    	
	    	// Market Link
	    	else if ("market".equals(scheme))
	    	{
	    		// Try to send the address to the market app
	    		Uri intentURI = UriIntents.withFlags(uri, 5432);
	    		
                launchActivityWithFallback(Intent.ACTION_VIEW, intentURI, R.string.no_app_found_to_open_market_link);
                return true;
	    	}
			// YouTube
			else if ("vnd.youtube".equals(scheme))
	    	{
	    		// Try to send the address to the youtube handler
	    		Uri intentURI = UriIntents.withFlags(uri, 5383);
	    		
                launchActivityWithFallback(Intent.ACTION_VIEW, intentURI, R.string.no_app_found_to_open_url);
                return true;
	    	}
	    	
	    	else if (useCustomSchemeHandling)
			{
				Uri intentURI = null;
				String finalUrl = null;
				try
				{
					if (UriChecks.shouldLoadInWebView(uri))
					{
						lastUrl = url;
						return false;
					}
					
					intentURI = UriIntents.toExternalUri(uri);
					finalUrl = intentURI.toString();
					
					try
					{
						IntentHelper.startViewActivity(view.getContext(), finalUrl);
					}
					catch (ActivityNotFoundException anf)
					{
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
					}
					lastUrl = finalUrl;
					return true;
				}
				catch (Exception e)
				{
					if (UriChecks.shouldLoadInWebView(uri))
					{
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.formatDisplayString(UriChecks.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
					}
					else if (intentURI != null)
					{
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(intentURI)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = finalUrl;
                        return true;
					}
					else
					{
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;
					return true;
				}
	    	}
	    	
	    	else if ("file:///android_asset/webkit/".equals(url))
	    	{
	    		return false;
	    	}
	    	
	    	else if ("about:blank".equalsIgnoreCase(url))
	    	{
	    		// Re-handle the last URL if it used one of the schemes handled above,
	    		// otherwise load it again
	    		Uri pageUri = Uri.parse(lastUrl);
	    		
	    		// The scheme list matches those handled above plus "mivorio". A match is handled
	    		// again and anything else is reloaded; either way the about:blank load itself is
	    		// cancelled.
	    		boolean reRedirect = false;
	    		if (pageUri != null)
	    		{
		    		String lastScheme = pageUri.getScheme();
		    		
		    		reRedirect =
		    				"mivorio".equals(lastScheme) ||
		        			"tel".equals(lastScheme) ||
		        			"mailto".equals(lastScheme) ||
		        			"geo".equals(lastScheme) ||
		        			"market".equals(lastScheme) ||
		        			"vnd.youtube".equals(lastScheme) ||
		        			"sms".equals(lastScheme) ||
		        			"smsto".equals(lastScheme);
	    		}
	    		if (reRedirect)
	    		{
	    			handleUrl(view, pageUri);
		    		return true;
	    		}
		    	else
		    	{
		    		view.loadUrl(lastUrl);
		    		return true;
		    	}
	    	}

	    	else
	    	{
	    		// Ordinary URLs load in the WebView and become the target for any later
	    		// about:blank replay.
	    		lastUrl = url;
	    		return false;
	    	}
		}
		
		/**
		 * Records lastUrl before trying to launch, so about:blank can replay it even if the launch
		 * fails. Any exception, not only a missing activity, shows a toast and returns false.
		 */
		private boolean launchUriIntent(Uri intentURI, String scheme)
		{
			lastUrl = intentURI.toString();
			try
			{
				Intent intent = IntentHelper.createSmsIntent(intentURI, scheme);

				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
				return false;
			}
		}

        /**
         * Same recording of lastUrl as launchUriIntent. Passing 0 as errorMessageRes suppresses
         * the toast on failure.
         */
        private boolean launchActivityWithFallback(String action, Uri intentUri, int errorMessageRes)
        {
            lastUrl = intentUri.toString();
            try
            {
                Intent intent = new Intent(action, intentUri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorMessageRes != 0)
                {
                    Toast.makeText(getApplicationContext(),
                            errorMessageRes,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			loading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
		    if (refreshItem != null)
		    {
		        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		    }
			// Writes the cookies gathered during this page load to persistent storage.
			CookieSyncManager.getInstance().sync();
		}
	};
	
	
    /**
     * Both permissions are requested together under request code 1.
     */
    private static String[] locationPermissions =
    {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

	/**
	 * Request code 1 carries the geolocation request. Access is granted only when every result is
	 * granted, and an empty result array, as after a cancelled request, counts as a denial. The
	 * callback is cleared after it is invoked so a prompt is answered only once; with nothing
	 * pending, the result is passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
	        case 1:
	        {
				if (geoCallback != null && geoOrigin != null)
				{
					if (grantResults.length > 0)
					{
						boolean granted = true;
						for (int result : grantResults)
						{
							if (result != PackageManager.PERMISSION_GRANTED)
							{
								granted = false;
								break;
							}
						}
				
						geoCallback.invoke(geoOrigin, granted, false);
						geoCallback = null;
						geoOrigin = null;
					}
					else
					{
						geoCallback.invoke(geoOrigin, false, false);
						geoCallback = null;
						geoOrigin = null;
					}
				}
				else
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
	        	break;
	        }
	
	        default:
	        {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
		}
	}

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ThemeChecker parentHelper = new MivorioActivity.ThemeChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
	    return getResources().getStringArray(R.array.activity_000_classes);
	}

    protected boolean isParentReachable()
    {
        return parentHelper.isAvailable(this, "material");
    }
}
