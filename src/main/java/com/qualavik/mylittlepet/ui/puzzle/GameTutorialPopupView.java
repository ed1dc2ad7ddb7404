/*
 * Shows puzzle tutorial images in a paged popup, and needShowPopup decides from the level table
 * and ice timing whether a level should get one. With a non-negative level the pager holds one
 * page, the latest entry that level has reached. With a negative level it holds every page, and
 * the arrows page through them. Each page is a ScrollView tagged with its TutorialPage, which ties
 * instantiateItem, isViewFromObject and destroyItem together.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.global.GameConfig;
import com.qualavik.mylittlepet.global.GameDataManager;
import com.qualavik.mylittlepet.global.UICommandIntf;
import com.qualavik.mylittlepet.ui.popups.LightPopupView;
import com.qualavik.mylittlepet.ui.popups.LightPopupViewController;

public class GameTutorialPopupView extends LightPopupView {

	/**
	 * Level where an image applies, and the image's size; instantiateItem converts, scales and
	 * halves the size.
	 */
	static class TutorialPage {
		int level;
		int imageResId;
		int width;
		int height;

		public TutorialPage(int level, int imageResId, int width, int height) {
			this.level = level;
			this.imageResId = imageResId;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Kept in ascending level order; getItem and needShowPopup stop scanning at the first larger
	 * level and depend on it.
	 */
	static TutorialPage[] pages = {
		new TutorialPage(1, R.drawable.pg_tutorial_1, 581, 1142),
		new TutorialPage(5, R.drawable.pg_tutorial_5, 589, 1065),
		new TutorialPage(10, R.drawable.pg_tutorial_10, 589, 1065),
		new TutorialPage(13, R.drawable.pg_tutorial_3, 597, 1026),
		new TutorialPage(17, R.drawable.pg_tutorial_2, 597, 1091),
		new TutorialPage(50, R.drawable.pg_tutorial_21, 588, 1065),
	};

	int level;
	ViewPager viewPager;

	View leftArrow;
	View rightArrow;

	public GameTutorialPopupView(Context context, LightPopupViewController controller, int level, UICommandIntf listener) {
		super(context, controller);
		this.level = level;
		setUiCommandListener(listener);
	}

	/**
	 * Returns false when the level is the last one played. Only the pages before the last are
	 * matched by exact level: nextLevel 7 passes 1 and 5, then stops at 10 and returns false,
	 * while nextLevel 20 passes them all and falls to the ice check.
	 */
	public static boolean needShowPopup(int nextLevel) {
		// 재시도는 skip
		if ( GameDataManager.getInstance().getLastPlayedLevel() == nextLevel )
			return false;

		int count = pages.length;
		for ( int i = 0 ; i < count - 1 ; i++ ) {
			TutorialPage page = pages[i];
			if ( nextLevel < page.level )
				return false;

			if ( page.level == nextLevel ) {
				return true;
			}
		}

		// 아이스가 처음 나오는 레벨일 때만
		return isIceLevel(nextLevel) && !isIceLevel(nextLevel - 1);
	}

	/**
	 * A level has ice when the ice start point plus the minimum ice time fits in its time limit;
	 * e.g. time 60, iceStartTimePos 0.5 and iceMinTime 20 give 30 + 20 <= 60, so it has ice.
	 */
	static boolean isIceLevel(int level) {
		GameConfig config = GameConfig.getInstance();
		long time = PuzzleLevelManager.getInstance().getPuzzleLevel(level).getTime();
		return (long)(time * config.iceStartTimePos) + config.iceMinTime <= time;
	}

	@Override
	protected View getContentView() {
		contentView = safeInflate(R.layout.popup_game_tutorial);
		contentView.setPadding(0, DisplayUtil.getPopupThemePaddingTop(), 0, 0);

		leftArrow = contentView.findViewById(R.id.iv_left_arrow);
		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = viewPager.getCurrentItem();
				index--;
				if ( index < 0 )
					return;
				viewPager.setCurrentItem(index);
			}
		});

		rightArrow = contentView.findViewById(R.id.iv_right_arrow);
		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = viewPager.getCurrentItem();
				index++;
				if ( index >= pages.length )
					return;
				viewPager.setCurrentItem(index);
			}
		});

		viewPager = (ViewPager)contentView.findViewById(R.id.view_pager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// A negative level means browse every page; otherwise only one.
				return level < 0 ? pages.length : 1;
			}

			@Override
			public boolean isViewFromObject(View view, Object obj) {
				// A page is matched by the TutorialPage object that instantiateItem returns and
				// stores as the ScrollView tag.
				return view.getTag() == obj;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Context context = getContext();
				TutorialPage page = level < 0 ? pages[position] : getItem();
				ScrollView scrollView = new ScrollView(context);
				scrollView.setTag(page);
				container.addView(scrollView);

				FrameLayout layout = new FrameLayout(getContext());
				scrollView.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

				// 화면 너비를 360dp 기준으로 한 스케일
				float scale = (float)DisplayUtil.getDisplayWidth(false) / (float)DisplayUtil.PixelFromDP(360);

				// scale fits the layout to a 360 dp wide screen; e.g. a 1080 px wide display at
				// density 3 gives 1080 / 1080 = 1.
				layout.setPadding((int)(DisplayUtil.PixelFromDP(40) * scale), (int)(DisplayUtil.PixelFromDP(15) * scale), 0, 0);

				// Sizes are converted to pixels, scaled and halved; the 581 by 1142 page on that
				// screen becomes about 871 by 1713 px.
				int w = (int)((float)DisplayUtil.PixelFromDP(page.width) * scale / 2f);
				int h = (int)((float)DisplayUtil.PixelFromDP(page.height) * scale / 2f);

				ImageView imageView = new ImageView(getContext());
				imageView.setImageResource(page.imageResId);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				layout.addView(imageView, new FrameLayout.LayoutParams(w, h));

				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Finds the page by tag, so only the view instantiateItem added for that object is
				// removed.
				View view = container.findViewWithTag(object);
				if ( view != null )
					container.removeView(view);
			}
		});
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				updateArrows();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Sets the arrows for the first page, since onPageSelected fires only on later page
		// changes.
		updateArrows();

		contentView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		return contentView;
	}

	/**
	 * Returns the last page whose level is at most the current level, e.g. level 12 gives the
	 * level 10 page; levels below 1 fall back to the first page.
	 */
	TutorialPage getItem() {
		TutorialPage result = pages[0];
		for ( TutorialPage page : pages ) {
			if ( level >= page.level ) {
				result = page;
			}
			else
				break;
		}
		return result;
	}


	/**
	 * Arrows show only in browse mode, each hidden at its end of the list; in single-page mode
	 * both stay hidden.
	 */
	void updateArrows() {
		if ( level < 0 ) {
			int index = viewPager.getCurrentItem();
			boolean hasLeft = index > 0;
			boolean hasRight = index + 1 < pages.length;
			leftArrow.setVisibility(hasLeft ? View.VISIBLE : View.INVISIBLE);
			rightArrow.setVisibility(hasRight ? View.VISIBLE : View.INVISIBLE);
		}
		else {
			leftArrow.setVisibility(View.INVISIBLE);
			rightArrow.setVisibility(View.INVISIBLE);
		}
	}

}
