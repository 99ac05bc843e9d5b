/*
 * Shows an about screen whose content comes entirely from string resources. onCreate fills the
 * name, title and HTML description views and wires five icon buttons to open their configured
 * links through openUrl. A field or button appears only when its view exists in the layout and its
 * string is non-empty. A content ad is loaded into its container on creation and again from
 * onDelayedAdLoad. The remaining overrides supply the layout, the toolbar setting, the analytics
 * title and type, and the parent lookup through a shared static checker.
 */
package com.mivorio.dev729177.app810913;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About61574 extends MivorioActivity  {
	int accentColor = -1;
	private int pendingIndex = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeHelper.apply(this); 

		// -1 marks the accent colour as not yet read, so it is fetched only once per instance.
		if (accentColor == -1) {
			accentColor = AnalyticsHelper.getAccentColor(this);
		}
		
		setToolbarTitle(R.string.About61574_activity_title);
		
		// Each lookup may return null when the layout lacks the view. In that case, or when the
		// string is empty, the view is left as the layout declares it.
		TextView tvV = findViewById(R.id.name);
		if (tvV != null) {
			final String s_v = getString(R.string.About61574_name);
			if (!s_v.equals("")) {
				tvV.setText(s_v);
				tvV.setVisibility(View.VISIBLE);
			}
		}
		tvV = findViewById(R.id.title);
		if (tvV != null) {
			final String s_v = getString(R.string.About61574_title);
			if (!s_v.equals("")) {
				tvV.setText(s_v);
				tvV.setVisibility(View.VISIBLE);
			}
		}
		tvV = findViewById(R.id.description);
		if (tvV != null) {
			final String s_v = getString(R.string.About61574_description);
			if (!s_v.equals("")) {
				// The description resource is parsed as HTML, so tags in it render as styled text
				// rather than appearing literally.
				tvV.setText(Html.fromHtml(s_v));
				tvV.setVisibility(View.VISIBLE);
			}
		}

		// One container holds all five icons and is made visible as soon as any one link string is
		// non-empty. If every string is empty, it keeps its layout visibility. Each url is
		// captured as final, so the listener opens the value read here.
		RelativeLayout buttonLayout = findViewById(R.id.buttonLayout);
		ImageView iv = findViewById(R.id.aboutUsFacebook);
		if (buttonLayout != null && iv != null) {
			final String url = getString(R.string.About61574_facebook);
			if (!url.equals("")) {
				buttonLayout.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openUrl(url);
					}
				});
			}
		}
		iv = findViewById(R.id.aboutUsTwitter);
		if (buttonLayout != null && iv != null) {
			final String url = getString(R.string.About61574_twitter);
			if (!url.equals("")) {
				buttonLayout.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openUrl(url);
					}
				});
			}
		}
		iv = findViewById(R.id.aboutUsLinkedIn);
		if (buttonLayout != null && iv != null) {
			final String url = getString(R.string.About61574_linkedin);
			if (!url.equals("")) {
				buttonLayout.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openUrl(url);
					}
				});
			}
		}
		iv = findViewById(R.id.aboutUsGooglePlus);
		if (buttonLayout != null && iv != null) {
			final String url = getString(R.string.About61574_googleplus);
			if (!url.equals("")) {
				buttonLayout.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openUrl(url);
					}
				});
			}
		}
		iv = findViewById(R.id.aboutUsWebsite);
		if (buttonLayout != null && iv != null) {
			final String url = getString(R.string.About61574_website);
			if (!url.equals("")) {
				buttonLayout.setVisibility(View.VISIBLE);
				iv.setVisibility(View.VISIBLE);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openUrl(url);
					}
				});
			}
		}

		// The same load runs again in onDelayedAdLoad, and both calls target the contentAdLayout
		// container.
		LinearLayout mLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, mLayout);

		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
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
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static, so every instance of this screen shares one checker. Only isParentReachable uses it,
     * with the "material" key.
     */
    private static MivorioActivity.ThemeChecker reachabilityChecker = new MivorioActivity.ThemeChecker();
    
    
    
    
    
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.About61574_activity_title);
	}


	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isAvailable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names are read from a resource array rather than fixed in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	// Plain links are opened through an activity; the others go through the helper's own handling.
	public final void openUrl(final String url) {
		// A failure produces only a short toast. On the plain path that happens when no activity
		// handles the link. On the special path it happens when openSpecialUrl returns false, and
		// the message includes the url.
		if (!IntentHelper.needsSpecialHandling(url)) {
			try {
				IntentHelper.startViewActivity(About61574.this, url);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(About61574.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
				.show();
			}
		} else {
			if (!IntentHelper.openSpecialUrl(this, url)) {
				Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "About";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Looks up the ad container again and repeats the load from onCreate.
		final LinearLayout mLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, mLayout);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void setContentView() {
		setContentView(R.layout.about_us_main);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
    protected boolean isDetailActivity() { return false; }
	
}
