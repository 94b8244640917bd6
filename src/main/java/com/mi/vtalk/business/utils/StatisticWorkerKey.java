/*
 * Holds the string keys passed on to statistics, one for each screen, button, dialog, toggle state
 * or event. The values are grouped by the screen code they begin with. Each value is lowercase
 * parts joined by underscores: a screen code, an optional 1v1 or group scope, a kind such as view
 * or btn, and an action, mostly in camelCase. The class has no methods. Callers read the fields
 * directly, so the string value, not the field name, is what leaves this class.
 */
package com.mi.vtalk.business.utils;

/**
 * 统计key值设定， 各字段以下划线连接
 * key层级结构.  最后的部分才加粗体
 * 层级 L        Main                            //代表父view
 *          |___L1                              //代表父view
 *               |___L1_btn_SendMessage        //代表父view上的子view， 这里记录点击次数
 *               |___L1_btn_IAmPlay            //代表父view上的子view，这里记录点击次数
 *               |___L1_dlg_restDlg            //子view上点击事件时弹出的dlg,这里记录dlg数
 *               |___L1_cmb_daysCmb            //子view上点击事件时弹出的cmb,这里记录cmb次数
 *               |___L1_notify_iSendYou        //代表父view上接收到的消息
 */
public class StatisticWorkerKey {

    /**
     * Declared final, so the compiler inlines this value into each caller. The non-final fields
     * below are read at run time and can be reassigned by any code, which would change the key
     * everywhere it is read afterwards.
     */
    public static final String L1_APP_ACTIVE            = "l1_app_active";

    /**
     * The d1 keys are one view key for the screen plus one btn key for each element on it.
     * Elements that can be either a single contact or a group have a 1v1 and a group variant.
     */
    public static String D1_VIEW                = "d1_view";//view界面
    public static String D1_BTN_TITLE_CREAT_GROUP = "d1_btn_title_creatGtoup";//标题：创建群聊
    public static String D1_BTN_SEARCH_BAR        = "d1_btn_searchBar";//搜索bar
    public static String D1_BTN_1V1_MENU          = "d1_btn_1v1_menu";//1v1菜单
    public static String D1_BTN_1V1_INFO_TO_D2    = "d1_btn_1v1_infoToD2";// 单人详情
    public static String D1_BTN_GROUP_JOIN_GROUP_TALK    = "d1_btn_group_joinGroupTalk";// 群加入
    public static String D1_BTN_GROUP_MENU        = "d1_btn_group_menu";//群聊菜单
    public static String D1_BTN_GROUP_INFO_TO_D2  = "d1_btn_group_infoToD2";//群聊详情
    /**
     * Tab keys carry only tab_ and the tab name, with no screen code or kind, so they sit outside
     * the level hierarchy described in the class comment.
     */
    public static String TAB_DUOLIAO              = "tab_duoliao";
    public static String TAB_CONTACTS = "tab_contacts";
    public static String TAB_DISCOVER = "tab_discover";
    public static String TAB_ME = "tab_me";

    /**
     * The d2 keys largely come in pairs, one value with 1v1 and one with group, sharing the same
     * action suffix. A caller picks the field that matches the conversation type.
     */
    public static String D2_1V1_VIEW              = "d2_1v1_view";//单人详情界面
    public static String D2_GROUP_VIEW            = "d2_group_view";// 群聊详情界面
    public static String D2_1V1_BTN_TITLE_TOD3    = "d2_1v1_btn_title_toD3";// 单人聊天界面
    public static String D2_GROUP_BTN_TITLE_TOD3  = "d2_group_btn_title_toD3";// 群聊聊天界面
    public static String D2_GROUP_BTN_JOIN_GROUP_TALK    = "d2_group_btn_joinGroupTalk";// 群加入
    public static String D2_1V1_BTN_PIC           = "d2_1v1_btn_pic";//拍照
    public static String D2_GROUP_BTN_PIC         = "d2_group_btn_pic";//拍照
    public static String D2_1V1_BTN_USER_INFO_TOC2 = "d2_1v1_btn_userInfoToC2";//单人详情

