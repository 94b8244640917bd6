package com.mi.vtalk.business.utils;

/**
 *         业务统计的String常量一般用于友盟统计
 */
public class StatisticKey {

	// record auto read verify code info: application id
	public static final String START_LOGIN = "app_voip.autoreadverifycode";
	/**
	 * Same dotted application-id style as START_LOGIN; the dotted values here name features, while
	 * the underscored values further down name single actions.
	 */
	public static final String BIND_ICON = "app_voip.user.bindicon";
	public static final String UPLOAD_AVATAR = "app_voip.user.upload.avatar";

	// record user login with passToken info: application id
	public static final String LOGIN_WITH_MX = "voip.user_https.loginwithMX";

	// record resend vertification code info: application id
	public static final String RESEND_VERIFY_CODE = "voip.user_https.resendverifycode";

	// record send vertification code info: application id
	public static final String SEND_VERIFY_CODE = "voip.user_https.sendverifycode";

    /**
     * LOGIN and the verify-code keys around it differ only in the last segment, so each new value
     * in this group must stay unique.
     */
    public static final String LOGIN = "voip.user_https.login";

	// record sendSendVerifyCodeAndLogin info: application id
	public static final String SEND_VERIFY_CODE_AND_LOGIN = "voip.user_https.sendverifycodeandlogin";

	/**
	 * Keys for ks3 file transfer: download, slicing and whole-file upload; UPLOAD_FILE_M below
	 * covers single-slice upload.
	 */
	public static final String DOWN_LOAD_FILE = "voip.ks3.download";
	public static final String SLICING_FILE = "voip.ks3.slicefile";
	public static final String UPLOAD_FILE = "voip.ks3.uploadfile";

	//record upload file controller info: application id
	public static final String UPLOAD_FILE_M = "voip.ks3.uploadslice";

	// record get file token from web: application id
	public static final String GET_K3_UPLOAD_TOKEN = "get_k3_upload_token";

	// record uploadlog info:application id
	public static final String UPLOAD_LOG = "voip.uploadlog";
	
	// record process.process.update.user.profile.rsp info: application id
	public static final String PROCESS_PROCESS_UPDATE_USER_PROFILE_RSP = "process.process.update.user.profile.rsp";
		
	// record process.upload.contacts info: application id
	public static final String PROCESS_UPLOAD_CONTACTS = "process.upload.contacts";
	
	// record process.msg.upload.contacts info: application id
	public static final String PROCESS_MSG_UPLOAD_CONTACTS = "process.msg.upload.contacts";
		
	// access signal server info: application id
	public static final String ENGINE_ACCESS_OPEN = "engine.access.open";

	// init signal info: application id
	public static final String ENGINE_P2P_INIT = "engine.p2p.init";

	// init conference: application id
	public static final String ENGINE_CONFERENCE_INIT = "engine.conf.init";

	// record engine crash info: application id
	public static final String ENGINE_CRASH = "engine.crash";

	// record download photo time result info: application id
	public static final String AC_Downed_Time = "ac_photo_downed_time";
	/**
	 * Differs from AC_Downed_Time only by the ac_ prefix; the two are separate keys and must not
	 * be swapped.
	 */
	public static final String PhotoDownLoaded ="photo_downed_time";
	// record contact upload info: application id
	public static final String AC_UPLOAD_CONTACT = "upload_contact";

	// record application crash info: application id
	public static final String APP_CRASH = "app_crash";

	// record Critical error action id
	public static final String AC_CRITICAL_ERROR = "critical_error";

	// record call factor action id
	public static final String AC_CALL_FACTOR = "call_factor";

	// record delay factor action id
	public static final String AC_DElAY_FACTOR = "delay_factor";

	// record account action id
	public static final String AC_ACCOUNT = "ac_account";

	//init engine,where enter the engine factory. action id
	public static final String ENGINE_INIT = "engine_init";

	//calculate the signal init time action id
	public static final String SIGNAL_INIT = "signal_init";

	//accept signal p2p start. action id
	public static final String SIGNAL_P2P_ACCEPT = "signal_p2p_accept";

	//accept signal p2p completion. action id
	public static final String SIGNAL_ESTABLISH = "signal_establish";

	//engine established for incoming call. action id
	public static final String ENGINE_ESTABLISH_CALL_IN = "engine_establish_call_in";

	//engine established for outgoing call. action id
	public static final String ENGINE_ESTABLISH_CALL_OUT = "engine_establish_call_out";

	//error reason for cancel.local error . action id
	public static final String ACCEPT_ERROR = "accept_error";

	//error reason for cancel.local timeout . action id
	public static final String ACCEPT_TIMEOUT = "accept_timeout";

	//error reason for cancel.remote busy . action id
	public static final String BUSY_ERROR = "busy_error";

	//error reason for cancel.remote error . action id
	public static final String INVITE_ERROR = "invite_error";

	//error reason for cancel.remote timeout . action id
	public static final String INVITE_TIMEOUT = "invite_timeout";

	//error reason for cancel.access server failure. action id
	public static final String ACCESS_SERVER_ERROR_CALL_OUT = "access_server_error_call_out";

	//error reason for cancel.access server failure. action id
	public static final String ACCESS_SERVER_ERROR_CALL_IN = "access_server_error_call_in";

	//error reason for cancel.other error. action id
	public static final String ENGINE_ERROR_CALL_OUT = "engine_error_call_out";

