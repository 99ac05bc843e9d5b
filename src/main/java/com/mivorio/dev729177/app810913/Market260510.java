/*
 * Opens the store page for the link held in the Market260510_sublink string, choosing a route by
 * which store IntentHelper reports for the device. Each route tries a store-specific URL first and
 * passes a web URL as the fallback to IntentHelper.openUrlWithFallback.
 */
package com.mivorio.dev729177.app810913;

import android.content.Context;
import android.widget.Toast;

public class Market260510
{
    public void runIntent(final Context context)
    {
        final String defaultMarketLuri =
        		context.getApplicationContext().getResources().getString(R.string.Market260510_sublink);
        
        String finalUri = defaultMarketLuri;
        
        if (IntentHelper.isAmazonStore())
        {
        	String marketItem = IntentHelper.extractAppId(finalUri);
        	// An app id is needed to build both store URLs; without one, only a toast shows.
        	if (marketItem.length() > 0)
        	{
        		String amazonStore = "amzn://apps/" + marketItem;
        		String amazonHttp = "http://www.amazon.com/gp/mas/dl/" + marketItem;
        		
        		IntentHelper.openUrlWithFallback(context, amazonStore, amazonHttp);
        	}
        	else
        	{
        		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        	}
        }
        else if (IntentHelper.isAlternateStore())
        {
        	String galaxyUri = IntentHelper.getAlternateStoreUrl(context, defaultMarketLuri);
            // Nothing happens, not even a toast, when no alternate-store URL can be built.
            if (galaxyUri != null && !galaxyUri.equals(""))
            {
				IntentHelper.openUrlWithFallback(context, galaxyUri, galaxyUri);
            }
        }
        else
        {
			String webUrl;
			
			StringBuilder url = new StringBuilder();
			// The link's prefix picks the web path. For example, "details?id=x" gets the http
			// store apps prefix, "dev?x" gets the https apps prefix, and any other link gets the
			// store root prefix.
			if (finalUri.startsWith("details?") || finalUri.startsWith("developer?") )
			{
				url.append("http://play.google.com/store/apps/");
			}
			else if (finalUri.startsWith("dev?"))
			{
				url.append("https://play.google.com/store/apps/");
			}
			else
			{
				url.append("http://play.google.com/store/");
			}
			url.append(defaultMarketLuri);
			webUrl = url.toString();
            
            IntentHelper.openUrlWithFallback(context, "market://" + finalUri, webUrl);
        }
    }
}