    /**
     * This value repeats btn twice (d2_group_btn_btn_), so it does not share the d2_group_btn_
     * prefix of its neighbours. Anything that groups keys by prefix has to use the string exactly
     * as written.
     */
    public static String D2_GROUP_BTN_BTN_USER_INFO_TOC2 = "d2_group_btn_btn_userInfoToC2";//群里成员名字


    /**
     * This suffix is all lowercase (readaudiomessage) while the group counterpart is camelCase
     * (readAudioMessage), so the two differ as strings even though they name the same action.
     */
    public static String D2_1V1_BTN_READ_AUDIO_MESSAGE = "d2_1v1_btn_readaudiomessage";
    public static String D2_1V1_BTN_READ_VIDEO_MESSAGE = "d2_1v1_btn_readVideoMessage";  //阅读视频
    public static String D2_1V1_BTN_MAKE_CALL     = "d2_1v1_btn_makecall";//呼叫
    public static String D2_1V1_BTN_MAKE_AUDIO_CALL = "d2_1v1_btn_makeAudioCall";

    public static String D2_1V1_BTN_MESSAGE = "d2_1v1_btn_message";   //文本消息阅读

    public static String D2_GROUP_BTN_MAKE_CALL   = "d2_group_btn_makeCall";//呼叫
    public static String D2_GROUP_BTN_READ_AUDIO_MESSAGE   = "d2_group_btn_readAudioMessage";//阅读 语音留言
    public static String D2_GROUP_BTN_READ_VIDEO_MESSAGE   = "d2_group_btn_readVideoMessage"; //阅读 视频短片
    public static String D2_GROUP_BTN_MAKE_AUDIO_CALL = "d2_group_btn_makeAudioCall";
    public static String D2_GROUP_BTN_MESSAGE             = "d2_group_btn_message";



    /**
     * The d3 keys pair 1v1 and group for shared actions. Renaming and exiting exist only in a
     * group form.
     */
    public static String D3_1V1_VIEW              = "d3_1v1_view";//单人聊天详情
    public static String D3_GROUP_VIEW            = "d3_group_view";//群聊聊天详情
    public static String D3_1V1_BTN_USER_INFO_TOC2            = "d3_1v1_btn_userInfoToC2";//单人头像
    public static String D3_GROUP_BTN_USER_INFO_TOC2          = "d3_group_btn_userInfoToC2";//群聊头像

    /**
     * Unlike its neighbours this value has no btn part and goes straight from scope to action.
     */
    public static String D3_GROUP_CHANGE_GROUP_NAME           = "d3_group_changeGroupName"; //改变群名
    public static String D3_1V1_BTN_TOP            = "d3_1v1_btn_top";//置顶
    public static String D3_GROUP_BTN_TOP          = "d3_group_btn_top";//置顶
    public static String D3_1V1_BTN_CLEAR          = "d3_1v1_btn_clear";//清除记录
    public static String D3_GROUP_BTN_CLEAR        = "d3_group_btn_clear";//清除记录
    public static String D3_GROUP_BTN_EXIT         = "d3_group_btn_exit";//退出

    /**
     * The c1 and c2 values carry no 1v1 or group scope, only screen code, kind and action.
     */
    public static String C1_VIEW                  = "c1_view";//通信录界面
    public static String C1_BTN_TITLE_CREAT_CONTACT    = "c1_btn_title_creatContact";//通信录标题栏
    public static String C1_BTN_SEARCH_BAR             = "c1_btn_searchBar";//搜索bar
    public static String C1_BTN_USER_INFO_TOC2         = "c1_btn_userInfoToC2";//通信录具体联系人
    public static String C1_BTN_UNACTIVE               = "c1_btn_unActive";//未激活好友
    public static String C1_BTN_BLACK                  = "c1_btn_black";//黑名单
    public static String C1_BTN_INDEX_BAR              = "c1_btn_indexBar";//联系人快速索引
    public static String C1_BTN_GET_CONTACT_ACCESS     = "c1_btn_getContactAccess";//读取通信录权限
    public static String C1_BTN_TOME                   = "c1_btn_toMe"; //点击自己

