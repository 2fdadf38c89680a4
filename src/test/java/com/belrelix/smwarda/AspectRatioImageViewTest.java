/*
 * Checks how AspectRatioImageView sizes itself by calling measure directly with fixed specs and
 * comparing against sizes worked out by hand. The match attribute picks which side follows its
 * spec, the other side follows the drawable's ratio, and padding is added on top of the scaled
 * drawable.
 */
package com.belrelix.smwarda;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * The view with a 200x100 drawable and padding 5 left and right, 10 top and bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private static final int EXACTLY_300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);

	@Test
	public void matchingWidthGivesTheHeightByTheDrawablesRatio() {
		ImageView view = view("width", null);
		view.measure(EXACTLY_300, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, view.getMeasuredWidth());
		// Width 300 less 10 of padding leaves 290, a scale of 1.45 on the 200 wide drawable, so
		// its height 100 becomes 145, plus 20 of padding.
		assertEquals(145 + 20, view.getMeasuredHeight());
	}

	@Test
	public void matchingHeightGivesTheWidthByTheDrawablesRatio() {
		ImageView view = view("height", null);
		view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), EXACTLY_300);
		// Height 300 less 20 of padding leaves 280, a scale of 2.8, so the width is 200 * 2.8 =
		// 560, plus 10.
		assertEquals(560 + 10, view.getMeasuredWidth());
		assertEquals(300, view.getMeasuredHeight());
	}

	@Test
	public void matchingBothTakesTheSmallerScale() {
		ImageView view = view("width|height", null);
		view.measure(EXACTLY_300, EXACTLY_300);
		// Width gives a scale of 1.45 and height one of 2.8; the smaller wins, so the drawable is
		// 290 by 145 and only the height shrinks below its spec.
		assertEquals(290 + 10, view.getMeasuredWidth());
		assertEquals(145 + 20, view.getMeasuredHeight());
	}

	@Test
	public void theNamedAncestorTimesItsRatioCapsTheSize() {
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		ImageView view = view("width", "0.5");
		parent.addView(view);
		view.measure(EXACTLY_300, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		// 400 * 0.5 less 10 of padding leaves 190 of the 290 for the drawable.
		assertEquals(95 + 20, view.getMeasuredHeight());

		// In a window without that ancestor, the view as its root or below it, the specs stand.
		ImageView root = view("width", "0.5");
		FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
		frame.addView(view("width", "0.5"));
		// Two cases: the view is itself the root of its window, and the view sits in a frame with
		// no id; neither finds android.R.id.content.
		for (ImageView alone : new ImageView[] { root, (ImageView) frame.getChildAt(0) }) {
			// Each root is attached to a window so the view is measured as part of one.
			RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).addView(alone.getRootView(), new WindowManager.LayoutParams());
			alone.measure(EXACTLY_300, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
			assertEquals(145 + 20, alone.getMeasuredHeight());
		}
	}

	@Test
	public void withoutADrawableItMeasuresAsAPlainImageView() {
		ImageView view = view("width", null);
		// The drawable is cleared after view() so the padding and attributes stay the same as in
		// the other tests.
		view.setImageDrawable(null);
		ImageView plain = new ImageView(RuntimeEnvironment.getApplication());
		plain.setPadding(5, 10, 5, 10);
		int heightSpec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
		view.measure(EXACTLY_300, heightSpec);
		plain.measure(EXACTLY_300, heightSpec);
		assertEquals(plain.getMeasuredWidth(), view.getMeasuredWidth());
		assertEquals(plain.getMeasuredHeight(), view.getMeasuredHeight());
	}

	private static ImageView view(String match, String widthRatio) {
		AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.match, match);
		if (widthRatio != null) {
			// The ancestor id and its width ratio are only set together, so the match-only tests
			// get no cap.
			attributes.addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.widthRatio, widthRatio);
		}
		ImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.setPadding(5, 10, 5, 10);
		return view;
	}
}
