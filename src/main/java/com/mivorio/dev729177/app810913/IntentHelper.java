/*
 * Static helpers that sort links by scheme and open each kind: web links through ACTION_VIEW, mail
 * and phone links through their own actions, store links with a fallback, and app links by loading
 * the screen class the link names. Each opener catches ActivityNotFoundException and reports
 * failure by its return value or a toast, except startViewActivity, which passes it to its caller.
 */
package com.mivorio.dev729177.app810913;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Builds and starts the intents that open links outside the app. */
public final class IntentHelper {
	/** The extra that names the page a web screen opens on, a path in the screen's asset folder. */
	public static final String NAVIGATION_PAGE = "com.mivorio.dev729177.app810913.NAVIGATION_PAGE";

	private IntentHelper() {
	}

	/** True for every link that is not a plain web link. */
	public static boolean needsSpecialHandling(String url) {
		String scheme = Uri.parse(url).getScheme();
		// A null scheme, as in a relative link such as "page.html", also counts as special.
		return !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
	}

	/** Starts a VIEW intent for the URL; throws ActivityNotFoundException when no app takes it. */
	public static void startViewActivity(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an activity, such as a service,
			// needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Opens a mail, phone or other non-web link with the action its scheme takes; false if none can. */
	public static boolean openSpecialUrl(Activity activity, String url) {
		Uri uri = Uri.parse(url);
		String action = Intent.ACTION_VIEW;
		if ("mailto".equalsIgnoreCase(uri.getScheme())) {
			// SENDTO with the mailto uri offers only mail apps, with the address filled in.
			action = Intent.ACTION_SENDTO;
		} else if ("tel".equalsIgnoreCase(uri.getScheme())) {
			// DIAL puts the number in the dialer without placing the call.
			action = Intent.ACTION_DIAL;
		}
		try {
			activity.startActivity(new Intent(action, uri));
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Amazon's devices take store links through the Amazon Appstore. */
	public static boolean isAmazonStore() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Samsung's devices take store links through the Galaxy Store. */
	public static boolean isAlternateStore() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The Amazon app id of a "details?id=package" link ("android?p=package"), "" when it names none. */
	public static String extractAppId(String link) {
		String id = Uri.parse("market://" + link).getQueryParameter("id");
		return id == null || id.isEmpty() ? "" : "android?p=" + id;
	}

	/** The Galaxy Store link of a "details?id=package" link, null when it names no package. */
	public static String getAlternateStoreUrl(Context context, String link) {
		String id = Uri.parse("market://" + link).getQueryParameter("id");
		// Parsed the same way as extractAppId; a link with no id or an empty one gives null.
		return id == null || id.isEmpty() ? null : "samsungapps://ProductDetail/" + id;
	}

	/** Opens the first link, else the second, else shows that the store link can't be opened. */
	public static void openUrlWithFallback(Context context, String url, String fallbackUrl) {
		try {
			// The fallback link is tried only when no app takes the first, and the toast shows
			// only when neither opens.
			startViewActivity(context, url);
		} catch (ActivityNotFoundException e) {
			try {
				startViewActivity(context, fallbackUrl);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Opens the screen a "mivorio://Screen/page.html" link names, on that page; false if it can't. */
	public static boolean handleInternalLink(Activity activity, Uri uri) {
		try {
			Class<?> screen = Class.forName(IntentHelper.class.getPackage().getName() + "." + uri.getHost());
			// A class that is not a screen can't be started, so it returns false instead.
			if (!Activity.class.isAssignableFrom(screen)) {
				return false;
			}
			Intent intent = new Intent(activity, screen);
			if (uri.getPath() != null && !uri.getPath().isEmpty()) {
				// The path keeps its leading slash, so the screen receives "/about.html".
				intent.putExtra(NAVIGATION_PAGE, uri.getPath());
			}
			activity.startActivity(intent);
			return true;
		} catch (ClassNotFoundException | ActivityNotFoundException e) {
			return false;
		}
	}

	/** The intent that writes a text message to the number of an "sms:" or "smsto:" link. */
	public static Intent createSmsIntent(Uri uri, String scheme) {
		// Only "smsto" gets SENDTO; "sms" and any other scheme get VIEW.
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