    /**
     * The c2 screen has three view keys, one per contact state named in the comments (active,
     * unactivated, unknown). A caller reports the one that matches the contact shown.
     */
    public static String C2_VIEW                      = "c2_view";//激活的联系人界面
    public static String C2_UNACTIVE_VIEW             = "c2_unActive_view";//未激活的联系人界面
    public static String C2_UNKNOWN_VIEW              = "c2_unKnown_view";//未知的联系人界面
    public static String C2_BTN_TITLE_MENU            = "c2_btn_title_menu";//标题菜单
    public static String C2_BTN_MAKE_CALL             = "c2_btn_makeCall";//呼叫
    public static String C2_BTN_SHOW_USER_IMG         = "c2_btn_showUserImg";//显示人头像
    public static String C2_BTN_CREATE_CONTACT        = "c2_btn_createContact";// 创建联系人
    public static String C2_BTN_EDIT_CONTACT          = "c2_btn_editContact";// 编辑联系人
    public static String C2_BTN_TO_D2                 = "c2_btn_toD2";//聊天


    public static String M1_VIEW                      = "m1_view";//我的界面
    public static String M1_BTN_SHOW_MYIMG            = "m1_btn_showMyImg";//个人头像
    public static String M1_BTN_CHANGE_MYIMG          = "m1_btn_changeMyImg";//更改头像
    public static String M1_BTN_SET                   = "m1_btn_set";//设置
    public static String M1_BTN_UPDATE                = "m1_btn_update";
    public static String M1_BTN_FEEDBACK              = "m1_btn_feedback";
    public static String M1_BTN_EXIT                  = "m1_btn_exit";

    //==================>设置界面
    public static String S1_VIEW                          = "s1_view";//设置界面

    public static String S1_BTN_SHOW_INTERCEPT_CALL       = "s1_btn_showInterceptCall";
    /**
     * Each settings switch has one key for On and one for Off, so one toggle maps to two values
     * chosen by its state. Here the action after s1_btn_ starts with a capital letter, unlike the
     * other camelCase actions.
     */
    public static final String SETTING_BEAUTY_ON          = "s1_btn_BeautyOn";
    public static final String SETTING_BEAUTY_OFF         = "s1_btn_BeautyOff";
    public static final String SETTING_DATA_ON            = "s1_btn_DataOn";
    public static final String SETTING_DATA_OFF           = "s1_btn_DataOff";
    public static final String SETTING_SAVE_PIC_ON        = "s1_btn_SavePicOn";
    public static final String SETTING_SAVE_PIC_OFF       = "s1_btn_SavePicOff";
    /**
     * The field names say STRANGER, but the values end in FilterOn and FilterOff. The value is the
     * key a caller passes on.
     */
    public static final String SETTING_STRANGER_ON        = "s1_btn_FilterOn";
    public static final String SETTING_STRANGER_OFF       = "s1_btn_FilterOff";

    /**
     * Both l0 values end in guide rather than view, unlike the field names.
     */
    public static String L0_NEW_VIEW                      = "l0_new_guide";

    public static String L0_OLD_VIEW                      = "l0_old_guide";
    /**输入手机号界面*/
    public static String L1_VIEW                          = "l1_view";//第一界面
    /**
     * The l1 to l3 keys follow the registration steps the javadoc comments name: phone number,
     * verification code, then profile details. Each step has its own view key.
     */
    public static String L1_BTN_QUHAO						= "l1_btn_quhao";//选择区号
    public static String L1_BTN_NUMBER						= "l1_btn_number";//输入手机号
    public static String L1_BTN_NEXT                      = "l1_btn_next";//下一步
    
