/*
 * Checks small helpers outside the playlists. These are XmlHelper on a pull parser stopped at a
 * tag, the two UrlSanitizers presets, SlidingPanel's duration attribute and its default, and
 * TintableImageView's tinting. The tint comes either from a color state list or from a literal
 * color, follows the view's state and can be cleared. Views are built on one Robolectric activity
 * with attribute sets made in code.
 */
package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.util.Xml;
import java.io.StringReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class SmallPiecesTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void xmlHelperReadsTextAndFindsAttributes() throws Exception {
		XmlPullParser xpp = Xml.newPullParser();
		// The link tag carries two href attributes that differ only in case.
		xpp.setInput(new StringReader("<feed><link HREF=\"first\" href=\"second\" rel=\"x\">Hello</link><next/></feed>"));
		xpp.nextTag();
		xpp.nextTag();
		// The lookup ignores case and returns the first match, "first"; an absent or empty name
		// gives "" rather than null.
		assertEquals("first", XmlHelper.findAttribute(xpp, "Href"));
		assertEquals("", XmlHelper.findAttribute(xpp, "title"));
		assertEquals("", XmlHelper.findAttribute(xpp, ""));
		// readText consumes up to the end tag, leaving the parser on </link> rather than on
		// <next/>.
		assertEquals("Hello", XmlHelper.readText(xpp));
		assertEquals(XmlPullParser.END_TAG, xpp.getEventType());
		assertEquals("link", xpp.getName());
	}

	@Test
	public void urlSanitizersKeepWhatTheirFlagsAllow() {
		// AllButNulLegal leaves quotes, angle brackets and a javascript: scheme untouched.
		assertEquals("javascript:go(\"<a>\")", UrlSanitizers.getAllButNulLegal().sanitize("javascript:go(\"<a>\")"));
		// UrlAndSpaceLegal turns the whole javascript: URL into "".
		assertEquals("", UrlSanitizers.getUrlAndSpaceLegal().sanitize("javascript:go()"));
		// For an http URL it only turns < and > into spaces and keeps the space already in the
		// path.
		assertEquals("http://example.com/a b?q= x &r=1", UrlSanitizers.getUrlAndSpaceLegal().sanitize("http://example.com/a b?q=<x>&r=1"));
	}

	@Test
	public void slidingPanelReadsItsDurationFromXml() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "750").build();
		SlidingPanel panel = new SlidingPanel(activity, attrs);
		// Read by reflection because the duration field is private; a fade animation is built
		// alongside it.
		assertEquals(750, (int) ReflectionHelpers.getField(panel, "duration"));
		assertNotNull(ReflectionHelpers.getField(panel, "fadeAnimation"));
		SlidingPanel plain = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
		// Without the attribute the duration falls back to 300.
		assertEquals(300, (int) ReflectionHelpers.getField(plain, "duration"));
	}

	@Test
	public void tintableImageViewTintsItsDrawableAndFollowsState() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.src, "@drawable/ic_launcher")
				.addAttribute(R.attr.tint, "@color/abc_primary_text_material_light").build();
		TintableImageView view = new TintableImageView(activity, attrs);
		ColorStateList tint = AppCompatResources.getColorStateList(activity, R.color.abc_primary_text_material_light);
		// The drawable is tinted SRC_IN with the list's default color.
		assertEquals(new PorterDuffColorFilter(tint.getDefaultColor(), PorterDuff.Mode.SRC_IN), view.getDrawable().getColorFilter());

		view.setEnabled(false);
		// Disabling changes the drawable state, and the list's color for that state differs from
		// the default, so the filter below shows the view re-tinted when its state changed.
		int disabled = tint.getColorForState(view.getDrawableState(), 0);
		assertNotEquals(tint.getDefaultColor(), disabled);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		// A literal "#ff0000" tints directly, with no color state list involved.
		TintableImageView literal = new TintableImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
		assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), literal.getColorFilter());

		// Resource 0 clears both the drawable and the view's color filter.
		TintableImageView.setTintedImage(view, 0, null);
		assertNull(view.getDrawable());
		assertNull(view.getColorFilter());
	}

	@Test(expected = IllegalArgumentException.class)
	public void setTintedImageRefusesNoView() {
		TintableImageView.setTintedImage(null, R.drawable.ic_launcher, null);
	}
}
