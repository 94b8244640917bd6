/*
 * Fills the row views from TalkInfoBaseItem for a photo chat message. It loads the sender's
 * avatar, sizes the first attachment and loads it from a local file or over HTTP. It also shows
 * upload progress or a failure view, using a shared map of PhotoUploadItem keyed by message id.
 * Tapping the photo gathers the type-2 messages from a copy of the message list and opens a
 * full-screen viewer at the tapped image's index. Tapping the failure view, after a confirmation
 * dialog when possible, asks each registered ChatViewDataChangeListener to upload again. Until the
 * two setters are called, the empty defaults show no progress and a retry notifies no listener.
 */
package com.mi.vtalk.business.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mi.vtalk.business.adapter.ListImageViewDataApapter;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.fragment.ImageViewAndDownloadFragment;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.DialogUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.utils.KeyboardUtils;
import com.mi.vtalk.business.utils.LimitedAvatarFilter;
import com.mi.vtalk.business.utils.RectAvatarFilter;
import com.mi.vtalk.business.utils.RoundAvatarWithPaddingFilter;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.view.ChatListView;
import com.mi.vtalk.business.view.ComposeFileImage;
import com.mi.vtalk.business.view.ComposeHttpImage;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.log.VoipLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoViewHolder extends TalkInfoBaseItem {

	private String TAG = "PhotoViewHolder";

    /**
     * A copy of the caller's list, refreshed on each processView; the photo tap handler scans it
     * to build the viewer list.
     */
    private ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();

	/**
	 * Rebuilt on every photo tap: the image messages in list order, with currentPosition holding
	 * the tapped one's index among them.
	 */
	private ArrayList<ChatMessage> bigPhotoList = new ArrayList<ChatMessage>();

	private int currentPosition = 0;

	/**
	 * Replaced by setUploadPhotoPercentMap; with this empty default every row has its progress
	 * label hidden.
	 */
	private Map<Long,PhotoUploadItem> uploadPhotoPercentMap = new HashMap<>();

    private Context mContext;

    protected List<ChatListView.ChatViewDataChangeListener> chatViewDataChangeListenerList = new ArrayList<ChatListView.ChatViewDataChangeListener>();

	@Override
	public void processView(final Context context, final ChatMessage chat, Map<String,User> groupMemberHashMap, ArrayList<ChatMessage> _msgList, ImageWorker imageWorker, final int position) {
		// Visibility is set before the null guard, so even an early return leaves the photo layout
		// showing.
		mTxtMsgView.setVisibility(View.GONE);
		mImgMsgView.setVisibility(View.VISIBLE);
        mProgressTv.setVisibility(View.VISIBLE);
		mFailureTv.setVisibility(View.GONE);

        if(context == null || chat == null || imageWorker == null || _msgList == null){
            return;
        }

        // Copying means later changes to the caller's list reach the tap handler only on the next
        // bind.
        msgList.clear();
        msgList.addAll(_msgList);
		// set image
        mContext = context;
		if (groupMemberHashMap != null) {
			User user;
			// Outgoing messages use the local user's own info; for others the group map is tried
			// first, then the user cache.
			if(VTAccountManager.getInstance().getVoipIdAsLong() != chat.getSender()){
				user = groupMemberHashMap.get(String.valueOf(chat.getSender()));
				if(user == null){
					user = UserCache.getInstance().getUserByVoipIdOnlyInCache(chat.getSender());
				}
			}else{
				user = VTAccountManager.getInstance().getMyInfoAsUser();
			}
			UserAvatarImage userAvatarImage = new UserAvatarImage(user);
			userAvatarImage.filter = new RoundAvatarWithPaddingFilter();
			userAvatarImage.loadingBitmap = imageWorker.avatarBmpCache.getDefaultLoadingBmp();
			imageWorker.loadImage(userAvatarImage, mAvatarIv);
		}

        PhotoUploadItem photoUploadItem = null;
        if(uploadPhotoPercentMap != null){
            photoUploadItem = uploadPhotoPercentMap.get(chat.getMsgId());
        }
        if(photoUploadItem == null){
            mProgressTv.setVisibility(View.GONE);
        }else{
            if(photoUploadItem.getStatus() == PhotoUploadItem.UpdatePhotoStatus.process){
                // show progress
                mProgressTv.setVisibility(View.VISIBLE);
                mProgressTv.setText(photoUploadItem.getUploadPercent()+"%");
            }else if(photoUploadItem.getStatus() == PhotoUploadItem.UpdatePhotoStatus.success){
                // A finished upload hides the progress text.
                mProgressTv.setText("");
                mProgressTv.setVisibility(View.GONE);
                VoipLog.d(TAG, "PhotoViewHolder item upload success");
            }else if(photoUploadItem.getStatus() == PhotoUploadItem.UpdatePhotoStatus.failture){
                // show failture
                mProgressTv.setText("");
                mProgressTv.setVisibility(View.GONE);
                mFailureTv.setVisibility(View.VISIBLE);
                // The listener is set again on every bind and captures this bind's chat, so a
                // retry targets the message currently shown.
                mFailureTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only an Activity can host the confirmation dialog, whose callback
                        // resends; any other context resends at once without asking.
                        if (mContext instanceof Activity) {
                            VoipLog.d(TAG, "resend isActivity : true");
                            DialogUtils.showNormalDialog((Activity) mContext,
                                    0,
                                    2131296887,
                                    2131296886,
                                    2131296394,
                                    new DialogUtils.IDialogCallback() {
                                        @Override
                                        public void process(DialogInterface dialogInterface, int which) {
                                            resendImage(chat);
                                        }
                                    },
                                    null);
                        } else {
                            VoipLog.d(TAG, "resend isActivity : false");
                            resendImage(chat);
                        }
                    }
                });
            }
        }

		// pic
		setImageView(imageWorker, chat, chat.getContents().get(0), mImgMsgView, position);
	}

    /**
     * Locks the listener list object while passing the message and all its attachments to each
     * listener's onStartUploadPhoto, hiding the failure view as it goes.
     */
    private void resendImage(ChatMessage chat) {
        synchronized (chatViewDataChangeListenerList) {
            for (ChatListView.ChatViewDataChangeListener listener : chatViewDataChangeListenerList) {
                mFailureTv.setVisibility(View.GONE);
                listener.onStartUploadPhoto(chat, chat.getContents());
            }
        }
    }


	/**
	 * Keeps the aspect ratio and gives the longer side DEFAULT_MAX_SIZE, but raises the shorter
	 * side to DEFAULT_MIN_SIZE if it comes out smaller. Square input gets MAX on both sides.
	 * Example: 1200x300 gives width MAX and height MAX/4, and 800x0 gives height 0, which is
	 * raised to MIN.
	 */
	public static int[] calculateSize(int width, int height) {
		int rw = 0, rh = 0;
		if (width > height) {
			rw = LimitedAvatarFilter.DEFAULT_MAX_SIZE;
			rh = (int) (rw * height * 1.0 / width);
			if (rh < LimitedAvatarFilter.DEFAULT_MIN_SIZE)
				rh = LimitedAvatarFilter.DEFAULT_MIN_SIZE;
		} else if (width < height) {
			rh = LimitedAvatarFilter.DEFAULT_MAX_SIZE;
			rw = (int) (rh * width * 1.0 / height);
			if (rw < LimitedAvatarFilter.DEFAULT_MIN_SIZE)
				rw = LimitedAvatarFilter.DEFAULT_MIN_SIZE;
		} else {
			rh = rw = LimitedAvatarFilter.DEFAULT_MAX_SIZE;
		}
		return new int[]{rw, rh};
	}

	// wmin = fixWidth hmin = minHeight wmax= fixWidth hmax = maxHeight
	public static int[] calculateSize(int width, int height, int fixWidth, int minHeight, int maxHeight) {
		int rw = fixWidth, rh;
		rh = (int) (rw * height * 1.0 / width);
		if (rh < minHeight) {
			rh = minHeight;
		} else if (rh > maxHeight) {
			rh = maxHeight;
		}
		return new int[]{rw,rh};
	}

	private void setImageView(ImageWorker imageWorker, final ChatMessage chat, final Attachment att,
			ImageView imgView, final int position) {
		// Cancels any pending load for this view and clears its bitmap, so an earlier image is not
		// left showing while the new one loads.
		imageWorker.cancel(imgView);
		imgView.setImageBitmap(null);

		if (att != null) {
			// set image size
			ViewGroup.LayoutParams lp = imgView.getLayoutParams();
			int[] vals = calculateSize(att.width, att.height);
			lp.width = vals[0];
			lp.height = vals[1];
			imgView.setLayoutParams(lp);

	        // The progress label is given the same size as the image.
	        lp = mProgressTv.getLayoutParams();;
	        lp.width = vals[0];;
	        lp.height = vals[1];
	        mProgressTv.setLayoutParams(lp);

			// A local copy that still exists on disk is preferred; otherwise the image is fetched
			// over HTTP from the attachment, keyed with the message id.
			if (!TextUtils.isEmpty(att.localPath) && new File(att.localPath).exists()) {
                ComposeFileImage composeFileImage = new ComposeFileImage(att.localPath, imgView.getMeasuredWidth(), imgView
                        .getMeasuredHeight(), att.url);
                composeFileImage.filter = new RectAvatarFilter(DisplayUtils.dip2px(4f));
                // set image size
                composeFileImage.width = vals[0];;
                composeFileImage.height = vals[1];;

                imageWorker.loadImage(composeFileImage, imgView);
			} else {
				ComposeHttpImage composeHttpImage = new ComposeHttpImage(att, chat.getMsgId(), true);
				composeHttpImage.getFromHttp = true;
				composeHttpImage.filter = new RectAvatarFilter(DisplayUtils.dip2px(4f));

                // set image size
                composeHttpImage.width = vals[0];;
                composeHttpImage.height = vals[1];;

				imageWorker.loadImage(composeHttpImage, imgView);
			}
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times", StatisticWorkerKey.T1_BTN_PIC, 1L);
					bigPhotoList.clear();
					currentPosition = 0;
					// Example: msgList types [2,1,2,2] with position 3 gives bigPhotoList items 0,
					// 2 and 3 and currentPosition 2, the tapped photo's index.
					for(int i = 0; i < msgList.size(); i++){
						ChatMessage chatMessage = msgList.get(i);
						if(chatMessage.getMsgType() == 2){
							bigPhotoList.add(chatMessage);
							if(i < position){
								currentPosition++;
							}
						}
					}
                	// Buddy type 2 only logs, and no viewer is opened.
                	if (chat.getBuddyType() == 2) {
                		VoipLog.v(TAG, "control message");
                	} else {
						ListImageViewDataApapter imageViewDataAdapter = new ListImageViewDataApapter(bigPhotoList, currentPosition);
						// mContext must be both an Activity and a FragmentActivity here, or these
						// casts throw.
						KeyboardUtils.hideSoftInput((Activity) mContext);
						Bundle param = new Bundle();
						param.putSerializable("ext_data_adapter", imageViewDataAdapter);
						param.putInt("extra_source", 2);
						FragmentNaviUtils.addFragmentByImage((FragmentActivity) mContext, android.R.id.content, ImageViewAndDownloadFragment.class, param, true, true, true);
					}

				}
			});
		} else {
			VoipLog.w("ChatViewDataAdapter chat.getFirstContent() is null!");
		}
	}

    @Override
    public void setDataChangeListener(List<ChatListView.ChatViewDataChangeListener> chatViewDataChangeListenerList) {
        // Stores the caller's list object itself, so resendImage locks and iterates the owner's
        // list.
        this.chatViewDataChangeListenerList = chatViewDataChangeListenerList;
    }

    @Override
    public void setUploadPhotoPercentMap(Map<Long, PhotoUploadItem> uploadPhotoPercentMap) {
        // Shares the caller's map; processView tolerates null here.
        this.uploadPhotoPercentMap = uploadPhotoPercentMap;
    }


}
