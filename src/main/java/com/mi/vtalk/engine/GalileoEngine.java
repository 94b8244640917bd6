package com.mi.vtalk.engine;

import android.app.Activity;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mi.milink.sdk.debug.MiLinkMonitor;
import com.mi.vtalk.R;
import com.mi.vtalk.business.base.GlobalData;
import com.mi.vtalk.business.base.ThreadPool;
import com.mi.vtalk.business.database.pojo.User;
import com.mi.vtalk.business.manager.FeedbackManager;
import com.mi.vtalk.business.manager.ScreenRecordManager;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.task.UpLoadLogTask;
import com.mi.vtalk.business.utils.CallTimeLog;
import com.mi.vtalk.business.utils.Constants;
import com.mi.vtalk.business.utils.NetAvailableUtils;
import com.mi.vtalk.business.utils.PermissionManager;
import com.mi.vtalk.business.utils.StaticticsWorkerHelper;
import com.mi.vtalk.business.utils.StatisticUtils;
import com.mi.vtalk.business.utils.ToastUtils;
import com.mi.vtalk.business.utils.VoipMediaUtils;
import com.mi.vtalk.controller.CallState;
import com.mi.vtalk.controller.CallStateManager;
import com.mi.vtalk.controller.VtalkEventController;
import com.mi.vtalk.eventbus.VtalkEvent;
import com.mi.vtalk.log.VoipLog;
import com.mi.vtalk.preference.SettingsPreferenceUtils;
import com.mi.vtalk.signal.SignalSenderWorker;
import com.xiaomi.conferencemanager.ConferenceManager;
import com.xiaomi.conferencemanager.Model.MonitorData;
import com.xiaomi.conferencemanager.callback.ConferenceCallback;
import com.xiaomi.conferencemanager.videoRender.VideoStreamsView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Galileo 引擎
 */
public class GalileoEngine extends BaseEngine {
	/**
	 * Shared by every instance. It is created by the first constructor and never cleared here, so
	 * later engines reuse the same worker.
	 */
	private static EngineWorker sEngineWorker;
	/**
	 * Created in the constructor and set to null at the end of destroy's worker task; for that
	 * reason each queued task rechecks it for null before using it.
	 */
	private ConferenceManager mConferenceManager;
	/**
	 * Holds uids whose remote video stream has been created and not yet removed. Each uid appears
	 * at most once. getGroupPendingRemoteUid hands out this same list.
	 */
	private List<String> mPendingUid = new ArrayList<String>();
	/**
	 * Maps each render view bound to a stream to the uid it shows. It is written on the worker and
	 * read in showVideoOfUid on the caller's thread, which is why a concurrent map is used.
	 */
	private ConcurrentHashMap<VideoStreamsView, String> mRenderMap = new ConcurrentHashMap<VideoStreamsView, String>();
	/**
	 * Set only after startVideo has run on the worker. destroy reads it to decide whether
	 * stopVideo must be called.
	 */
	private boolean mHasStartVideo = false; // video的状态
	/**
	 * Makes the camera-start delay statistics in onStartCamera fire once per engine lifetime;
	 * destroy resets it.
	 */
	private boolean mCameraFirstStart = false;

	/**
	 * The engine object is built here, but init is only queued, so the constructor returns before
	 * the engine is loaded. Callers learn the outcome through onLoad and getHasLoad.
	 */
	public GalileoEngine(final Activity act) {
		VoipLog.w("GalileoEngine", "GalileoEngine()");
		if (sEngineWorker == null) {
			sEngineWorker = new EngineWorker();
		}
		mConferenceManager = new ConferenceManager();
		CallTimeLog.getInstance().recordTime("engine_caller_init");
		// The timeout check is armed before init is queued, so a slow or stuck init can still be
		// reported.
		SignalSenderWorker.getInstance().initEngineTimeOutCheck(
				EngineTypeUtils.getInstance().getEngineType());
		sEngineWorker.post(new Runnable() {

			@Override
			public void run() {
				VoipLog.w("GalileoEngine", "init");
				mConferenceManager.init(act, VTAccountManager.getInstance()
						.getVoipId(), mConferenceCallback, 10001);
				mConferenceManager.enableRotation(false);
				// Only one-to-one calls preset the remote network. Group calls leave it unset.
				if (!CallStateManager.getsInstance().isGroupTalk()) {
					mConferenceManager.setRemoteNetWork("4G", "");
				}
				// Audio and camera are not started with the engine. startAudioDevice (reached
				// through onSpeaking) and startCamera start them explicitly later.
				mConferenceManager.setAutoStartDevice(false);
				EnginePluginManager.getInstance().registerVideoPacketPlugin(
						EngineTypeUtils.getInstance().getEngine()
								.getEngineType());
				EnginePluginManager.getInstance().setVideoPacketPluginOn(
						SettingsPreferenceUtils.getStateFaceBeauty());
			}
		});
	}

	@Override
	public boolean checkEngineType(EngineTypeUtils.EngineType engineType) {
		return engineType == EngineTypeUtils.EngineType.VIDYO;
	}