	//error reason for cancel.other error. action id
	public static final String ENGINE_ERROR_CALL_IN = "engine_error_call_in";

	//error reason for cancel.join room timeout. action id
	public static final String JOIN_ROOM_TIMEOUT_CALL_OUT = "join_room_timeout_call_out";

	//error reason for cancel.join room timeout. action id
	public static final String JOIN_ROOM_TIMEOUT_CALL_IN = "join_room_timeout_call_in";

	//calculate the engine connection lost time in call. action id
	public static final String ENGINE_CONNECTION_LOST = "engine_connection_lost";

	//calculate the heart beat lost time in call. action id
	public static final String SIGNAL_HEART_BEAT_TIME_OUT = "signal_heart_beat_time_out";

    //上报call session id
    public static final String CALL_SESSION_ID = "call_session_id";

	//calculate the engine init time. action id
	public static final String ENGINE_INIT_TIMEOUT = "engine_init_timeout";

	// ring error info: application id
	public static final String RING_ERROR= "ring_error";
	// ring time out info: application id
	public static final String RING_TIMEOUT = "ring_timeout";
	//calculate the true start ring active time
	public static final String RING_ACTIVE_DELAY = "ring_active_delay";
	//calculate the true start ring positive time
	public static final String RING_POSITIVE_DELAY = "ring_positive_delay";

	// caculate the camera start time delay
	public static final String CAMERA_START_POSITIVE_DELAY = "camera_start_positive_delay";
	/**
	 * The active and positive variants are separate keys, as with RING_ACTIVE_DELAY and
	 * RING_POSITIVE_DELAY; a new delay of this kind needs both.
	 */
	public static final String CAMERA_START_ACTIVE_DELAY = "camera_start_active_delay";
    // caculate the video activity start call delay
    public static final String VIDEO_START_POSITIVE_DELAY = "video_start_positive_delay";
    /**
     * Same active/positive split as the camera keys above, but measured for the video activity
     * start.
     */
    public static final String VIDEO_START_ACTIVE_DELAY = "video_start_active_delay";

	// caculate the normal call time 用于计算总通话时长
	public static final String CALL_NORMAL_END = "call_normal_end";

	// caculate the caller has no abnormal exceptions 用于计算呼叫异常比例
	public static final String CALL_NO_CRASH = "call_no_crash";

	/**
	 * Named after the Fresco image library; it is the only key here that is tied to a third-party
	 * component.
	 */
	public static final String FRESCO_LOAD_IMAGE = "fresco_load_image";



	/**
	 * Only the constant names carry the UMENG_ prefix; the reported values are bare, so a new
	 * value must not repeat any key above.
	 */
	public final static String UMENG_VIDEO_CALL_OUT = "video_call_out";
    public final static String UMENG_AUDIO_CALL_OUT = "audio_call_out";
    public final static String UMENG_GROUP_VIDEO_CALL_OUT = "group_video_call_out";
    public final static String UMENG_GROUP_AUDIO_CALL_OUT = "group_audio_call_out";
    public final static String UMENG_AUDIO_MESSAGE = "audio_message";
    public final static String UMENG_VIDEO_MESSAGE = "video_message";
    public final static String UMENG_APP_OPEN = "app_open";
    // record the info found in signal
    public static final String UMENG_SERVICE_TOKEN_EXPIRED_CALL_BACK = "service_token_expired_call_back";

    // record the info received from server
    public static final String UMENG_SERVICE_TOKEN_EXPIRED_MSG = "service_token_expired_msg";

    /**
     * The constant name repeats TOKEN but the value does not; the reported value is what counts,
     * so keep it when renaming.
     */
    public static final String UMENG_GET_PASS_TOKEN_TOKEN_VIA_SERVICE_TOKEN = "get_pass_token_via_service_token";

    /**
     * One key per cancel cause: normal, engine error, signal error and other; a new cause needs
     * its own value here.
     */
    public static final String UMENG_CALL_CANCEL_FOR_NORMAL = "call_cancel_for_normal";
    public static final String UMENG_CALL_CANCEL_FOR_ENGINE_ERROR = "call_cancel_for_engine_error";
    public static final String UMENG_CALL_CANCEL_FOR_SIGNAL_ERROR = "call_cancel_for_signal_error";
    public static final String UMENG_CALL_CANCEL_FOR_OTHER = "call_cancel_for_other";

    /**
     * Summary and success are a pair: success is read against summary, in the same way as the
     * abnormal-call ratio described for CALL_NO_CRASH.
     */
    public static final String UMENG_CALL_NO_CRASH_SUMMARY = "call_no_crash_summary";
    public static final String UMENG_CALL_NO_CRASH_SUCCESS = "call_no_crash_success";

    /**
     * MiPush callback events: notification click, notification arrival and pass-through message;
     * the arrived value omits "message" from its name.
     */
    public final static String MIPUSH_ONNOTIFICATION_CLICKED = "mipush_onnotification_clicked";
    public final static String MIPUSH_ONNOTIFICATIONMESSAGE_ARRIVED = "mipush_onnotification_arrived";
    public final static String MIPUSH_ONRECEIVE_PASS_THROUGH = "mipush_onreceive_pass_through";

	/**
	 * SendingMsgCache.remove chooses between these two values from its isOnline flag when it
	 * reports a finished send.
	 */
	public final static String SENDING_MESSAGE = "sending_message";
	public final static String SENDING_MESSAGE_ONLINE = "sending_message_online";

}
