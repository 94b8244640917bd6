/*
 * Renders one chat message as a row in a message list and handles its audio, video and resend
 * actions. bindView resets the reused row, shows an optional timestamp, then picks a binding by
 * message type: type 6 is drawn as a centred call-log line, type 3 as an audio bubble, type 4 as a
 * video thumbnail, and type 2 gets nothing beyond the reset. Content views come from the adapter's
 * message view cache, so setAdapterAndInflater must be called before any bind. Clicking an audio
 * bubble registers this row as the AttachmentUtils UI adapter; a successful download then plays
 * through the shared AudioTalkMediaPlayer, whose callbacks start and stop the speaker animation.
 * Outbound messages that failed to send show an icon whose dialog resends through ChatManager or
 * restarts the upload.
 */
package com.mi.vtalk.business.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.activity.VideoPlayActivity;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.base.VTalkApplication;
import com.mi.vtalk.business.cache.UserCache;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.model.PhotoViewHolder;
import com.mi.vtalk.business.utils.AttachmentUtils;
import com.mi.vtalk.business.utils.CommonUtils;
import com.mi.vtalk.business.utils.DisplayUtils;
import com.mi.vtalk.business.utils.RoundAvatarFilter;
import com.mi.vtalk.business.utils.StatisticWorkerKey;
import com.mi.vtalk.business.utils.StatisticsWorker;
import com.mi.vtalk.business.utils.TextSizeUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.view.ComposeFileImage;
import com.mi.vtalk.business.view.ComposeHttpImage;
import com.mi.vtalk.business.view.ImageWorker;
import com.mi.vtalk.business.view.UserAvatarImage;
import com.mi.vtalk.business.view.dialog.V6AlertDialog;
import com.mi.vtalk.chat.ChatManager;
import com.mi.vtalk.common.ComposeImageFilter;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.log.VoipLog;
import com.xiaomi.channel.common.audio.AudioTalkMediaPlayer;

import java.io.File;
import java.util.List;

/**
 * Implements the audio UI adapter and download callback so AttachmentUtils can report playback
 * start and stop and a finished download back to the row that was clicked.
 */
