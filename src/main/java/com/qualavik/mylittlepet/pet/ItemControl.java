/*
 * Shows an owned room item such as wallpaper, floor or decoration, and can add a user photo layer
 * behind the item's image. setResInfo derives the category from the resource id, and the wallpaper
 * and floor flags it sets answer isBGControl and isFloorControl. Both setUserItemInfo and
 * onObjResourceResult call applyItemData, so the photo is built once the resource and the user's
 * item data are both present. setBGPhoto configures the view from the param Uri's query, and local
 * files go through loadPhotoFile, which shows a saved JPEG thumbnail. clearAll and applyItemData
 * reset the shared view, load command and thumbnail file.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.pattern.Command;
import app.util.FileUtil;
import app.util.ImageUtil;

import com.qualavik.mylittlepet.data.RoomItemInfo;
import com.qualavik.mylittlepet.global.Constants;
import com.qualavik.mylittlepet.global.SoundManager;
import com.qualavik.mylittlepet.ui.photo.LoadPhotoCommand;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

// User가 구입한 아이템 (가구, 배경 등 ) 등의 View
public class ItemControl extends ObjControl {
	public ItemControl(Context context, boolean isDesktopMode) {
		super(context, isDesktopMode);
		
		petDirection = PetDirection.Left;		
	}

	public ItemControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		petDirection = PetDirection.Left;		
	}

	@Override
	protected void clearControls() {
		super.clearControls();
	}

	/**
	 * The record's getItemData value is used as the photo name. If objResource is not loaded yet,
	 * applyItemData returns early and onObjResourceResult repeats the work later.
	 */
	public void setUserItemInfo(RoomItemInfo userItem) {
		userItemInfo = userItem;
		applyItemData();
	}

	// 아이템 카테고리 리턴
	public ItemInfo.ItemCategory getItemCategory() {
		return itemCategory;
	}

	// 유저가 보유한 아이템 항목 정보
	public RoomItemInfo getUserItemInfo() {
		return userItemInfo;
	}

	public ItemInfo getItemInfo() {
		if (objResource == null)
			return null;
		return (ItemInfo) objResource.getObjInfo();
	}

	@Override
	protected void initControls() {
		super.initControls();
		
		// 펫의 경우에만 동작할 수 있다..
		blockPetting = true;
	}

	protected ItemInfo.ItemCategory itemCategory;
	protected boolean isWallpaper;
	protected boolean isFloor;
	protected RoomItemInfo userItemInfo; 

	@Override 
	public void setResInfo(String resName, String resId) {
		// These are computed before delegating, so isBGControl and isFloorControl already reflect
		// the new id while the superclass call runs; for example, an id starting with 11 sets
		// isWallpaper.
		itemCategory = ItemInfo.getItemCategoryFromUid(resId);
		isWallpaper = itemCategory == ItemInfo.ItemCategory.Wallpaper;
		isFloor = itemCategory == ItemInfo.ItemCategory.Floor;
		super.setResInfo(resName, resId);
	}

	@Override 
	protected void playTapSound() {
		SoundManager.getInstance().playSound(null, "[item_tap.ogg]", 0);
	}

	@Override 
	protected void playDoubleTapSound() {
		SoundManager.getInstance().playSound(null, "[item_tap.ogg]", 0);
	}

	@Override 
	protected void playPickSound() {
		SoundManager.getInstance().playSound(null, "[item_pick.ogg]", 0);
	}
	
	@Override 
	protected void playDropSound() {
		SoundManager.getInstance().playSound(null, "[item_drop.ogg]", 0);
	}
	
	@Override 
	protected boolean isBGControl() {
		return isWallpaper;
	}

	@Override 
	protected boolean isFloorControl() {
		return isFloor;
	}

	@Override 
	public boolean canPlayDoubleTap() {
		return true;
	}

	
	/////////////////////
	// 사진 데이터 설정
	
	protected SimpleDraweeView bgPhotoView;
	protected LoadPhotoCommand loadPhotoCommand;
	protected String thumbailFilename;

	@Override 
	public void clearAll(boolean callListener) {
		super.clearAll(callListener);

		// Besides the base cleanup, this drops the photo view, stops any pending file load and
		// deletes the temporary thumbnail file.
		if (bgPhotoView != null) {
			removeView(bgPhotoView);
			bgPhotoView = null;
		}
		
		cancelPhotoLoad();
		clearThumbnail();
	}

	// 사진 항목 추가 가능 여부
	public boolean hasPhotoConatiner() {
		ItemInfo info = getItemInfo(); 
		if (info == null)
			return false;

		Uri param = info.getParam();
		if (param == null)
			return false;

		return "photo".equals(param.getHost());
	}

	protected void setBGPhoto(String photoName, Uri uri) {
		if (isDesktopMode) {
			// 데스크탑 모드에서는 배경 사진을 여기서 처리하지 않는다.
			return ;
		}

		if (bgPhotoView != null) {
			// 지우고 재생성함
			removeView(bgPhotoView);
			bgPhotoView = null;
		}
		
		GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());

		// defAction data 가 설정된 경우 placeholder 등록
		String defAction = uri.getQueryParameter("defAction");
		// defAction names an action id, and the first frame of that action becomes the placeholder
		// shown until the photo loads or when there is no photo. A non-numeric value makes
		// Integer.valueOf throw out of this method.
		if (defAction != null) {
			int actionId = Integer.valueOf(defAction);
			ObjAction action = objResource.getObjActionById(actionId);
			if (action != null) {
				Bitmap bm = objResource.getBitmapForFrame(action.getFrames()[0], false); 
				if (bm != null) {
					Drawable preview = new BitmapDrawable(getResources(), bm);
					builder.setPlaceholderImage(preview, ScalingUtils.ScaleType.CENTER_CROP);					
				}
			}
		}

		String[] params;
		// asCircle=Y takes precedence, and round is then ignored. round takes either one radius
		// for all corners (round=8 gives 8 on each) or four comma-separated radii in top-left,
		// top-right, bottom-right, bottom-left order. Any other count leaves the corners square.
		if ("Y".equals(uri.getQueryParameter("asCircle"))) {
			// 원형으로 설정
			builder.setRoundingParams(RoundingParams.asCircle());
		} else {
			// 라운드 처리
			String round = uri.getQueryParameter("round");
			if (round != null) {
				params = round.split(",");
				if (params.length == 1) {					
					float r = Float.valueOf(params[0]);
					builder.setRoundingParams(RoundingParams.fromCornersRadii(r, r, r, r));
				} else if (params.length == 4) {
					builder.setRoundingParams(RoundingParams.fromCornersRadii(
							Float.valueOf(params[0]), Float.valueOf(params[1]),
							Float.valueOf(params[2]), Float.valueOf(params[3])));  
				}
			}
		}

		bgPhotoView = new SimpleDraweeView(getContext(), builder.build());
		bgPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// margin 정보가 지정된 경우 margin 등록		
		int[] margin = null;
		// margin works like round: one value for all sides or four values. The values are scaled
		// by baseImageScale, truncated, and applied as padding in left, top, right, bottom order;
		// margin=10 with a scale of 1.5 gives 15 on every side. Other counts leave margin null, so
		// no padding is set.
		String marginInfo = uri.getQueryParameter("margin");
		if (marginInfo != null) {
			params = marginInfo.split(",");
			if (params.length == 1) {
				margin = new int[4];
				margin[0] = (int) (Float.valueOf(params[0]) * baseImageScale);
				margin[1] = margin[0];
				margin[2] = margin[0];
				margin[3] = margin[0];
			} else if (params.length == 4) {
				margin = new int[] {
						(int) (Float.valueOf(params[0]) * baseImageScale), 
						(int) (Float.valueOf(params[1]) * baseImageScale), 
						(int) (Float.valueOf(params[2]) * baseImageScale), 
						(int) (Float.valueOf(params[3]) * baseImageScale)};
			}
		}
		
		if (margin != null) {
			bgPhotoView.setPadding(margin[0], margin[1], margin[2], margin[3]);
		}
		
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Index 0 places the photo first among this view's children, so every later child draws
		// over it.
		addView(bgPhotoView, 0, params2);

		if (photoName == null) {
			// 사진이 없는 상태
			bgPhotoView.setImageURI((Uri)null);
		} else {
			String url = Constants.getPhotoUrl(photoName);

			if (url.startsWith("file://")) {
				// 파일 사진의 경우 우선 Bitmap으로 변환해서 등록한다.
				loadPhotoFile(url);
			} else {
				bgPhotoView.setImageURI(Uri.parse(url));
			}		
		}
	}

	void loadPhotoFile(String url) {
		// 기존 캐시된 파일 정보 삭제
		clearThumbnail();
		
		cancelPhotoLoad();

		PhotoStateData[] srcPhotos = new PhotoStateData[1];
		srcPhotos[0] = new PhotoStateData(url);
		loadPhotoCommand = new LoadPhotoCommand(srcPhotos, 1024, 160, 160, false);

		loadPhotoCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
			@Override 
			// C : LoadPhotoCommand
			public void onCommandCompleted(Command c) {
				// A result from a command that has since been cancelled or replaced no longer
				// matches loadPhotoCommand and is ignored.
				if (c != loadPhotoCommand)
					return ;
				LoadPhotoCommand cmd = (LoadPhotoCommand) c;
				// If the view was removed while the load ran, the thumbnail is dropped. On
				// success, the bitmap is written as a JPEG at quality 90 to a new file name, which
				// is remembered so clearThumbnail can delete it later.
				if (cmd.getErrorCode() == 0 && bgPhotoView != null) {
					Bitmap bm = cmd.getPhotoList()[0].getThumbnail();
					
					// 썸네일을 임시 파일로 저장해서 사용
					thumbailFilename = Constants.getNewPhotoFilename(true, ".dat");
					ImageUtil.saveBitmapToJpg(bm, thumbailFilename, 90);
					
					bgPhotoView.setImageURI(Uri.fromFile(new File(thumbailFilename)));
				}
				
				cancelPhotoLoad();
			}
		});
		
		loadPhotoCommand.execute();
	}

	void clearThumbnail() {
		if (thumbailFilename == null)
			return ;
		
		// 기존 썸네일 삭제
		FileUtil.deleteFile(thumbailFilename);
		thumbailFilename = null;
	}
	
	@Override 
	// C : ObjResource
	public void onObjResourceResult(ObjResource objRes) {
		super.onObjResourceResult(objRes);
		applyItemData();
	}
	
	/**
	 * The current photo view and load are always torn down first. The layer is rebuilt only when
	 * the resource's info is an ItemInfo whose param host is photo. A missing user item passes a
	 * null photo name, which shows just the placeholder.
	 */
	public void applyItemData() {
		// 데이터가 있는 경우에만 사진을 설정 가능함
		
		if (bgPhotoView != null) {
			removeView(bgPhotoView);
			bgPhotoView = null;
		}
		cancelPhotoLoad();

		if (objResource == null)
			return ;
		
		ObjInfo info = objResource.getObjInfo();
		if (info == null || (info instanceof ItemInfo) == false)
			return ;			

		Uri param = ((ItemInfo)info).getParam();
		if (param == null)
			return ;			
		
		if ("photo".equals(param.getHost())) {
			setBGPhoto(userItemInfo != null ? userItemInfo.getItemData() : null, param);				
		}
	}
	
	void cancelPhotoLoad() {
		if (loadPhotoCommand != null) {
			loadPhotoCommand.cancel();
			loadPhotoCommand = null;
		}
	}
}