    /**输入验证码界面*/
	public static String L2_VIEW = "l2_view";//第二界面
	public static String L2_BTN_BACK = "l2_btn_back";// 返回
	public static String L2_BTN_INPUT_NUMBER = "l2_btn_inputNumber";// 输入验证码
	public static String L2_BTN_NEXT = "l2_btn_next";// 下一步

	/**完善信息界面*/
    public static String L3_VIEW = "l3_view";//第三界面
	public static String L3_DONE = "l3_done";//完成注册
	public static String L3_OK = "l3_ok";
	/**
	 * L3_SKIP and L3_BTN_JUMP are distinct values even though both are described as skipping.
	 * Reporting the same action under both would split its counts across two keys.
	 */
	public static String L3_SKIP = "l3_skip";
	public static String L3_BTN_LOCALIMG = "l3_btn_localImg";//本地图片
	public static String L3_BTN_TAKEIMG = "l3_btn_takeImg";//拍照
	public static String L3_BTN_JUMP = "l3_btn_jump";//跳过

    /**
     * The registration check outcomes use the l3 code with verify_on and verify_off, not ok and
     * failed. Anything reading the results must match the value, not the constant name.
     */
    public static final String REG_VERIFY_OK            = "l3_verify_on";//信息校验成功
    public static final String REG_VERIFY_FAILED        = "l3_verify_off";//信息校验失败

    /**
     * The t1 keys come in 1v1 and group pairs for each action on the screen, with view keys for
     * both scopes.
     */
    public static String T1_1V1_VIEW              = "t1_1v1_view";//单人聊天界面
    public static String T1_GROUP_VIEW            = "t1_group_view";//群聊聊天界面
    public static String T1_1V1_BTN_TURN          = "t1_1v1_btn_turn";//翻转
    public static String T1_GROUP_BTN_TURN        = "t1_group_btn_turn";//翻转
    public static String T1_1V1_BTN_ADD_PERSON    = "t1_1v1_btn_addPerson";//加人
    public static String T1_GROUP_BTN_ADD_PERSON  = "t1_group_btn_addPerson";//加人

    public static String T1_1V1_BTN_CHANGE_MAP    = "t1_1v1_btn_changeMap";//换图
    /**
     * The field name reads CHANG, but the value ends in changeMap, the same suffix as the 1v1 key.
     */
    public static String T1_GROUP_BTN_CHANG_MAP   = "t1_group_btn_changeMap";//换图

    /**
     * The field name has no scope, yet its value carries 1v1. There is no group counterpart in
     * this class, so group taps on this button have no separate key.
     */
    public static String T1_BTN_PIC               = "t1_1v1_btn_pic";//拍照
    public static String T1_1V1_BTN_SEND_PIC      = "t1_1v1_btn_sendPic";//发送图片
    public static String T1_GROUP_BTN_SEND_PIC    = "t1_group_btn_sendPic";//发送图片

    public static String T1_1V1_BTN_TEXT_INPUT    = "t1_1v1_btn_textInput";//文本输入
    public static String T1_GROUP_BTN_TEXT_INPUT  = "t1_group_btn_textInput";//文本输入
    public static String T1_1V1_BTN_EMOJI         = "t1_1v1_btn_emoji"; //表情按钮
    public static String T1_GROUP_BTN_EMOJI       = "t1_group_btn_emoji"; //表情按钮
    public static String T1_1V1_BTN_SEND          = "t1_1v1_btn_send";//发送
    public static String T1_GROUP_BTN_SEND        = "t1_group_btn_send";//发送

