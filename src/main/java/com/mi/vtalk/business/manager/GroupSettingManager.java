/*
 * Runs group operations (rename, leave, create, card colour and info queries) through
 * GroupSettingClientAdapter's blocking *Sync calls, mostly inside AsyncTasks so each call happens
 * on a background thread. Rename, leave and create report back through GroupSettingDelegate from
 * onPostExecute. Each result is tagged with a task code, 1 for rename, 2 for leave and 3 for
 * create, so one delegate can serve several operations. The info queries are fire-and-forget and
 * discard whatever the adapter returns, and updateGroupCardColor is the only member that blocks
 * its caller.
 */
package com.mi.vtalk.business.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.RestApiCallUtils;
import com.mi.vtalk.business.view.CustomsThemeProgressDialog;
import com.mi.vtalk.group.GroupSettingClientAdapter;

import java.util.List;

public class GroupSettingManager {
  /**
   * Receives the outcome of the asynchronous operations from onPostExecute; taskCode tells which
   * operation finished, and data carries the server message, or the created group object for a
   * successful create.
   */
  public interface GroupSettingDelegate {
    void onTaskExecuteSuccess(int taskCode, Object data);

    void onTaskExecuteFailed(int taskCode, Object data);
  }

  public static void updateGroupName(final GroupSettingDelegate delegate, final long groupId, final String groupName) {
    new AsyncTask<Void, Void, RestApiCallUtils.ServerResponse>() {

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override
      protected void onPostExecute(RestApiCallUtils.ServerResponse result) {
        super.onPostExecute(result);
        // Picks the callback by mSucceed; both branches pass mMessage, so the delegate receives
        // the server text whether or not the rename succeeded.
        if (result.mSucceed) {
          delegate.onTaskExecuteSuccess(1, result.mMessage);
        } else {
          delegate.onTaskExecuteFailed(1, result.mMessage);
        }
      }

      @Override
      protected RestApiCallUtils.ServerResponse doInBackground(Void... params) {
        return GroupSettingClientAdapter.getInstance().updateGroupSync(groupId, groupName);
      }
    }.execute();
  }

  /**
   * Runs on the calling thread and blocks until updateGroupCardSync returns, reducing the server
   * response to its mSucceed flag.
   */
  public static boolean updateGroupCardColor(long groupId, String topic, int color) {

    RestApiCallUtils.ServerResponse serverResponse = GroupSettingClientAdapter.getInstance().updateGroupCardSync(groupId, topic, color);
    return serverResponse.mSucceed;
  }

  public static void getGroupBasicInfo(final long groupId, final boolean queryBasicInfo) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override
      protected Void doInBackground(Void... params) {
        // queryBasicInfo chooses between the two adapter queries; nothing is returned to the
        // caller either way.
        if (queryBasicInfo) {
          GroupSettingClientAdapter.getInstance().queryGroupBasicInfoSync(groupId);
        } else {
          GroupSettingClientAdapter.getInstance().queryGroupSync(groupId);
        }
        return null;
      }
    }.execute();
  }

  /**
   * query the groups changed
   */
  public static void queryDeltaGroupInfo() {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override
      protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
      }

      @Override
      protected Boolean doInBackground(Void... params) {
        // The Boolean from queryDeltaGroupSync reaches onPostExecute but is not used there.
        return GroupSettingClientAdapter.getInstance().queryDeltaGroupSync(1000);
      }
    }.execute();
  }

  /**
   * query info of the given groups
   *
   * @param groupIds groupIds
   */
  public static void queryGroupsInfo(final List<Long> groupIds) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override
      protected void onPostExecute(Void result) {
        super.onPostExecute(result);
      }

      @Override
      protected Void doInBackground(Void... params) {
        // The list is handed over as given, not copied here, so edits the caller makes before this
        // runs are seen by the query.
        GroupSettingClientAdapter.getInstance().queryGroupsSync(groupIds);
        return null;
      }
    }.execute();
  }

  /**
   * leave Group
   *
   * @param delegate  result Call back
   * @param groupId   which group wants left
   */
  public static void leaveGroup(final GroupSettingDelegate delegate, final long groupId) {
    new AsyncTask<Void, Void, RestApiCallUtils.ServerResponse>() {

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
      }

      @Override
      protected void onPostExecute(RestApiCallUtils.ServerResponse result) {
        super.onPostExecute(result);
        // Task code 2 marks leave results, distinct from the 1 used by updateGroupName.
        if(result.mSucceed) {
          delegate.onTaskExecuteSuccess(2, result.mMessage);
        } else {
          delegate.onTaskExecuteFailed(2, result.mMessage);
        }
      }

      @Override
      protected RestApiCallUtils.ServerResponse doInBackground(Void... params) {
        return GroupSettingClientAdapter.getInstance().leaveGroupMembersSync(groupId);
      }
    }.execute();
  }

  public static void createGroup(final Activity activity, final GroupSettingDelegate delegate, final String defaultGroupName, final List<Long> toVuid){
    AsyncTaskUtils.exe(new AsyncTask<Void, Void, RestApiCallUtils.ServerResponse>() {

      private ProgressDialog mProgressDialog;

      @Override
      protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is shown before the request starts and is not cancelable, so the user cannot
        // dismiss it while the group is being created.
        mProgressDialog = CustomsThemeProgressDialog.show(activity,null,
            activity.getString(2131296646),3
        );
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
      }

      @Override
      protected RestApiCallUtils.ServerResponse doInBackground(Void... params) {
        return GroupSettingClientAdapter.getInstance().createGroupSync(defaultGroupName,toVuid);
      }

      @Override
      protected void onPostExecute(RestApiCallUtils.ServerResponse result) {
        super.onPostExecute(result);
        // If the activity is finishing, the method returns before dismissing the dialog and before
        // calling the delegate, so the delegate hears nothing for this create.
        if(activity.isFinishing()){
          return;
        }
        mProgressDialog.dismiss();

        if(result.mSucceed){
          // On success the delegate receives mObject rather than mMessage, unlike the failure
          // branch and the other operations.
          delegate.onTaskExecuteSuccess(3,result.mObject);
        } else{
          delegate.onTaskExecuteFailed(3,result.mMessage);
        }
      }

      @Override
      protected void onCancelled() {
        super.onCancelled();
        mProgressDialog.dismiss();
        delegate.onTaskExecuteFailed(3, null);
      }
    });
  }
}
