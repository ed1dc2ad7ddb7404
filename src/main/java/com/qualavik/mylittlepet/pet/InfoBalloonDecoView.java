/*
 * Shows an information balloon with text, a background chosen by info type and an optional link
 * button. It is built either from a pet balloon tag naming a news, weather, pet, help, fortune or
 * saying source, or from a notification intent. The constructor fills the text, link, button label
 * and background through parseBalloon or parseNotiIntent, and initControls builds the views from
 * those fields. Tapping the button opens the link; tapping the body opens the intent for
 * notifications and closes otherwise. Every path ends in closeBalloon, which sends a "hideBalloon"
 * event to the parent control.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.AppUtil;
import app.util.DisplayUtil;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.data.FeedItem;
import com.qualavik.mylittlepet.data.NewsFeed;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.gcm.PushNotiManager;
import com.qualavik.mylittlepet.global.AppInfo;
import com.qualavik.mylittlepet.global.DailyNewsMngr;
import com.qualavik.mylittlepet.global.MyProfile;
import com.qualavik.mylittlepet.global.NewsManager;
import com.qualavik.mylittlepet.global.ProblemManager;

public class InfoBalloonDecoView extends BaseBalloonDecoView {
	enum InfoType {
		News,
		Weather,
		PetInfo,
		Help,
		Fortune,
		Saying,
		Noti, 
	};

	Intent intent;
	String text;
	String linkUrl;
	String buttonText;
	FrameLayout infoView;
	boolean hasLink;
	InfoType infoType;
	int backgroundResId;

	public InfoBalloonDecoView(Context context, boolean isDesktopMode, IDecoControl parent, PetBalloon balloon, BalloonContentView.IBalloonTagDecoder tagDecoder) {
		super(context, isDesktopMode, parent, balloon, tagDecoder);
		parseBalloon();
	}
	
	public InfoBalloonDecoView(Context context, boolean isDesktopMode, IDecoControl parent, Intent intent, BalloonContentView.IBalloonTagDecoder tagDecoder) {
		super(context, isDesktopMode, parent, null, tagDecoder);
		// The balloon is null on this path, so only parseNotiIntent runs here.
		this.intent = intent;
		parseNotiIntent();
	}

	@Override
	public DecoViewType getDecoViewType() {
		return DecoViewType.InfoBalloon;
	}

	@Override
	protected boolean supportDirection() {
		return false;
	}
	
	@Override
	public boolean isTouchable() {
		return true;
	}
	
	@Override
	public void handlePetClick() {
		closeBalloon();
	}

	void openLink() {
		
		if (intent != null)
		{
			// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
		else
		{
			// Only URL links are tracked, not intents, using the type string as the event label.
			AppInfo.getInstance().trackEvent("LinkClick", getInfoTypeStr());
			AppUtil.executeUrl(getContext(), linkUrl);
		}

		closeBalloon();
	}

	void closeBalloon() {
		if(decoControl == null) return;

		if (intent != null)
		{
			// When the balloon came from a notification, the saved last notification intent is
			// cleared.
			MyProfile.getUserActionData().setLastNotiIntent(null, true);
		}

		if(decoControl != null)
		{
			decoControl.notifyEventDecoView(this, "hideBalloon", 0);
		}
	}

	/**
	 * Maps the type to the Korean label used for tracking; infoType must already be set.
	 */
	String getInfoTypeStr() {
		switch(infoType) {
			case News: return "뉴스";
			case Weather: return "날씨";
			case PetInfo: return "펫정보";
			case Help: return "도움말";
			case Fortune: return "운세";
			case Saying: return "명언";
			case Noti: return "알림";
			default: return "버그";
		}
	}

	protected void parseBalloon()
	{
		String source = balloon.getBalloonText();
		if(source.startsWith("[DATA_NEWS"))
		{
			infoType = InfoType.News;
			// Everything after the six-character "[DATA_" prefix, up to the first ']', is passed
			// as the news category.
			source = source.substring(6);
			int n = source.indexOf(']');
			source = source.substring(0, n);

			// NewsManager의 해당 카테고리 뉴스를 얻는다
			NewsFeed feed = NewsManager.getInstance().getNewsFeed(source);
			// When no feed or none of its items is available, text stays null and the manager's
			// last problem, if it has one, is recorded instead.
			if(feed != null && feed.feedItems != null && !feed.feedItems.isEmpty()) {
				// Takes one item from the feed and uses its title as the text and its link as the
				// button target.
				FeedItem item = feed.getNext();
				text = item.title;
				linkUrl = item.link;
			} else {
				Problem problem = NewsManager.getInstance().getLastProblem();
				if(problem != null) ProblemManager.getInstance().writeProblem(problem);
			}
			backgroundResId = R.drawable.bg_balloon_news_new;
			buttonText = getContext().getString(R.string.notice_button_detail);
		} else {
			// Strips the "[DATA_" prefix and cuts at ']', so "[DATA_WEATHER]" yields "WEATHER",
			// which is lowercased to "weather" as the daily news key.
			source = source.substring(6);
			int n = source.indexOf(']');
			source = source.substring(0, n).toLowerCase();

			text = DailyNewsMngr.getInstance().getNewsText(source);
			// Without daily text this returns before a type or background is set, and initControls
			// then receives null text.
			if(text == null) return;

			if(balloon.getBalloonText().startsWith("[DATA_WEATHER")) {
				infoType = InfoType.Weather;
				linkUrl = getContext().getString(R.string.etc_url_weather);
				backgroundResId = R.drawable.bg_balloon_weather_new;
				buttonText = getContext().getString(R.string.notice_button_detail);
			} else if(balloon.getBalloonText().startsWith("[DATA_PET")) {
				infoType = InfoType.PetInfo;
				backgroundResId = R.drawable.bg_balloon_pet_new;
			}  else if(balloon.getBalloonText().startsWith("[DATA_HELP")) {
				infoType = InfoType.Help;
				backgroundResId = R.drawable.bg_balloon_help_new;
			}  else if(balloon.getBalloonText().startsWith("[DATA_FORTUNE")) {
				infoType = InfoType.Fortune;
				backgroundResId = R.drawable.bg_balloon_fortune_new;
			}  else if(balloon.getBalloonText().startsWith("[DATA_SAYING")) {
				infoType = InfoType.Saying;
				backgroundResId = R.drawable.bg_balloon_saying_new;
			}
		}
	}

	void parseNotiIntent()
	{
		infoType = InfoType.Noti;
		text = PushNotiManager.getNotiMessageFromIntent(getContext(), intent);
		buttonText = getContext().getString(R.string.notice_button_action);
		backgroundResId = R.drawable.bg_balloon_noti_new;
	}

	@Override
	protected boolean initControls()
	{
		// 말풍선 컨텐츠 보기를 구성한다
		BalloonContentView contentView = new BalloonContentView(getContext(), true);
		// A false return leaves the view unbuilt when the text cannot be parsed.
		if(contentView.parsePetBalloonText(text, tagDecoder) == false) return false;

		infoView = (FrameLayout) safeInflate(R.layout.view_info_balloon);
		balloonView = infoView;

		// 말풍선 컨텐츠 보기를 추가한다
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		FrameLayout detailContainer = (FrameLayout)infoView.findViewById(R.id.text_info_detail_container);
		detailContainer.addView(contentView, params);

		View inner = infoView.findViewById(R.id.layer_balloon);
		// 정보 타입에 따라 배경을 변경한다
		inner.setBackgroundResource(backgroundResId);

		// The button is shown only when there is something to open: a link URL from news or
		// weather, or a notification intent.
		hasLink = false;
		if(linkUrl != null || intent != null) {
			hasLink = true;

			TextView buttonView = (TextView)infoView.findViewById(R.id.btn_balloon_link);
			buttonView.setText(buttonText);
			buttonView.setVisibility(View.VISIBLE);

			buttonView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view)
				{
					openLink();
				}
			});
		}
		inner.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// For notification balloons a tap on the body acts like the button; for other
				// balloons it only closes.
				if (intent != null)
				{
					openLink();
				}
				else
				{
					closeBalloon();
				}
			}
		});

		addView(infoView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Measures this whole view, after the info view has been added to it.
		viewSize = DisplayUtil.getViewSize(this);
		return true;
	}
}