    /**
     * The voice button has an On and an Off key for each scope, the same two-key pattern as the
     * settings toggles.
     */
    public static String T1_1V1_BTN_MESSAGE_ON            = "t1_1v1_btn_messageOn";//语音按钮打开
    public static String T1_1V1_BTN_MESSAGE_OFF           = "t1_1v1_btn_messageOff";//语音按钮关闭
    public static String T1_GROUP_BTN_MESSAGE_ON          = "t1_group_btn_messageOn";// 语音按钮
    public static String T1_GROUP_BTN_MESSAGE_OFF         = "t1_group_btn_messageOff";//语音按钮

    public static String T1_1V1_BTN_HUNG          = "t1_1v1_btn_hung";//挂断
    public static String T1_GROUP_BTN_HUNG        = "t1_group_btn_hung";//挂断

    public static String T1_1V1_BTN_TURN_VIDEO    = "t1_1v1_btn_turnVideo";//视频切换
    public static String T1_1V1_BTN_TURN_AUDIO    = "t1_1v1_btn_turnAudio";//音频切换
    public static String T1_GROUP_BTN_TURN_VIDEO  = "t1_group_btn_turnVideo";//视频切换
    public static String T1_GROUP_BTN_TURN_AUDIO  = "t1_group_btn_turnAudio";//音频切换

    public static String T1_GROUP_BTN_DAXIAOLAYOUT = "t1_group_btn_daxiaoLayout";//大小布局
    public static String T1_GROUP_BTN_PINGPULAYOUT = "t1_group_btn_pingpuLayout";//平铺布局
    public static String T1_1V1_BTN_DAXIAOLAYOUT   = "t1_1v1_btn_daxiaoLayout"; //大小布局
    public static String T1_1V1_BTN_PINGPULAYOUT   = "t1_1v1_btn_pingpuLayout";//平铺布局

    /**
     * These close and message keys use the cf code. Their view keys, CF_1V1_VIEW and
     * CF_GROUP_VIEW, are declared at the end of the class.
     */
    public static String CF_1V1_BTN_CLOSE             = "cf_1v1_btn_close";// 关闭
    public static String CF_GROUP_BTN_CLOSE           = "cf_group_btn_close";//关闭

    public static String CF_1V1_BTN_MESSAGE            = "cf_1v1_btn_message"; //语音消息

    public static String CF_GROUP_BTN_MESSAGE          = "cf_group_btn_message";//语音消息

    public static String RC_1V1_VIEW                  = "rc_1v1_view";
    public static String RC_GROUP_VIEW                = "rc_group_view";
    /**
     * These L2-named fields hold rc_ values, so they belong with RC_1V1_VIEW and RC_GROUP_VIEW
     * above, not with the l2 verification-code keys. Each scope has a refuse, a plain answer and
     * an audio answer key.
     */
    public static String L2_1V1_BTN_REFUSE            = "rc_1v1_btn_refuse";// 拒绝接听
    public static String L2_GROUP_BTN_REFUSE          = "rc_group_btn_refuse";//拒绝接听
    public static String L2_1V1_BTN_ANSWER            = "rc_1v1_btn_answer";
    public static String L2_GROUP_BTN_ANSWER          = "rc_group_btn_answer";
    public static String L2_1V1_BTN_AUDIO_ANSWER      = "rc_1v1_btn_audioAnswer";
    public static String L2_GROUP_BTN_AUDIO_ANSWER    = "rc_group_btn_audioAnswer";

    public static String MC_1V1_VIEW                  = "mc_1v1_view";
    public static String MC_GROUP_VIEW                = "mc_group_view";

    /**
     * This field and the two cancel keys below hold mc_ values, which groups them with the mc view
     * keys despite their L1 names. This one alone has no 1v1 or group scope.
     */
    public static String L1_BTN_TURN                  = "mc_btn_turn";

    public static String L1_1V1_BTN_CANCEL            = "mc_1v1_btn_cancel";//取消呼叫
    public static String L1_GROUP_BTN_CANCEL          = "mc_group_btn_cancel";//取消呼叫

    public static String CF_1V1_VIEW                  = "cf_1v1_view";
    public static String CF_GROUP_VIEW                = "cf_group_view";
}