	/**
	 * Handed to the engine in init. Most handlers move onto CallStateManager's thread with
	 * runOnThread before touching state. onReconnectStatus, onReceivedRemoteFrameStatus and
	 * onNetworkStatus instead run on whatever thread the engine calls them from.
	 */
	private ConferenceCallback mConferenceCallback = new ConferenceCallback() {
		@Override
		public void onLoad(final boolean success) {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "mConferenceCallback onLoad success="
							+ success);
					CallTimeLog.getInstance().recordTime("engine_init_onLoad");
					// The flag is stored before event 0 is posted, so a listener of that event
					// that reads getHasLoad already sees the result.
					mHasLoad = success;
					if (success) {
						SignalSenderWorker.getInstance().onEnginLoaded();
						StatisticUtils.addToMiLinkMonitor("engine_init", 0);
					} else {
						// 通知Model
						SignalSenderWorker.onEngineInitTimeOutOrFailed(EngineTypeUtils
								.getInstance().getEngineType());
						// On failure the model is notified in every build. The toast is shown only
						// in debug builds.
						if (Constants.isDebugBuild) {
							//如果是debgu版本，显示一个Toast提醒自己
							ToastUtils.showToast(GlobalData.app(), "引擎初始化失败！");
						}
					}
					EventBus.getDefault().post(
							new MiEngineAdapter.ConferenceCallBackEvent(
									0, success));
				}
			});
		}

		@Override
		public void onJoin(final String uid) {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "mConferenceCallback onJoin uid="
							+ uid);
					// Reports of the local user's own uid or an empty uid are ignored. Only a
					// remote peer marks the call as started.
					if (!VTAccountManager.getInstance().getVoipId().equals(uid)
							&& !TextUtils.isEmpty(uid)) {
						CallTimeLog.getInstance().recordTime(
								"engine_join_room_onJoin_remote");
						mHasStarted = true;
						// onSpeaking is posted to the UI handler, and it requires mHasStarted,
						// which is set just above this step.
						GlobalData.globalUIHandler.post(new Runnable() {
							@Override
							public void run() {
								onSpeaking();
							}
						});
						EventBus.getDefault().post(
								new MiEngineAdapter.ConferenceCallBackEvent(
										1, uid));

						// Besides event 1, event 19 is posted and the remove-user timer for this
						// uid is cancelled. This matches what onReceivedRemoteFrameStatus does for
						// a non-zero status.
						EventBus.getDefault()
								.post(new MiEngineAdapter.ConferenceCallBackEvent(
										19,
										uid));
						CallStateManager.getsInstance().stopRemoveUserTask(uid);
					}
				}
			});
		}

		@Override
		public void onLeave(final String uid) {
			// The room id is read before the thread hop, so the event carries the room that was
			// current when the engine reported the leave, even if that id changes before the
			// runnable runs.
			final long roomIds = CallStateManager.getsInstance().getEngineRoomId();
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					CallTimeLog.getInstance().recordTime("engine_onLeave");
					VoipLog.w("GalileoEngine", "mConferenceCallback onLeave: uid="
							+ uid);
					EventBus.getDefault().post(
							new MiEngineAdapter.ConferenceCallBackEvent(
									2, uid, roomIds));
				}
			});
		}

		@Override
		public void onRemoteVidResize(String uid, int width, int height) {

		}

		@Override
		public void onError(final String message,
				final ConferenceManager.EngineErrorTypeT errorType) {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					// A null error type is dropped completely: nothing is logged, counted or
					// flagged.
					if (errorType != null) {
						VoipLog.w("GalileoEngine", "mConferenceCallback onError: "
								+ message + ", errorType=" + errorType.ordinal());

						// A failure to establish the call is counted only while the call is not
						// yet speaking or leaving and an adapter exists. The error ordinal is
						// recorded under the key for the call's direction.
						if (CallStateManager.getsInstance().getCallState() != CallState.SPEAKING
								&& CallStateManager.getsInstance().getCallState() != CallState.LEAVING_POSITIVE 
								&& CallStateManager.getsInstance().getCallState() != CallState.LEAVING_ACTIVE 
								&& CallStateManager.getsInstance().getEngineAdapter() != null) {
							if (CallStateManager.getsInstance().getIsCallOut()) {
								StatisticUtils.addToMiLinkMonitor("engine_establish_call_out",
										errorType.ordinal(), CallStateManager.getsInstance()
												.getEngineAdapter().getJoinRoomTime(),
										System.currentTimeMillis());
							} else {
								StatisticUtils.addToMiLinkMonitor("engine_establish_call_in",
										errorType.ordinal(), CallStateManager.getsInstance()
												.getEngineAdapter().getJoinRoomTime(),
										System.currentTimeMillis());
							}
						}

						// There are three branches. A lost connection only records a time. A crash
						// shows a toast in every build, marks the engine log for upload and
						// uploads it at once when on wifi. Any other error sets mIsError and, for
						// camera or mic start failures, opens the matching permission screen.
						if (errorType == ConferenceManager.EngineErrorTypeT.ENGINE_CONNECTION_LOST) {
							CallTimeLog.getInstance().recordTime("engine_connection_lost");
						} else if (errorType == ConferenceManager.EngineErrorTypeT.ENGINE_RUN_CRASHED) {
							VoipLog.d("GalileoEngine", "OnError errorType = engine_run_crashed");
							ToastUtils.showToast(GlobalData.app(), "Galileo Engine onError: "
									+ message);
							FeedbackManager.getInstance().setIsGalileoNeedUpload(true);
							//如果wifi下的引擎错误，直接上传日志
							if (NetAvailableUtils.isNetWifiConnected(GlobalData.app())) {
								VoipLog.d("GalileoEngine", "in wifi,upload log now ");
								UpLoadLogTask uploadLogTask = new UpLoadLogTask(false, null);
								uploadLogTask.execute();
							}
						} else {
							mIsError = true;
							if (Constants.isDebugBuild) {
								ToastUtils.showToast(GlobalData.app(),
										"Galileo Engine onError: " + message);
							}
							switch (errorType) {
							case ENGINE_START_CAMERA_FAILED:
								//启动相机失败，显示需要打开相机权限的界面
								VtalkEventController
										.onActionPermissionState(PermissionManager.PermissionType.CAMERA);
								break;
							case ENGINE_START_MIC_FAILED:
								//启动麦克风失败，显示需要打开麦克风权限的界面
								VtalkEventController
										.onActionPermissionState(PermissionManager.PermissionType.RECORD_AUDIO);
								break;
							default:
								break;

							}
						}
					}
				}
			});
		}

		@Override
		public void onCallEnded() {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					EventBus.getDefault().post(
							new MiEngineAdapter.ConferenceCallBackEvent(
									4, null));
					VoipLog.w("GalileoEngine", "mConferenceCallback onCallEnded");
				}
			});
		}

		@Override
		public void onRemoteVidStreamCreated(final String uid) {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "mConferenceCallback onRemoteVidStreamCreated: uid="
							+ uid);
					CallTimeLog.getInstance().recordTime(
							"engine_onRemote_stream_created");
					// The contains check keeps the list free of duplicates when a stream for the
					// same uid is reported again.
					if (!mPendingUid.contains(uid)) {
						mPendingUid.add(uid);
					}
					// mVideoFirstStart limits this statistic to the first remote stream. The delay
					// is counted only for incoming calls with a non-zero accept time; for example,
					// an accept time of 1000 and a current time of 3500 record 2500 ms.
					if (!mVideoFirstStart) {
						mVideoFirstStart = true;
						long mTime = CallStateManager.getsInstance().getAcceptTime();

						if (mTime != 0 && !CallStateManager.getsInstance().getIsCallOut()) {
							long mCurrentTime = System.currentTimeMillis();
							StatisticUtils.getInstance().addTime(
									"video_start_positive_delay",
									"delay_factor",
									mCurrentTime - mTime);
						}
					}
					EventBus.getDefault().post(
							new MiEngineAdapter.ConferenceCallBackEvent(
									5, uid));
				}
			});
		}

		@Override
		public void onRemoteVidStreamRemoved(final String uid) {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "mConferenceCallback onRemoteVidStreamRemoved: uid="
							+ uid);
					mPendingUid.remove(uid);
					EventBus.getDefault().post(
							new MiEngineAdapter.ConferenceCallBackEvent(
									7, uid));
				}
			});
		}

		@Override
		public void onLocalVidStreamActive() {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					// The local-stream flags are updated before the event is posted, so listeners
					// that query isLocalCreated see the new state.
					mIsLocalCreated = true;
					VoipLog.w("GalileoEngine", "mConferenceCallback onLocalVidStreamActive");
					EventBus.getDefault().post(
							new MiEngineAdapter.ConferenceCallBackEvent(
									10, null));
				}
			});
		}

		@Override
		public void onLocalVidStreamDeactive() {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					mIsLocalCreated = false;
					VoipLog.w("GalileoEngine", "mConferenceCallback onLocalVidStreamDeactive");
					EventBus.getDefault().post(
							new MiEngineAdapter.ConferenceCallBackEvent(
									11, null));
				}
			});
		}

		@Override
		public void onStartCamera() {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					mIsLocalCreated = true;
					VoipLog.w("GalileoEngine", "mConferenceCallback onStartCamera");
					CallTimeLog.getInstance().recordTime("engine_on_camera_start");
					// Runs once until destroy resets the flag. The delay is measured from the
					// invite time, skipped if that time is 0, and filed under an active or
					// positive key according to the call direction.
					if (!mCameraFirstStart) {
						VoipLog.w("GalileoEngine", "onStartCamera");
						
						mCameraFirstStart = true;
						long mTime = CallStateManager.getsInstance().getInviteTime();
						if (mTime != 0) {
							long mCurrentTime = System.currentTimeMillis();
							if (CallStateManager.getsInstance().getIsCallOut()) {
								StatisticUtils.getInstance().addTime(
										"camera_start_active_delay",
										"delay_factor",
										mCurrentTime - mTime);
							} else {
								StatisticUtils.getInstance().addTime(
										"camera_start_positive_delay",
										"delay_factor",
										mCurrentTime - mTime);
							}

						}

						// The direction-specific camera delay detector is also triggered by a
						// failed startCamera, so each call direction gets one report whether the
						// camera opens or fails.
						if (CallStateManager.getsInstance().getIsCallOut()) {
							VoipLog.d("GalileoEngine", "onStartCamera isOut");
							StaticticsWorkerHelper.detectCallOutOpenCameraDelay();
						} else {
							VoipLog.d("GalileoEngine", "onStartCamera isIn");
							StaticticsWorkerHelper.delectCallInOpenCameraDelay();
						} 
					}
					EventBus.getDefault().post(
							new MiEngineAdapter.ConferenceCallBackEvent(
									8, null));
				}
			});
		}

		@Override
		public void onStopCamera() {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					mIsLocalCreated = false;
					EventBus.getDefault().post(
							new MiEngineAdapter.ConferenceCallBackEvent(
									9, null));
				}
			});
		}

		@Override
		public void onReconnectStatus(final int status) {
			// Only status 1 is handled. It rebroadcasts the current network quality with event 17
			// and cancels the connection-lost task that onNetworkStatus starts when quality
			// reaches 6.
			if (status == 1) {
				VoipLog.w("GalileoEngine", "reconnect status is " + status);
				EventBus.getDefault().post(
						new MiEngineAdapter.ConferenceCallBackEvent(
								17,
								mNetworkQuality));
				CallStateManager.getsInstance().stopConnectionLostTask();
			}
		}

		@Override
		public void onConferenceJoined() {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "mConferenceCallback onConferenceJoined");
					CallStateManager.getsInstance().getCallState();
					CallTimeLog.getInstance().recordTime(
							"engine_join_room_onJoin_myself");
					SignalSenderWorker.getInstance().onJoined();
					// A successful join is counted with code 0 under the same direction keys that
					// onError and onAccessServerError use for failures.
					if (CallStateManager.getsInstance().getIsCallOut()) {
						StatisticUtils
								.addToMiLinkMonitor("engine_establish_call_out",
										0, CallStateManager.getsInstance()
												.getEngineAdapter()
												.getJoinRoomTime(), System
												.currentTimeMillis());
					} else {
						StatisticUtils
								.addToMiLinkMonitor("engine_establish_call_in",
										0, CallStateManager.getsInstance()
												.getEngineAdapter()
												.getJoinRoomTime(), System
												.currentTimeMillis());
					}
				}
			});
		}

		@Override
		public void onConferenceLeaved() {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "mConferenceCallback onConferenceLeaved");
					// The leave is queued on the worker. Because mHasJoined is cleared before
					// leaveRoom is called, a later leaveRoom or destroy task sees false and does
					// not leave a second time.
					sEngineWorker.post(new Runnable() {
						@Override
						public void run() {
							VoipLog.v("GalileoEngine", "leaveRoom");
							if (mConferenceManager != null) {
								if (mHasJoined) {
									mHasJoined = false;
									mConferenceManager.leaveRoom();
									VoipLog.v("GalileoEngine", "leaveRoom end");
								}
							}
						}
					});
				}
			});
		}

		@Override
		public void onGetFirstAudioSample() {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					// The timing key depends on the call direction, so caller and callee
					// first-audio times are kept apart.
					CallTimeLog.getInstance().recordTime(
							CallStateManager.getsInstance().getIsCallOut() ? "engine_caller_get_first_audio"
									: "engine_callee_get_first_audio");
					VoipLog.w("GalileoEngine", "mConferenceCallback onGetFirstAudioSample");
				}
			});
		}

		@Override
		public void onGetFirstVideoSample() {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					CallTimeLog.getInstance().recordTime(
							CallStateManager.getsInstance().getIsCallOut() ? "engine_caller_get_first_video"
									: "engine_callee_get_first_video");
					VoipLog.w("GalileoEngine", "mConferenceCallback onGetFirstVideoSample");
					EventBus.getDefault().post(
							new MiEngineAdapter.ConferenceCallBackEvent(
									6, null));
				}
			});
		}

		@Override
		public void onAccessServerError(final int errorCode) {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "mConferenceCallback onAccessServerError");
					// Only the raw error code is recorded here, without the join time and current
					// time that onError and onConferenceJoined add.
					if (CallStateManager.getsInstance().getIsCallOut()) {
						StatisticUtils.addToMiLinkMonitor(
								"engine_establish_call_out", errorCode);
					} else {
						StatisticUtils.addToMiLinkMonitor(
								"engine_establish_call_in", errorCode);
					}
					if (Constants.isDebugBuild) {
						ToastUtils.showToast(GlobalData.app(), "onAccessServerError: "
								+ errorCode);
					}
				}
			});

		}

		@Override
		public void OnSelectionChanged(String[] selections) {
			CallStateManager.getsInstance().runOnThread(new Runnable() {

				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "mConferenceCallback OnSelectionChanged");
				}
			});
		}

		@Override
		public void onGetBestConnectionTime(final int delay,
				final int isSuccess, final MonitorData.Type type) {
			CallStateManager.getsInstance().runOnThread(new Runnable() {
				@Override
				public void run() {
					// Types that getKey does not recognize map to an empty key, and an empty key
					// skips the trace.
					String key = getKey(type);
					VoipLog.w("GalileoEngine", "mConferenceCallback onGetBestConnectionTime delay="
							+ delay + ", isSuccess=" + isSuccess + ", type="
							+ type.toString());
					if (!TextUtils.isEmpty(key)) {
						MiLinkMonitor.getInstance().trace(
								"call_factor", "", 0, key,
								isSuccess, 0L, delay, 0, 0, 0,
								VTAccountManager.getInstance().getVoipId());
					}
				}

				// Returns "" for any type other than the four handled ones; the caller treats that
				// as a signal not to report.
				private String getKey(MonitorData.Type type) {
					String key = "";
					if (type == MonitorData.Type.RUN_HORSE) {
						key = "engine.access.open";
					} else if (type == MonitorData.Type.P2P_INIT) {
						key = "engine.p2p.init";
					} else if (type == MonitorData.Type.CONF_INIT) {
						key = "engine.conf.init";
					} else if (type == MonitorData.Type.CRASH) {
						key = "engine.crash";
					}
					return key;
				}
			});
		}

		@Override
		public void onGetSpeekerDetect(String[] speakers) {
		}

		@Override
		public void onReflectorDown() {
			CallStateManager.getsInstance().runOnThread(new Runnable() {
				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "mConferenceCallback onReflectorDown");
				}
			});
		}

		@Override
		public void onReportTraffic(final int traffic) {
			CallStateManager.getsInstance().runOnThread(new Runnable() {
				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "mConferenceCallback onReportTraffic traffic="
							+ traffic + "kb");
					// Code 1 carries the traffic amount. enableMonitorTraffic posts codes 0 and 2
					// when monitoring is turned on or off.
					EventBus.getDefault().post(
							new VtalkEvent.UpdateTrafficEvent(
									1,
									traffic));
				}
			});
		}

		@Override
		public void onReceivedRemoteFrameStatus(String uri, int status) {
			VoipLog.w("GalileoEngine", "onReceivedRemoteFrameStatus uid is " + uri
					+ ", status is " + status);
			// Status 0 posts event 18 and starts the remove-user timer for that uid. Any other
			// status posts 19 and cancels the timer, so a stream that comes back in time stops the
			// removal.
			if (status == 0) {
				EventBus.getDefault().post(
						new MiEngineAdapter.ConferenceCallBackEvent(
								18,
								uri));
				CallStateManager.getsInstance().startRemoveUserTask(uri);
			} else {
				EventBus.getDefault().post(
						new MiEngineAdapter.ConferenceCallBackEvent(
								19,
								uri));
				CallStateManager.getsInstance().stopRemoveUserTask(uri);
			}

		}

		@Override
		public void onNetworkStatus(String uri, int statusType, final int quality) {
			// Only status type 0 is handled, and only a change in quality is acted on. For
			// example, 3 followed by 6 posts event 16 and starts the connection-lost task; a
			// second 6 does nothing; 6 followed by 2 only stores the new value.
			if (statusType == 0) {
				VoipLog.w("GalileoEngine", "mNetworkQuality is " + quality);
				if (mNetworkQuality != quality) {
					mNetworkQuality = quality;
					if (mNetworkQuality == 6) {
						EventBus.getDefault().post(
								new MiEngineAdapter.ConferenceCallBackEvent(
										16, null));
						CallStateManager.getsInstance().startConnectionLostTask();
						// 提示网络不可用，disconnected
					}
				}
			}
		}

		@Override
		public void onScreamChange(final int screamLevel) {
			CallStateManager.getsInstance().runOnThread(new Runnable() {
				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "mConferenceCallback onScreamChange screamLevel="
							+ screamLevel);
					// Only level 1 reacts. handleWhistle is pushed to the UI thread; other levels
					// are only logged.
					if (screamLevel == 1) {
						ThreadPool.runOnUi(new Runnable() {
							@Override
							public void run() {
								handleWhistle(true);
							}
						});
					}
				}
			});
		}
	};

	@Override
	public String getPendingRemoteUid() {
		// Returns the uid of the first joined user, in the order of the joined list, whose stream
		// is pending. Returns "" when either collection is empty or when nothing matches. For
		// example, joined [A, B] with pending [B] gives B.
		Vector<User> users = CallStateManager.getsInstance().getJoinedUsers();
		if (users.isEmpty() || mPendingUid.isEmpty()) {
			return "";
		}
		for (User user : users) {
			if (mPendingUid.contains(user.getVoipIDAsString())) {
				return user.getVoipIDAsString();
			}
		}
		return "";
	}

	@Override
	public List<String> getGroupPendingRemoteUid() {
		// This is the live list itself; later stream callbacks change what the caller sees.
		return mPendingUid;
	}

	@Override
	public boolean hasStarted() {
		return mHasStarted;
	}

	@Override
	public boolean hasMeJoined() {
		return mHasJoined;
	}

	/**
	 * Like most setters below, this queues the engine call on the worker and rechecks the manager
	 * there, so it silently does nothing once destroy has run.
	 */
	@Override
	public void setOrientation(final int orientation) {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "setOrientation, orientation="
								+ orientation);
						mConferenceManager.SetOrientation(orientation);
					}
				}
			});
		}
	}

	@Override
	public void muteAudio() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "muteAudio");
						mConferenceManager.muteMicrophone();
						// The mute flag changes only when the worker task runs, so isMuteAudio
						// called right after muteAudio may still return the old value.
						mIsMuteAudio = true;
					}
				}
			});
		}
	}

	@Override
	public void muteVideo() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "muteVideo");
						// The camera is stopped before video is muted. unMuteVideo reverses this
						// order, starting the camera and then unmuting.
						mConferenceManager.stopCamera();
						mConferenceManager.muteVideo();
						mIsMuteVideo = true;
					}
				}
			});
		}
	}

	@Override
	public boolean isMuteAudio() {
		return mIsMuteAudio;
	}

	@Override
	public boolean isMuteVideo() {
		return mIsMuteVideo;
	}

	@Override
	public boolean isMuteSpeaker() {
		return mIsMuteSpeaker;
	}

	@Override
	public void unMuteAudio() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "unMuteAudio");
						mConferenceManager.unMuteMicrophone();
						mIsMuteAudio = false;
					}
				}
			});
		}

	}

	@Override
	public boolean isLocalCreated() {
		return mIsLocalCreated;
	}

	@Override
	public void unMuteVideo() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "unMuteVideo");
						mConferenceManager.startCamera();
						mConferenceManager.unMuteVideo();
						mIsMuteVideo = false;
					}
				}
			});
		}

	}

	@Override
	public void startVideo() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "startVideo");
						mConferenceManager.startVideo();
						// Starting video also clears the video-mute flag, so isMuteVideo reads
						// false afterwards.
						mIsMuteVideo = false;
						mHasStartVideo = true;
					} else {
						VoipLog.w("GalileoEngine",
								"ConferenceManager.startVideo but mConferenceManager is null");
					}
				}
			});
		}
	}

	@Override
	public void stopVideo() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "stopVideo");
						mConferenceManager.stopVideo();
						mHasStartVideo = false;
					}
				}
			});
		}
	}

	@Override
	public void switchCamera() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "switchCamera");
						mConferenceManager.switchCamera();
					}
				}
			});
		}
	}

	@Override
	public void joinRoom(final boolean isReset) {
		if (sEngineWorker != null) {
			// The join time is recorded on the caller's thread when the request is made, not when
			// the worker runs it.
			CallTimeLog.getInstance().recordTime("engine_join_room");
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "joinRoom");
						// Audio focus is requested even when the room id turns out to be invalid
						// below.
						requestAudioFocus();
						// A non-positive room id aborts the join after logging; then event 15 is
						// not posted and mCanPlayTone stays unchanged.
						if (CallStateManager.getsInstance().getRoomId() > 0) {

							// The room is entered with mic and speaker muted. onSpeaking unmutes
							// both once a remote peer has joined.
							mConferenceManager.muteMicrophone();
							mConferenceManager.muteSpeaker();
							byte[] mediacc = CallStateManager.getsInstance()
									.getMediaAcc();
							// The GSLB config is passed only when media access data exists;
							// otherwise the engine keeps its own.
							if (mediacc != null) {
								mConferenceManager.setGslbConfig(mediacc);
							}
							String roomId = String.valueOf(CallStateManager
									.getsInstance().getRoomId());
							// A one-to-one call needs at least one joined user and uses the first
							// one as the peer. When isReset is true the direction flag is forced
							// to false; otherwise the call direction is passed. A group call
							// passes false, the direction and peer "0", and also records the
							// engine room id.
							if (!CallStateManager.getsInstance()
									.isGroupTalk()) {
								if (CallStateManager.getsInstance()
										.getJoinedUsers().size() > 0) {
									// 单聊
									VoipLog.d("GalileoEngine", "joinRoom isReset="
											+ isReset + ", roomId=" + roomId);
									mConferenceManager
											.joinRoom(
													roomId,
													"203.0.113.1",
													"8000",
													true,
													isReset ? false
															: CallStateManager
																	.getsInstance()
																	.getIsCallOut(),
													VTAccountManager
															.getInstance()
															.getVoipId(),
													CallStateManager
															.getsInstance()
															.getJoinedUsers()
															.get(0)
															.getVoipIDAsString());
								} else {
									VoipLog.e("GalileoEngine", "joinRoom but CallStateManager.getsInstance().getJoinedUsers().size() == 0");
								}
							} else {
								mConferenceManager
										.joinRoom(
												roomId,
												"203.0.113.1",
												"8000",
												false,
												CallStateManager.getsInstance()
														.getIsCallOut(),
												VTAccountManager.getInstance()
														.getVoipId(), "0");
								CallStateManager
										.getsInstance()
										.setEngineRoomId(
												CallStateManager.getsInstance()
														.getRoomId());
							}
							// Set only after a successful join request. playWaitingTone checks it
							// before playing.
							mCanPlayTone = true;
							EventBus.getDefault()
									.post(new MiEngineAdapter.ConferenceCallBackEvent(
											15, null));
						} else {
							VoipLog.e("GalileoEngine", "joinRoom but RoomId is 0");
						}
					}
				}
			});
			// Set on the caller's thread as soon as the task is queued, whatever the worker later
			// finds about the room id.
			mHasJoined = true;
		}
	}

	@Override
	public void leaveRoom() {
		if (sEngineWorker != null) {
			// Audio focus is released and engine info is logged on the caller's thread before the
			// leave itself is queued.
			abandonAudioFocus();
			CallTimeLog.getInstance().recordTime("engine_leave_room");
			CallTimeLog.getInstance().recordGalileoEngineInfo(mConferenceManager);
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					VoipLog.w("GalileoEngine", "leaveRoom");
					if (mConferenceManager != null) {
						// The mHasJoined guard turns repeated leave requests into a single engine
						// leaveRoom call.
						if (mHasJoined) {
							mHasJoined = false;
							mConferenceManager.leaveRoom();
							VoipLog.w("GalileoEngine", "leaveRoom end");
						}
					}
				}
			});
		}
	}

	@Override
	public void showVideoOfUid(RelativeLayout layout, final String vid,
			final int width, final int height, boolean isTop, boolean isForce) {
		// The container's size is changed in place before deciding whether a new render is needed.
		final ViewGroup.LayoutParams lp = layout.getLayoutParams();
		if (lp != null) {
			lp.width = width;
			lp.height = height;
		}

		// An empty vid means the local user. The resolved uid is used only for the map and tags,
		// while the engine calls below still receive vid as given.
		final String uid = TextUtils.isEmpty(vid) ? VTAccountManager
				.getInstance().getVoipId() : vid;
		boolean needDoBind = true;
		if (mConferenceManager != null) {
			CallTimeLog.getInstance().recordTime("app_ui_bind_render");
			layout.setVisibility(View.VISIBLE);
			// Rebinding is skipped when the first child is a render already mapped to this uid and
			// the remembered size tags match. For example, tags of 320x240 and a request for
			// 320x240 keep the render; a request for 640x480 rebinds.
			if (layout.getChildCount() > 0 && layout.getChildAt(0) instanceof VideoStreamsView) {
				VideoStreamsView vsv = (VideoStreamsView) layout.getChildAt(0);
				if (mRenderMap.containsKey(vsv)
						&& uid.equals(mRenderMap.get(vsv))
						&& layout.getTag(R.id.local_remember_video_width) != null
						&& layout.getTag(R.id.local_remember_video_height) != null) {
					int w = Integer.valueOf(String.valueOf(layout.getTag(R.id.local_remember_video_width)));
					int h = Integer.valueOf(String.valueOf(layout.getTag(R.id.local_remember_video_height)));
					VoipLog.w("GalileoEngine", "showVideoOfUid: uid=" + uid + ", w=" + w + ", h=" + h);
					// 同一个uid且尺寸未变化时，跳过重新绑定render
					if (w == width && h == height) {
						needDoBind = false;
					}
				}
			}
			VoipLog.w("GalileoEngine", "showVideoOfUid: uid=" + uid + ", width="
					+ width + ", height=" + height + ", needDoBind="
					+ needDoBind);
			// A rebind clears the container, queues teardown of the engine's current render for
			// vid, creates a new render here, adds it, stores the size tags and queues the
			// binding.
			if (needDoBind) {
				if (layout != null) {
					layout.removeAllViews();
				}
				sEngineWorker.post(new Runnable() {
					@Override
					public void run() {
						if (mConferenceManager != null) {
							VideoStreamsView render = mConferenceManager
									.getRender(vid);
							if (render != null) {
								VoipLog.i("GalileoEngine",
										"showVideoOfUid unbindRenderWithStream");
								mConferenceManager
										.unbindRenderWithStream(render);
								mConferenceManager.destroyRender(render);
								if (mRenderMap.containsKey(render)) {
									mRenderMap.remove(render);
								}
							}
						}

					}
				});

				final Point size = new Point(width, height);

				// The render is created on the caller's thread so it can be added to the container
				// at once. Only the unbind and bind steps go through the worker.
				final VideoStreamsView createdRender = mConferenceManager
						.createRender(size);
				if (createdRender != null) {
					createdRender.setVisibility(View.VISIBLE);

					layout.addView(createdRender, new RelativeLayout.LayoutParams(width, height));
					// A top render is placed in the media overlay layer and its container is
					// raised above sibling views.
					if (isTop) {
						createdRender.setZOrderMediaOverlay(true);
						layout.bringToFront();
					}
					// These tags are what the skip check above compares on the next call for this
					// container.
					layout.setTag(R.id.local_remember_video_width, Integer.valueOf(width));
					layout.setTag(R.id.local_remember_video_height, Integer.valueOf(height));

					final String renderUid = uid;
					sEngineWorker.post(new Runnable() {
						@Override
						public void run() {
							if (mConferenceManager != null
									&& !mRenderMap.containsValue(createdRender)) {
								// 绑定
								VoipLog.i("GalileoEngine",
										"showVideoOfUid bindRenderWithStream");
								mConferenceManager.bindRenderWithStream(
										createdRender, vid);
								// Recording render to uid here lets removeViewOfUid,
								// unBindAllRender and destroy find the render and tear it down.
								mRenderMap.put(createdRender, renderUid);
							}
						}
					});

				}
			}
		}
	}

	@Override
	public void removeViewOfUid(RelativeLayout layout, final String uid) {
		if (mConferenceManager != null) {
			// The container is emptied and hidden right away on the caller's thread. The
			// engine-side unbind and destroy follow on the worker. Nothing happens at all if the
			// manager is already null.
			if (layout != null) {
				layout.removeAllViews();
				layout.setVisibility(View.INVISIBLE);
			}
			sEngineWorker.post(new Runnable() {
				@Override
				public void run() {
					if (mConferenceManager != null) {
						VideoStreamsView render = mConferenceManager
								.getRender(uid);
						if (render != null) {
							VoipLog.w("GalileoEngine", "removeViewOfUid: uid=" + uid);
							mConferenceManager.unbindRenderWithStream(render);
							mConferenceManager.destroyRender(render);
							if (mRenderMap.containsKey(render)) {
								mRenderMap.remove(render);
							}
						}
					}
				}
			});

		}
	}

	@Override
	public void switchRenderWithUid(final String uid1, final String uid2) {
		VoipLog.d("GalileoEngine", "switchRenderWithUid");
		// Runs directly on the caller's thread, not on the worker. The swap happens only when both
		// renders exist. For example, render1 showing A and render2 showing B end up showing B and
		// A.
		VideoStreamsView render1 = mConferenceManager.getRender(uid1);
		VideoStreamsView render2 = mConferenceManager.getRender(uid2);
		if (render1 != null && render2 != null) {
			mConferenceManager.unbindRenderWithStream(render1);
			mConferenceManager.unbindRenderWithStream(render2);
			mConferenceManager.bindRenderWithStream(render1, uid2);
			mConferenceManager.bindRenderWithStream(render2, uid1);
			// Map entries are updated only for renders this class already tracks.
			if (mRenderMap.containsKey(render1)) {
				mRenderMap.put(render1, uid2);
			}
			if (mRenderMap.containsKey(render2)) {
				mRenderMap.put(render2, uid1);
			}
		}
	}

	@Override
	public void unBindAllRender() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {
				@Override
				public void run() {
					// Each view's parent is read on the worker, the view is removed from that
					// parent on the UI thread, and the engine unbinds and destroys the render on
					// the worker. The map is cleared afterwards.
					if (mRenderMap.size() > 0 && mConferenceManager != null) {
						for (final VideoStreamsView render : mRenderMap
								.keySet()) {
							final ViewGroup parent = (ViewGroup) render
									.getParent();

							final VideoStreamsView r = render;
							ThreadPool.runOnUi(new Runnable() {
								@Override
								public void run() {
									if (parent != null) {
										parent.removeView(r);
									}
								}
							});
							mConferenceManager.unbindRenderWithStream(render);
							mConferenceManager.destroyRender(render);
						}
						mRenderMap.clear();
					}
				}
			});
		}
	}

	@Override
	public void destroy(boolean destroyEngine) {
		// If the camera was started, it is stopped synchronously on the caller's thread before the
		// rest of teardown is queued.
		if (mHasStartCamera && mConferenceManager != null) {
			VoipLog.w("GalileoEngine", "stopCamera");
			mConferenceManager.stopCamera();
			mHasStartCamera = false;
		}
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {

					VoipLog.w("GalileoEngine", "destroy");
					// When the manager is already gone, for example after a second destroy, only
					// mHasStarted is reset.
					if (mConferenceManager == null) {
						VoipLog.w("GalileoEngine", "destroy, but mConferenceManager is null");
						mHasStarted = false;
						return;
					}
					// Teardown order: stop audio, leave the room if joined, stop video if started,
					// clear the plugin's screen buffer, stop the camera if still flagged, destroy
					// all renders, then destroy the manager and set it to null.
					mConferenceManager.stopAudioDevice();
					// 通话中或是通话终止 mHasJoined代表是否进房间
					VoipLog.w("GalileoEngine", "leaveRoom mHasJoined=" + mHasJoined);
					if (mHasJoined) {
						mConferenceManager.leaveRoom();
						mHasJoined = false;
					}
					mHasStarted = false;
					VoipLog.w("GalileoEngine", "stopVideo mHasStartVideo=" + mHasStartVideo);
					if (mHasStartVideo) {
						mConferenceManager.stopVideo();
						mHasStartVideo = false;
					}
					EnginePluginManager.getInstance().clearScreenBuffer();
					VoipLog.w("GalileoEngine", "stopCamera mHasStartCamera="
							+ mHasStartCamera);
					if (mHasStartCamera) {
						mConferenceManager.stopCamera();
						mHasStartCamera = false;
					}
					VoipLog.w("GalileoEngine", "unbind");
					if (mRenderMap.size() > 0) {
						for (final VideoStreamsView render : mRenderMap
								.keySet()) {
							final ViewGroup parent = (ViewGroup) render
									.getParent();

							final VideoStreamsView r = render;
							ThreadPool.runOnUi(new Runnable() {
								@Override
								public void run() {
									if (parent != null) {
										parent.removeView(r);
									}
								}
							});
							mConferenceManager.unbindRenderWithStream(render);
							mConferenceManager.destroyRender(render);
						}
						mRenderMap.clear();
					}
					// Reset so that the next engine lifetime records its camera-start delay again.
					mCameraFirstStart = false;
					VoipLog.w("GalileoEngine", "destroy start");
					mConferenceManager.destroy();
					VoipLog.w("GalileoEngine", "destroy end");
					// From here on, every task still queued or queued later sees null and does
					// nothing.
					mConferenceManager = null;
				}
			});
		}
	}

	@Override
	public boolean getHasLoad() {
		return mHasLoad;
	}

	@Override
	public void startCamera() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {
				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "startCamera");
						CallTimeLog.getInstance().recordTime("engine_start_camera");
						StaticticsWorkerHelper.detectOpenCamera();

						// The engine's return value decides mHasStartCamera. A failure reports
						// both the failed open and the direction's open-camera delay, the same
						// delay detector onStartCamera triggers on success.
						if (!mConferenceManager.startCamera()) {
							VoipLog.w("GalileoEngine", "mConferenceManager startCamera failed");
							StaticticsWorkerHelper.detectOpenCameraFail();
							if (CallStateManager.getsInstance().getIsCallOut()) {
								StaticticsWorkerHelper.detectCallOutOpenCameraDelay();
							} else {
								StaticticsWorkerHelper.delectCallInOpenCameraDelay();
							}
							mHasStartCamera = false;
						} else {
							VoipLog.w("GalileoEngine", "mConferenceManager startCamera succeeded");

							mHasStartCamera = true;
						}
					}
				}
			});
		}

	}

	@Override
	public void stopCamera() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {
				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "stopCamera");
						mConferenceManager.stopCamera();
						mHasStartCamera = false;
					}
				}
			});
		}

	}

	@Override
	public void playWaitingTone() {
		VoipLog.w("GalileoEngine", "playWaitingTone()");
		// Plays at most once per call. It needs a live manager, a prior join request
		// (mCanPlayTone), the tone not yet played, and CallStateManager's approval; reset clears
		// the played flag.
		if (mConferenceManager != null && mCanPlayTone && !mHasPlayWaitingTone) {
			if (CallStateManager.getsInstance().canPlayWaitingTone()) {
				CallStateManager.getsInstance().updateAudioDevice(true);
				VoipMediaUtils.getInstance().playWaitingTone();
				mHasPlayWaitingTone = true;
			}
		}

	}

	@Override
	public void playRingTone() {
		VoipLog.w("GalileoEngine", "playRingTone()");
		// There is no once-guard here: every call routes audio and starts the ring tone again.
		if (mConferenceManager != null) {
			CallStateManager.getsInstance().updateAudioDevice(true);
			VoipMediaUtils.getInstance().playRingTone();
		}
	}

	@Override
	public boolean isError() {
		return mIsError;
	}

	@Override
	public void setLocalNetWork(final String network, final String networkId) {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "setLocalNetWork network=" + network
								+ ", networkId=" + networkId);
						mConferenceManager.setLocalNetWork(network, networkId);
					}
				}
			});
		}
	}

	@Override
	public void setRemoteNetWork(final String network, final String networkId) {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "setRemoteNetWork network=" + network
								+ ", networkId=" + networkId);
						mConferenceManager.setRemoteNetWork(network, networkId);
					}
				}
			});
		}
	}

	@Override
	public void setPowerStatus(final int power, final boolean isCharge) {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "setPowerStatus");
						mConferenceManager.setPowerStatus(power, isCharge);
					}
				}
			});
		}

	}

	@Override
	public void muteSpeaker() {
		// Unlike the mic and video mutes, the speaker flag changes on the caller's thread
		// immediately, before the engine call runs.
		mIsMuteSpeaker = true;
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "muteSpeaker");
						mConferenceManager.muteSpeaker();
					}
				}
			});
		}

	}

	@Override
	public void unMuteSpeaker() {
		mIsMuteSpeaker = false;
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "unMuteSpeaker");
						mConferenceManager.unMuteSpeaker();
					}
				}
			});
		}

	}

	@Override
	public int getVideoBitrateLimit() {
		return 0;
	}

	@Override
	public void switchToScreenRecord() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "switchToScreenRecord");
						ScreenRecordManager.getsInstance().runRecordProcess();
						mConferenceManager
								.switchVideoContent(ConferenceManager.VideoContentTypeT.KScreen);
						// Marks the camera as started, so that stopCamera paths and destroy treat
						// screen capture as an active video source and stop it.
						mHasStartCamera = true;
					}
				}
			});
		}

	}

	@Override
	public void switchToConference() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "switchToConference");
						mConferenceManager
								.switchVideoContent(ConferenceManager.VideoContentTypeT.KPeople);
						// When switching back in a call that is not a video call, video is stopped
						// before recording ends.
						if (!CallStateManager.getsInstance().isVideo()) {
							mConferenceManager.stopVideo();
						}
						ScreenRecordManager.getsInstance().stopRecordProcess();
					}
				}
			});
		}

	}

	@Override
	public void setScreenRecordResolution(final int width, final int height) {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "setScreenRecordResolution width is "
								+ width + ", height is " + height);
						mConferenceManager.setScreenResolution(height, width);
					}
				}
			});
		}

	}

	@Override
	public void enableRotation(final boolean enable) {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "enableRotation: " + enable);
						mConferenceManager.enableRotation(enable);
					}
				}
			});
		}
	}

	@Override
	public void enableCameraRotation(final boolean enable) {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "enableCameraRotation: " + enable);
						mConferenceManager.enableCameraRotation(enable);
					}
				}
			});
		}

	}

	@Override
	public void stopRemoteVideo(String uid) {
	}


	@Override
	public void setRenderMode(final String uid, final VideoStreamsView.RenderModel mode) {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VideoStreamsView render = mConferenceManager
								.getRender(uid);
						if (render != null) {
							VoipLog.w("GalileoEngine", "setRenderMode uid=" + uid + ", mode="
									+ String.valueOf(mode));
							mConferenceManager.setRenderModel(render, mode);
						}
					}
				}
			});
		}

	}

	@Override
	public int getNetworkQuality() {
		return mNetworkQuality;
	}

	@Override
	public void onSpeaking() {
		VoipLog.w("GalileoEngine", "onSpeaking()");
		synchronized (mHasSpeaking) {
			// Runs once: it needs mHasSpeaking false, mHasStarted true (set by a remote onJoin)
			// and a speaking or group-speaking state. Audio is routed, traffic monitoring is
			// turned on when on mobile data and the setting allows it, video starts for video
			// calls, mic and speaker are unmuted, and the audio device is started with up to 4
			// retries.
			if (!mHasSpeaking && mHasStarted
					&& (CallStateManager.getsInstance().isSpeaking()||
							CallStateManager.getsInstance().isGroupSpeaking())) {
				CallStateManager.getsInstance().updateAudioDevice(true);
				if (!NetAvailableUtils.isNetWifiConnected(GlobalData.app())
						&& SettingsPreferenceUtils.getStateMobileCall()) {
					enableMonitorTraffic(true);
				}
				if (CallStateManager.getsInstance().isVideo()) {
					startVideo();
				}
				unMuteSpeaker();
				unMuteAudio();
				mHasSpeaking = true;
				doStartAudioDevice(4);
			}
		}
	}

	@Override
	public void reset() {
		mHasPlayWaitingTone = false;
	}

	@Override
	public String getBitRate() {
		String bitRate = "";
		if (mConferenceManager != null) {
			MonitorData data = mConferenceManager.getMonitorData();
			if (data != null) {
				// The byte rate is truncated to an int before it is multiplied by 8. For example,
				// 1500.7 becomes 1500 and gives "12000". Without monitor data the result is "".
				double mBitRate = data.byteRate;
				bitRate = String.valueOf((int) (mBitRate) * 8);
			}
		}
		return bitRate;
	}

	@Override
	public void notifyAudioDeviceUpdate(final int audioDeviceMode) {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {
				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "notifyAudioDeviceUpdate, audioDeviceMode="
								+ audioDeviceMode);
						// Mode 1 turns the speaker on; every other mode turns it off.
						mConferenceManager
								.setSpeaker(audioDeviceMode == 1 ? true
										: false);
					}
				}
			});
		}

	}

	@Override
	public void enableMonitorTraffic(final boolean state) {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "enableMonitorTraffic enable=" + state);
						mConferenceManager.enableMonitorTraffic(state);
						// Code 0 is posted on enable and code 2 on disable. onReportTraffic fills
						// in the amounts with code 1 in between.
						if (state) {
							EventBus.getDefault().post(
									new VtalkEvent.UpdateTrafficEvent(
											0));
						} else {
							EventBus.getDefault().post(
									new VtalkEvent.UpdateTrafficEvent(
											2));
						}
					}
				}
			});
		}
	}

	/**
	 * While a media player is busy, retries once a second as long as the call is still speaking.
	 * Starting with 4, this allows up to 5 checks over about 4 s. If the player is still busy at
	 * the last check, this path never starts the audio device.
	 */
	private void doStartAudioDevice(final int times) {
		if (!VoipMediaUtils.getInstance().isPlayingUsingMediaPlayer()) {
			startAudioDevice();
		} else {
			VoipLog.d("GalileoEngine", "doStartAudioDevice delayed times=" + times);
			if (times > 0
					&& (CallStateManager.getsInstance().isSpeaking() ||
							CallStateManager.getsInstance().isGroupSpeaking())) {
				GlobalData.globalUIHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						doStartAudioDevice(times - 1);
					}
				}, 1000L);
			}
		}
	}

	/**
	 * Queues the engine's audio start on the worker. doStartAudioDevice reaches it once no media
	 * player is busy.
	 */
	public void startAudioDevice() {
		if (sEngineWorker != null) {
			sEngineWorker.post(new Runnable() {

				@Override
				public void run() {
					if (mConferenceManager != null) {
						VoipLog.w("GalileoEngine", "startAudioDevice");
						mConferenceManager.startAudioDevice();
					}
				}
			});
		}
	}
}