public class MessageListItem extends RelativeLayout implements AttachmentUtils.AudioPlayUIAdapter,
        AttachmentUtils.DownloadCallback {
    /**
     * Supplies the message view cache; it is null until setAdapterAndInflater runs, and every
     * content-area bind goes through it.
     */
    private BaseMessageListAdapter mAdapter;
    private LayoutInflater mInflater;
    private TextView mTimeStampTv;
    private ImageView mAvatarIv;
    private FrameLayout mContentArea;
    /**
     * Speaker animation taken from the background of the current audio bubble; the playback
     * callbacks and onStart/onStop drive it.
     */
    private AnimationDrawable mSpeakerDrawable;
    private AudioTalkMediaPlayer mPlayer = null;
    /**
     * Message currently bound to this row. The click listeners and player callbacks read it when
     * they fire, so they always act on the latest bound message.
     */
    ChatMessage mChatMsg;
    /**
     * Speaker icon of the current audio bubble; onPreEx stores the file being played in its tag.
     */
    private ImageView animIv;
    private ImageWorker mImageWorker;
    /**
     * Only checked in onDownloadSuccess: with no fragment set, or with the fragment detached, a
     * finished download plays nothing.
     */
    private Fragment hostFragment;
    private ImageView mMsgStatusIv;
    private ImageView mMsgSendStatusIv;

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHostFragment(Fragment value){
        hostFragment = value;
    }

    /**
     * Looks up the child views once after inflation; every later bind reuses these references.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTimeStampTv = (TextView) findViewById(R.id.time_stamp);
        mAvatarIv = (ImageView) findViewById(R.id.msg_item_header);
        mContentArea = (FrameLayout) findViewById(R.id.ll_content_area);
        mMsgStatusIv = (ImageView) findViewById(R.id.msg_status);
        mMsgSendStatusIv = (ImageView) findViewById(R.id.iv_msg_status);
    }

    /**
     * msgList is only read for type 6 messages, to find this message's neighbours. A null msg
     * binds nothing and leaves the row as it was.
     */
    public void bindView(List<ChatMessage> msgList, ChatMessage msg, ImageWorker imageWorker) {
        if(msg != null) {
        	 mChatMsg = msg;
        	 mImageWorker = imageWorker; 

             // Rows are reused by the list, so reset clears the previous message's content views,
             // background and resend listener before anything new is added.
             reset();

             if (mChatMsg.isShowTimeStamp){
                 mTimeStampTv.setVisibility(View.VISIBLE);
                 mTimeStampTv.setText(mChatMsg.getFormattedTime(true));
                 // The timestamp size follows the global font index: 0 uses regular_14, 1 uses a
                 // fixed dimension id, and 2 or any other value uses small_12.
                 switch (TextSizeUtils.fontSizeIndex) {
                     case 0:
                         mTimeStampTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                 .getDimensionPixelSize(R.dimen.regular_14));
                         break;
                     case 1:
                         mTimeStampTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                 .getDimensionPixelSize(2131362136));
                         break;
                     case 2:
                         mTimeStampTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                 .getDimensionPixelSize(R.dimen.small_12));
                         break;
                     default:
                         mTimeStampTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                                 .getDimensionPixelSize(R.dimen.small_12));
                         break;
                 }

                 mTimeStampTv.setGravity(Gravity.CENTER_HORIZONTAL);
         }else{
             mTimeStampTv.setVisibility(View.GONE);
         }

        // call log message
        if (msg.getMsgType() == 6){

        	// indexOf uses equals and returns the first match. If msg is not in the list the
        	// result is -1, which leaves isLastMsgTypeCalllog true.
        	int position = msgList.indexOf(msg);

        	// For example, with three type 6 messages and msg at index 2, isLastMessage is true
        	// and the previous message is also type 6, so the call-log line gets the smaller top
        	// margin.
        	boolean isLastMessage = position == msgList.size() - 1?true:false;

        	boolean isLastMsgTypeCalllog = true;
        	if(position>0){
        		isLastMsgTypeCalllog = msgList.get(position - 1).getMsgType() == 6?true:false;
        	}

        	bindCallLogView(isLastMessage,isLastMsgTypeCalllog);

        } else if (msg.getMsgType() != 2) {
            // Audio, video and any other non-call-log type except 2 get the side-aligned layout
            // and an avatar; only types 3 and 4 then add content.
            updateLayout(mChatMsg.isInbound(), mChatMsg.getMsgType());
            
            loadAvatar(mAvatarIv);
            
            switch (msg.getMsgType()) {
            	case 3:
            		bindAudioView();
            		break;
            	case 4:
            		bindVideoView();
            		break;
                default:
                	break;
            }
        }
        }else{
        	// A null message is only logged; the row keeps whatever it showed before.
        	VoipLog.w("MessageListItem bindView msg is null!");
        }
    }


    /**
     * Hides the unread and resend icons and removes the previous content views and background.
     */
    void reset() {
    	mMsgStatusIv.setVisibility(View.GONE);
        mTimeStampTv.setVisibility(View.GONE);
        mContentArea.removeAllViews();
        mContentArea.setBackgroundDrawable(null);
        mMsgSendStatusIv.setVisibility(View.GONE);
        mMsgSendStatusIv.setOnClickListener(null);
    }
    
    /**
     * Places the avatar, the content area and the unread icon on the left side for inbound
     * messages and on the right side for outbound ones. Type 3 also gets a bubble background
     * chosen by direction.
     */
    private void updateLayout(boolean isInbound, int mediaType) {

        RelativeLayout.LayoutParams lp = null;

        int BIG_MARGIN_TOP = getResources().getDimensionPixelSize(R.dimen.big_margin);
        int COMMON_AVATAR_SIZE = getResources().getDimensionPixelSize(R.dimen.msg_box_avatar_size);

        /*
        mAvatarIv
         */
        if (lp == null) {
            // Avatar and content params are built fresh on every bind, so rules from an earlier
            // inbound or outbound layout cannot pile up on them.
            lp = new RelativeLayout.LayoutParams(COMMON_AVATAR_SIZE, COMMON_AVATAR_SIZE);
            int marginLeftAndRight = getResources().getDimensionPixelSize(R.dimen.common_margin_15);
            lp.setMargins(marginLeftAndRight, BIG_MARGIN_TOP, marginLeftAndRight, 0);
        }


        /*
        mContentArea
         */
        RelativeLayout.LayoutParams clp = null;
        if (clp == null) {
            clp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            clp.topMargin = BIG_MARGIN_TOP;
            // The content area sits below the view with this fixed id.
            clp.addRule(RelativeLayout.BELOW, 2131165633);
        }


        /*
        mMsgStatusIv
         */
        RelativeLayout.LayoutParams stp = (RelativeLayout.LayoutParams) mMsgStatusIv.getLayoutParams();
        // The unread icon keeps its existing params, so the opposite side rule must be cleared
        // below with 0 before the new side rule is added.
        if(stp == null){
            stp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    COMMON_AVATAR_SIZE);
            stp.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        // In addRule, -1 means true; a value of 0 removes the rule.
        if (isInbound) {
            lp.addRule(RelativeLayout.ALIGN_TOP, R.id.ll_content_area);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);

            clp.addRule(RelativeLayout.RIGHT_OF, R.id.msg_item_header);

            stp.addRule(RelativeLayout.LEFT_OF,0);//clear leftOf
            stp.addRule(RelativeLayout.RIGHT_OF,R.id.ll_content_area);

            if(mediaType == 3){
                mContentArea.setBackgroundDrawable(getResources().getDrawable(2130838187));
            }
            // Inbound rows hide the history container and show the send-failed container. Outbound
            // rows do the opposite.
            findViewById(R.id.ll_msg_info_history).setVisibility(View.GONE);
            findViewById(R.id.ll_msg_send_failed).setVisibility(View.VISIBLE);

        } else {
            lp.addRule(RelativeLayout.ALIGN_TOP, R.id.ll_content_area);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);

            clp.addRule(RelativeLayout.LEFT_OF, R.id.msg_item_header);

            stp.addRule(RelativeLayout.RIGHT_OF,0);
            stp.addRule(RelativeLayout.LEFT_OF, R.id.ll_content_area);

            if(mediaType == 3){
                mContentArea.setBackgroundDrawable(getResources().getDrawable(2130838191));
            }
            findViewById(R.id.ll_msg_info_history).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_msg_send_failed).setVisibility(View.GONE);    
        }

        // This assignment replaces the BIG_MARGIN_TOP value set above, so the content area's final
        // top margin is this dimension.
        clp.topMargin = getResources().getDimensionPixelSize(2131362065);

        mAvatarIv.setLayoutParams(lp);
        mContentArea.setLayoutParams(clp);
        mMsgStatusIv.setLayoutParams(stp);
    }

    /**
     * Delegates inflation to the adapter's view cache, which adds the view to parent and returns
     * it. This needs mAdapter and mInflater to be set.
     */
    private View addViewToContentArea(int layoutId, ViewGroup parent) {

        return mAdapter.getMessageViewCache().addMsgView(mInflater, layoutId, parent);
    }

    /**
     * Draws a call-log entry as a centred text line with no avatar. The icon depends on direction
     * and content height, and the text is left unset while the call it describes is still in
     * progress.
     */
    private void bindCallLogView(boolean isLastMessage,boolean isLastMsgTypeCalllog) {

    	 findViewById(R.id.ll_msg_info_history).setVisibility(View.VISIBLE);
         findViewById(R.id.ll_msg_send_failed).setVisibility(View.VISIBLE);    

    	mAvatarIv.setVisibility(View.GONE);

    	RelativeLayout.LayoutParams clp = null;
        if (clp == null) {
            clp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            
        }
        clp.addRule(RelativeLayout.BELOW, 2131165633);
        clp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        // A call-log line directly after another call-log line, or under a shown timestamp, uses
        // the tighter common_margin_10. Otherwise it uses the larger fixed dimension.
        if(isLastMsgTypeCalllog||mChatMsg.isShowTimeStamp){
            clp.topMargin = getResources().getDimensionPixelSize(R.dimen.common_margin_10);
        }else{
            clp.topMargin = getResources().getDimensionPixelSize(2131362065);
        }        

        mContentArea.setLayoutParams(clp);

        TextView description = (TextView) addViewToContentArea(R.layout.msg_call_log_item, mContentArea);

        // Call-log text is one step larger than the timestamp: 0 uses regular_16, 1 uses
        // regular_14, and any other value uses the fixed dimension.
        switch (TextSizeUtils.fontSizeIndex) {
	        case 0:
	        	description.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.regular_16));
	            break;
	        case 1:
	        	description.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.regular_14));
	            break;

	        case 2:
	        	description.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131362136));
	            break;
	        default:
	        	description.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(2131362136));
	        	break;
        
        }
        
        // Icon choice: no icon when the first content text is "true" or its height is 100; inbound
        // with height 1 gets the missed-call icon; other inbound gets the incoming icon; outbound
        // gets the outgoing icon.
        boolean isRejoin = "true".equals(mChatMsg.getFirstContent().text);
        
        int resId = 0;
        if(!isRejoin&&mChatMsg.getFirstContent().height != 100){
	        if(mChatMsg.isInbound()){
	        	if(mChatMsg.getFirstContent().height == 1){
	        		 resId = R.drawable.ic_in_miss_phone;
	            	
	            }else{
	            	resId = R.drawable.ic_in_phone;
	            }
	        }else{
	        	resId = R.drawable.ic_out_phone;
	        }
        }
        
        // resId stays 0 when no icon applies, so the text keeps no left drawable.
        if(resId >0){
        	Drawable leftDrawable = getResources().getDrawable(resId);
        	description.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null,null);
            description.setCompoundDrawablePadding(DisplayUtils.dip2px(5));
        }
        
        // For the newest entry while an invite, a one-to-one call or a group call with the target
        // is active, the icon is removed and the summary is not written.
        if(isLastMessage && (CallStateManager.getsInstance().isInvitingProcess() || 
        		CallStateManager.getsInstance().isSpeaking(mChatMsg.getTarget())||                    
                CallStateManager.getsInstance().isGroupSpeaking((mChatMsg.getTarget())))){
        	description.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }else{
        	description.setText(mChatMsg.generateMessageSummary());
        }
	        // Text containing the incoming-call or video-call label is recoloured with the
	        // highlight colour.
	        if (description.getText().toString().contains(GlobalData.app().getString(R.string.talkback_incoming_call_label))||
	        		description.getText().toString().contains(GlobalData.app().getString(R.string.subject_video_call))) {
	            CommonUtils.highlightKeyword(description, description.getText(), description.getText(),
	                    GlobalData.app().getResources().getColor(R.color.call_highlight_txt));
	        	
	        }
        
    }

    /**
     * Shows the resend icon only for outbound messages whose send failed; every other case hides
     * it and drops its listener.
     */
    private void setResendView(){
        if (mChatMsg.isInbound()){
            mMsgSendStatusIv.setVisibility(View.GONE);
            mMsgSendStatusIv.setOnClickListener(null);
        }else{
            if (mChatMsg.isSendFailed()) {
                mMsgSendStatusIv.setVisibility(View.VISIBLE);
                mMsgSendStatusIv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The dialog is built on the application's current activity, not on this
                        // view's context.
                        V6AlertDialog.Builder builder = new V6AlertDialog.Builder(VTalkApplication.getInstance()
                                .getCurrentActivity());
                        builder.setMessage(R.string.confirm_resend);
                        builder.setPositiveButton(R.string.demo_retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogint, int which) {
                                mMsgSendStatusIv.setVisibility(View.GONE);
                                mMsgSendStatusIv.setOnClickListener(null);
                                // Resending hides the icon first. It then either sends directly
                                // when the attachment URLs are already filled, or restarts the
                                // upload so the URLs get filled.
                                switch (mChatMsg.getMsgType()) {
                                    case 3:
                                        // Audio uses only the first attachment; an empty URL means
                                        // it was never uploaded, so the upload is restarted.
                                        List<Attachment> audioContents = mChatMsg.getContents();
                                        if (audioContents !=null && audioContents.size() >0){

                                            Attachment attachment = audioContents.get(0);

                                            if(!TextUtils.isEmpty(attachment.url)){
                                                ThreadPool.runOnPool(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ChatManager.getInstance().sendChatMessage(mChatMsg);
                                                    }
                                                });
                                            }else {

                                                ChatManager.getInstance().startUploadAudioMessage(mChatMsg);
                                            }
                                        }
                                        break;
                                    case 4:
                                        List<Attachment> videoContents = mChatMsg.getContents();
                                        // Video needs at least two attachments, image at index 0
                                        // and video at index 1. With fewer, the retry only hides
                                        // the icon. Both URLs must be set for a direct send.
                                        if (videoContents !=null && videoContents.size() >1){

                                            Attachment attachmentImage = videoContents.get(0);
                                            Attachment attachmentVideo = videoContents.get(1);

                                            if(!TextUtils.isEmpty(attachmentImage.url) && !TextUtils.isEmpty(attachmentVideo.url)){
                                                ThreadPool.runOnPool(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ChatManager.getInstance().sendChatMessage(mChatMsg);
                                                    }
                                                });
                                            }else {

                                                ChatManager.getInstance().startUploadVideoMessage(mChatMsg);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        // Cancel just closes the dialog and leaves the resend icon visible.
                        builder.setNegativeButton(R.string.btn_cancel, null);
                        V6AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            } else {
                mMsgSendStatusIv.setVisibility(View.GONE);
                mMsgSendStatusIv.setOnClickListener(null);
            }
        }
        VoipLog.v("MessageInfo current message is failed to send out"+mChatMsg.isSendFailed()+" and the status");
    }

    /**
     * Builds the audio bubble with its duration label and a width that grows with the duration. It
     * restores the speaker animation if this file is already playing, and wires the click that
     * starts playback.
     */
    private void bindAudioView() {

        setResendView();
    	View audioContainer;
    	if (mChatMsg.isInbound()) {
            audioContainer = addViewToContentArea(R.layout.msg_inbound_audio_item, mContentArea);

            // Unread inbound audio shows the unread icon, resized to 43dp to match the bubble
            // height.
            if(!mChatMsg.isAudioRead()){
            	// show the unread mark
        		mMsgStatusIv.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams msLp = (RelativeLayout.LayoutParams) mMsgStatusIv.getLayoutParams();
                msLp.height = DisplayUtils.dip2px(43);
                mMsgStatusIv.setLayoutParams(msLp);

        	}
        } else {
            audioContainer = addViewToContentArea(R.layout.msg_outbound_audio_item, mContentArea);
        }
    	
    	TextView audioLengthText = (TextView)audioContainer.findViewById(R.id.audio_length);
        animIv = (ImageView)audioContainer.findViewById(R.id.iv_audio_speaker);
        
        mSpeakerDrawable = (AnimationDrawable)animIv.getBackground();
        
        // A tag left by onPreEx names the file this speaker view last played; its player callback
        // is removed so that playback no longer drives the reused view.
        if(animIv.getTag()!=null){
			String filePath = String.valueOf(animIv.getTag());
			
			if(!TextUtils.isEmpty(filePath)){
				AudioTalkMediaPlayer.getInstance().removeCallBack(filePath);
			}
		}
		
		Attachment att = mChatMsg.getFirstContent();
		
		// The duration is clamped to at least 1, so a missing or zero duration shows 1" and the
		// width formula never takes the root of a negative number.
		int recordTime = (att == null || att.duration < 1) ? 1 : att.duration;

        audioLengthText.setText(recordTime+ "\"");

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) audioContainer.getLayoutParams();
        
        params.width = getAudioMessageLength(recordTime);
        
		audioContainer.setLayoutParams(params);
		
		if(att!=null){
			
			// After a rebind (for example when the list scrolls), the animation is restarted if
			// the player reports this file as playing, so the bubble stays in step with the audio.
			if(!TextUtils.isEmpty(att.localPath)&&AudioTalkMediaPlayer.getInstance().isPlaying(att.localPath)){
				
				VoipLog.d("MessageListItem, bindAudioView isPlaying filePath="+att.localPath);
				
				if(mSpeakerDrawable!=null&&!mSpeakerDrawable.isRunning()){
					VoipLog.d("MediaPlayCallBack mSpeakerDrawable.start()!");
					mSpeakerDrawable.start();
				}
				
			}


		       // The click is only wired when the message has a first attachment.
		       mContentArea.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Registers this row as the UI adapter before playing, so the later start,
						// stop and pre-play callbacks reach this item.
						AttachmentUtils.canPlayAudioWhenReady = true;
						AttachmentUtils.setAudioPlayUIAdapter(MessageListItem.this);

                        AttachmentUtils.playAudioAttachment(mChatMsg);
					}
				});
		}
		  
	}
	
	/**
	 * Width grows with the square root of the duration. The cast applies to the sum, and the
	 * division by 3 is then done on ints before dip2px. Examples: 1s gives 220/3 = 73dp, 10s gives
	 * 328/3 = 109dp, and 60s gives 497/3 = 165dp.
	 */
	private int getAudioMessageLength(int seconds) {
        return DisplayUtils.dip2px((int) (220 + (280 / Math.sqrt(60)*Math.sqrt(seconds - 1))) / 3);
    }

    /**
     * Bubble background by direction; the video thumbnail filter uses it as its frame.
     */
    private int getBgResId(){
        return mChatMsg.isInbound() ? R.drawable.audio_bg : R.drawable.audio_bg_out;
    }



	/**
	 * Builds the video preview: unread marker, thumbnail sized within the configured width and
	 * height limits, an image loaded from a local file or over HTTP, and a click that opens the
	 * player.
	 */
	private void bindVideoView() {

        setResendView();

        // show the unread icon if the message has not been read
       if (!mChatMsg.isVideoRead() && mChatMsg.isInbound()) {
       		mMsgStatusIv.setVisibility(View.VISIBLE);
            // The unread icon is stretched to 215dp so it lines up with the tall video preview.
            RelativeLayout.LayoutParams msLp = (RelativeLayout.LayoutParams) mMsgStatusIv.getLayoutParams();
            msLp.height = DisplayUtils.dip2px(215);
            mMsgStatusIv.setLayoutParams(msLp);
       } else {
        	mMsgStatusIv.setVisibility(View.GONE);
      }

        View videoContainer = addViewToContentArea(R.layout.msg_audio_video_preview_item, mContentArea);

        ImageView imgView = (ImageView) videoContainer.findViewById(R.id.iv_snapshot);
        // The reused ImageView may still have a load in progress for an earlier message;
        // cancelling it stops that image from landing on this row.
        mImageWorker.cancel(imgView);//对新来的数据进行重置
        imgView.setImageBitmap(null);


        ViewGroup.LayoutParams lp = imgView.getLayoutParams();
        Attachment attThumbnail = null;

        final List<Attachment> contents = mChatMsg.getContents();
        if (contents != null) {
            // No break, so the last image attachment becomes the thumbnail.
            for (Attachment att: contents)
            {
                if (att.isImage()) {
                    attThumbnail = att;
                }
                VoipLog.v("BindVideoView att localPath = " + att.localPath);
                VoipLog.v("BindVideoView att url =" + att.url);
                VoipLog.v("BindVideoView att duration = " + att.duration);
                VoipLog.v("BindVideoView att is image = " + att.isImage());
            }
        } else {
            VoipLog.e("MessageListItem bindVideoView contents is null!");
        }

        int width = getResources().getDimensionPixelSize(R.dimen.video_msg_width);
        int maxHeight = getResources().getDimensionPixelSize(R.dimen.video_msg_height);
        int minHeight = getResources().getDimensionPixelSize(R.dimen.video_msg_min_height);

        // PhotoViewHolder.calculateSize fits the thumbnail's own dimensions to the video width and
        // the min/max heights. Without a thumbnail the full width and maxHeight are used.
        if (attThumbnail != null) {

            int[] size = PhotoViewHolder.calculateSize(
							attThumbnail.width,
							attThumbnail.height,
							width,
							minHeight,
							maxHeight);

			lp.width = size[0];
			lp.height = size[1];

		} else {
            lp.width = width;
            lp.height = maxHeight;
        }

        imgView.setLayoutParams(lp);
        int bgResId = getBgResId();
        if (attThumbnail != null) {
	            // An existing local file is loaded directly; otherwise the image is fetched from
	            // its URL.
	            if (!TextUtils.isEmpty(attThumbnail.localPath) && new File(attThumbnail.localPath).exists()){
	                // 本地存在，直接访问本地
	                ComposeFileImage img = new ComposeFileImage(attThumbnail.localPath, imgView.getMeasuredWidth(), 
	                		imgView.getMeasuredHeight(),attThumbnail.url);
	                // Target size is taken from the layout params, which are known before layout,
	                // and the filter frames the image with the direction's bubble background.
	                img.width = lp.width;
	                img.height = lp.height;
	                img.filter = new ComposeImageFilter(bgResId, mChatMsg.isInbound(),lp.width,lp.height);
	                mImageWorker.loadImage(img, imgView);
	            }
	            else{
	                //本地不存在，从网络获取
	                ComposeHttpImage httpImage = new ComposeHttpImage(attThumbnail,mChatMsg.getMsgId(),true);
                    httpImage.width = lp.width;
                    httpImage.height = lp.height;
                    httpImage.getFromHttp = true;

	                httpImage.filter = new ComposeImageFilter(bgResId, mChatMsg.isInbound(), lp.width, lp.height);
	                mImageWorker.loadImage(httpImage, imgView);
	            }
        }



        imgView.setOnClickListener(new OnClickListener() {

        	@Override
        	public void onClick(View v) {
                // Counts the tap under the group statistic for buddy type 1 and under the
                // one-to-one statistic for type 0. Other types are not counted.
                if (mChatMsg.getBuddyType() == 1) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                            StatisticWorkerKey.D2_GROUP_BTN_READ_VIDEO_MESSAGE, 1L);
                } else if (mChatMsg.getBuddyType() == 0) {
                    StatisticsWorker.getsInstance().sendCommand("commandAddTimes", "ac_button_times",
                            StatisticWorkerKey.D2_1V1_BTN_READ_VIDEO_MESSAGE, 1L);
                }
        		// While the call state is not idle, video playback is refused with a toast.
        		if(!CallStateManager.getsInstance().isIdle()){
        			ToastUtils.showToast(GlobalData.app(), R.string.unenable_media_outcalling);
        		}else{
        			//jump to play video activity
                    Attachment video = null;
                    // The last video attachment is the one played. With no video attachment, the
                    // tap does nothing beyond the statistic.
                    if (contents != null) {
        			for (Attachment att: contents)
        		        {
        		            if (att.isVideo()) {
        		                video = att;
        		            }
        		        }
                    }

        			if (video != null) {

                        // Marks the message with status 16 and hides the unread icon, then saves
                        // the message on a pool thread so the database write stays off the UI
                        // thread.
                        mChatMsg.setMsgStatus(16);
                        mMsgStatusIv.setVisibility(View.GONE);
                        ThreadPool.runOnPool(new Runnable() {
                            @Override
                            public void run() {
                                ChatMessageDao.getInstance(mChatMsg.isOnline).insert(mChatMsg);
                            }
                        });

	        			Intent intent = new Intent(getContext(), VideoPlayActivity.class);
						intent.putExtra("extra_message", mChatMsg);
						intent.putExtra("msg_id", 0);

						// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the view's
						// context is not an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						getContext().startActivity(intent);
	        		
        			}
        		
        		}
        		
        	}
        });
    }

    
    /**
     * A sender id of 0 or below gets the default avatar. The user's own id uses the account's own
     * info, other ids are looked up in UserCache, and a miss also falls back to the default image.
     */
    private void loadAvatar(ImageView avatar) {
        if(mChatMsg.getSender() <= 0) {
            avatar.setImageResource(R.drawable.default_avatar);
        }else {
            User user = null;
            if(mChatMsg.getSender() == VTAccountManager.getInstance().getVoipIdAsLong()){
                user = VTAccountManager.getInstance().getMyInfoAsUser();
            } else {
                user = UserCache.getInstance().getUserByVoipIdOnlyInCache(mChatMsg.getSender());
            }
            avatar.setVisibility(View.VISIBLE);
            if (user != null) {
                UserAvatarImage userAvatar = new UserAvatarImage(user);
                userAvatar.filter = new RoundAvatarFilter();
                userAvatar.loadingBitmap = mImageWorker.avatarBmpCache.getDefaultLoadingBmp();
                mImageWorker.loadImage(userAvatar, avatar);
            }else{
                avatar.setImageResource(R.drawable.default_avatar);
            }
        }
    }

    public ImageView getAvatarIv(){
        return mAvatarIv;
    }

    /**
     * Must be called before bindView, since every content view is created through this adapter's
     * cache and inflater.
     */
    public void setAdapterAndInflater(BaseMessageListAdapter adapter, LayoutInflater inflater){
        mAdapter = adapter;
        mInflater = inflater;
    }

	/**
	 * Called when an audio download finishes. Playback only starts while the host fragment is set
	 * and attached.
	 */
	@Override
	public void onDownloadSuccess(final String result) {
		if(hostFragment != null && !hostFragment.isDetached()) {

			// Moved to the UI thread because playVoice changes views and animations.
			ThreadPool.runOnUi(new Runnable() {
				public void run() {
					playVoice(result);
				}
			});
		}
		
	}
	
	
	/**
	 * Plays the downloaded file at result path, or stops it if that file is already playing, so a
	 * second tap on a playing bubble stops it.
	 */
	private void playVoice(final String result){
        // First playback marks the audio as read with status 8, saves it on a pool thread, and
        // hides the unread icon.
        if(!mChatMsg.isAudioRead()){
            mChatMsg.setMsgStatus(8);

            ThreadPool.runOnPool(new Runnable() {
                @Override
                public void run() {
                    ChatMessageDao.getInstance(mChatMsg.isOnline).insert(mChatMsg);
                }
            });
        }
        mMsgStatusIv.setVisibility(View.GONE);
      	mPlayer = AudioTalkMediaPlayer.getInstance();
		
        // An empty path only marks the message read; nothing is played.
        if (!TextUtils.isEmpty(result)) {
        	
        	// The shared player's list is cleared first, so only this file is queued.
        	mPlayer.clearPlayList();
			
        	if (mPlayer.isPlaying(result)) {
                mPlayer.stop();

            } else {
            	// Another file that is still playing is stopped before this one is queued.
            	if(mPlayer.isPlaying()){
            		//先停止当前播放
            		mPlayer.stop();
            	}
            	    mPlayer.resume();

	                mPlayer.addToPlayList(1L,1L,10, result,"",null,
	                        false);
	                // The callback is keyed by file path so bindAudioView and onStoped can remove
	                // it again.
	                mPlayer.addCallBack(result,new AudioTalkMediaPlayer.MediaPlayCallBack(result) {
	    			
	    			@Override
	    			public void onStoped(boolean finishPlay) {
	    				
	    				// Player callbacks are posted onto this view, because the animation must
	    				// be changed on the UI thread.
	    				MessageListItem.this.post(new Runnable() {
	    					
	    					@Override
	    					public void run() {
                                VoipLog.d("MediaPlayCallBack onStoped!");
	    						if(mSpeakerDrawable!=null&&mSpeakerDrawable.isRunning()){
                                    mSpeakerDrawable.stop();
                                    mSpeakerDrawable.selectDrawable(0);
	    						}
	    						
	    						// Removing the callback after stop keeps a finished file from
	    						// animating this row again.
	    						mPlayer.removeCallBack(getFilePath());
	    					}
	    				});
	    				
	    			}
	    			
	            		
	    			@Override
	    			public void onStarted() {
	    				
	    				// The animation starts 500 ms after playback starts, and only if it is not
	    				// already running.
	    				MessageListItem.this.postDelayed(new Runnable() {
	    					
	    					@Override
	    					public void run() {
					    		VoipLog.d("MediaPlayCallBack onVideoStart()!");
					    		if(mSpeakerDrawable!=null&&!mSpeakerDrawable.isRunning()){
									VoipLog.d("MediaPlayCallBack mSpeakerDrawable.start()!");
									mSpeakerDrawable.start();
								}
	    					}
	    				}, 500);
	    				
	    			}
	    		});

	                // playNext begins the single queued entry, which triggers onStarted.
	                mPlayer.playNext();
	        }
	
        }
	}

	/**
	 * A failed download leaves the row unchanged.
	 */
	@Override
	public void onDownloadFailed(String reason) {
	}

	/**
	 * Records the file about to play on the speaker view, so a later rebind can remove that file's
	 * callback.
	 */
	@Override
	public void onPreEx(String filePath) {
		if(animIv!=null){
			animIv.setTag(filePath);
		}
	}

	/**
	 * Stops the speaker animation and resets it to its first frame, and hides the unread icon.
	 */
	@Override
	public void onStop() {
		if(mSpeakerDrawable!=null&&mSpeakerDrawable.isRunning()){
			mSpeakerDrawable.stop();
			mSpeakerDrawable.selectDrawable(0);
		}
		
		if(mMsgSendStatusIv!=null){

			mMsgStatusIv.setVisibility(View.GONE);

		}
		
	}

	/**
	 * Starts the speaker animation if it is not already running.
	 */
	@Override
	public void onStart() {
		if(mSpeakerDrawable!=null&&!mSpeakerDrawable.isRunning()){
			VoipLog.d("MediaPlayCallBack mSpeakerDrawable.start()!");
			mSpeakerDrawable.start();
		}
		
	}

}
