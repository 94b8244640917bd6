/*
 * Shows the chat messages of one conversation, chosen by target and buddy type from the fragment
 * arguments, and lets the user send text into it. Sending inserts a ChatMessage through the DAO,
 * hands it to ChatManager and may send a read acknowledgement. The DAO change listener, registered
 * in onCreate and removed in onDestroy, calls loadData. loadData queries the rows newest first on
 * a background task, then swaps them into msgList on the UI thread before the adapter redraws. A
 * text watcher keeps the send button enabled only while the input has text.
 */
package com.mi.vtalk.business.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mi.vtalk.R;
import com.mi.vtalk.business.common.MessageType;
import com.mi.vtalk.business.data.Attachment;
import com.mi.vtalk.business.database.ChatMessageDao;
import com.mi.vtalk.business.database.DatabaseDataChangeListener;
import com.mi.vtalk.business.database.pojo.ChatMessage;
import com.mi.vtalk.business.manager.VTAccountManager;
import com.mi.vtalk.business.utils.AsyncTaskUtils;
import com.mi.vtalk.business.utils.FragmentNaviUtils;
import com.mi.vtalk.business.view.VoipTitleBar;
import com.mi.vtalk.chat.ChatManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

/**
 * 显示消息列表的Fragment
 */
public class MessageListFragment extends BaseTabHostFragment
		implements TextWatcher {
	private VoipTitleBar titleBar;
	private EditText inputEditText;
	private TextView sendBtn;
	private ListView msgListView;

	/**
	 * Both stay 0 when the fragment has no arguments; they filter the query and stamp outgoing
	 * messages.
	 */
	private long target;
	private int buddyType;

	/**
	 * Static, so it is shared by every instance; it is true only between onResume and onPause.
	 */
	public static boolean isForground = false;

	/**
	 * Only used from getView on the UI thread; SimpleDateFormat is not thread-safe, so keep it out
	 * of the background task.
	 */
	private final SimpleDateFormat sDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the removal in onDestroy, so the DAO does not keep calling a destroyed
		// fragment.
		ChatMessageDao.getInstance(false).addDatabaseDataChangeListener(
				this.mDatabaseDataChangeListener);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.fragment_message_list, container,
				false);
		titleBar = (VoipTitleBar) v.findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.chat);

		titleBar.setBackBtnOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentNaviUtils
						.popFragmentFromStack(MessageListFragment.this
								.getActivity());
				// Disabled after the pop so further taps during the transition do not pop again.
				titleBar.setEnableBackButton(false);
			}
		});

		titleBar.getRightImageBtn().setVisibility(View.VISIBLE);
		titleBar.getRightImageBtn().setBackgroundResource(
				R.drawable.chat_title_details);
		titleBar.getRightImageBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// Uses the same argument keys this fragment reads in createView.
				bundle.putLong("extra_target", target);
				bundle.putInt("extra_buddy_type", buddyType);
				FragmentNaviUtils.addFragment(getActivity(),
						R.id.main_tab_content, MessageSettingFragment.class,
						bundle, true, true, true);
			}
		});

		inputEditText = (EditText) v.findViewById(R.id.chat_msg_input_id);
		inputEditText.addTextChangedListener(this);

		sendBtn = (TextView) v.findViewById(R.id.chat_msg_send_id);

		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msgText = inputEditText.getText().toString();
				// Empty input sends nothing; updateSendBtn also keeps the button disabled in that
				// case.
				if (!TextUtils.isEmpty(msgText)) {
					ChatMessage chat = new ChatMessage(false);
					chat.setTarget(target);
					chat.setBuddyType(buddyType);

					long voipID = VTAccountManager.getInstance()
							.getVoipIdAsLong();
					chat.setSender(voipID);
					chat.setOutboundStatus(1);

					Attachment content = new Attachment();
					content.text = msgText;
					chat.setContent(content);
					chat.setMsgType(MessageType.getMessageType(content.mimeType));

					// 插入数据库
					ChatMessageDao.getInstance(false).insert(chat);
					// 发送消息
					ChatManager.getInstance().sendChatMessage(chat);

					// 发送已阅
					long maxSeq = ChatMessageDao.getInstance(false)
							.getMaxSeq(target, buddyType);
					if (maxSeq > 0) {
						ChatManager.getInstance().sendReadAckAsync(target,
								maxSeq, buddyType, false);
					}

					// Clearing the text fires onTextChanged, which disables the send button again.
					inputEditText.setText("");
				}
			}
		});

		// Read before loadData so the first query uses the right conversation; the click handlers
		// read the fields at click time.
		if (this.getArguments() != null) {
			target = this.getArguments().getLong("extra_target");
			buddyType = this.getArguments().getInt("extra_buddy_type");
		}

		this.msgListView = (ListView) v.findViewById(R.id.msg_list_View_id);
		adapter = new MessageListAdapter(getActivity());
		this.msgListView.setAdapter(adapter);

		updateSendBtn();

		loadData();

		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ChatMessageDao.getInstance(false).removeDatabaseDataChangeListener(
				this.mDatabaseDataChangeListener);
	}

	/**
	 * Any change reloads the whole conversation; dbStatus and changedIdSet are ignored.
	 */
	private DatabaseDataChangeListener mDatabaseDataChangeListener = new DatabaseDataChangeListener() {

		@Override
		public void onDatabaseDataChanged(int dbStatus,
				HashSet<String> changedIdSet) {
			loadData();
		}

	};

	/**
	 * Changed only in onPostExecute on the UI thread, since the adapter reads it while drawing.
	 */
	private ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();
	private MessageListAdapter adapter;

	/**
	 * The background step fills a new list, so msgList is never touched off the UI thread. When
	 * loads overlap, the one that finishes last decides what is shown.
	 */
	private void loadData() {
		AsyncTaskUtils.exe(new AsyncTask<Void, Void, ArrayList<ChatMessage>>() {

			@Override
			protected ArrayList<ChatMessage> doInBackground(Void... params) {
				ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
				Cursor c = null;
				try {
					c = ChatMessageDao.getInstance(false).query(
							ChatMessageDao.FULL_PROJECTION,
							"target=? and buddy_type=?",
							new String[] { String.valueOf(target),
									String.valueOf(buddyType) },
							"_id DESC ");
					// An empty cursor yields an empty list, which clears the display.
					if (c != null && c.moveToFirst()) {
						do {
							ChatMessage msg = new ChatMessage(c, false);
							list.add(msg);
						} while (c.moveToNext());
					}
				} finally {
					// The finally block closes the cursor even if building a ChatMessage throws.
					if (c != null) {
						c.close();
					}
				}
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<ChatMessage> result) {
				msgList.clear();
				msgList.addAll(result);
				adapter.notifyDataSetChanged();
				// Rows are ordered by _id descending, so position 0 is the newest message and this
				// scrolls to it.
				moveToFirstItem();
			}

		}, new Void[0]);
	}

	private void updateSendBtn() {
		String msgText = inputEditText.getText().toString();
		if (!TextUtils.isEmpty(msgText)) {
			sendBtn.setEnabled(true);
		} else {
			sendBtn.setEnabled(false);
		}
	}

	protected void moveToFirstItem() {
		if (msgListView.getCount() > 0) {
			msgListView.setSelection(0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateSendBtn();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	private class MessageListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MessageListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the ID, so IDs are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The do/while(false) lets the range check break out and skip binding; the view is
			// then returned as it came in.
			do {
				if (position >= this.getCount()) {
					break;
				}

				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.list_item_message, null);
					final ViewHolder holder = new ViewHolder();

					holder.textMsg = (TextView) convertView
							.findViewById(R.id.message_text);

					// The holder is stored under a key, so the keyless setTag(msgData) below does
					// not overwrite it.
					convertView.setTag(R.layout.list_item_message, holder);

				}
				final ViewHolder holder = (ViewHolder) convertView
						.getTag(R.layout.list_item_message);

				resetViewHolder(holder);

				// 设置数据
				ChatMessage msgData = (ChatMessage) getItem(position);
				convertView.setTag(msgData);

				final StringBuilder contentSB = new StringBuilder();
				if (msgData.isInbound()) {
					if (msgData.isUnread()) {
						contentSB.append("[收到的消息] [新消息] ");
						contentSB.append("内容：");
					}else{
						contentSB.append("[收到的消息] ");
						contentSB.append("内容：");
					}

					contentSB.append(msgData.getFirstContent().text);
				} else {
					contentSB.append("[发出的消息]");

					// An unsent outbound message counts as failed once more than 15000 ms separate
					// now and its sent time. For example, sent 20 s ago gives failed and sent 5 s
					// ago gives sending. The label only changes when the row is redrawn.
					if (!msgData.isSent()) {
						// 15秒发送失败
						if (Math.abs(System.currentTimeMillis()
								- msgData.getSentTime()) > 15000) {
							contentSB.append(" [发送失败]");
						} else {
							contentSB.append(" [正在发送...]");
						}
					}

					contentSB.append(" 内容：" + msgData.getFirstContent().text);
				}

				contentSB.append("\n[时间："
						+ sDateFormat.format(new Date(msgData.getSentTime()))
						+ "]");
				holder.textMsg.setText(contentSB.toString());

			} while (false);
			return convertView;
		}

	}

	static class ViewHolder {
		public TextView textMsg;
	}

	/**
	 * Clears a recycled row before it is filled for its new position.
	 */
	static void resetViewHolder(ViewHolder holder) {
		holder.textMsg.setText("");
	}

	@Override
	public void onPause() {
		super.onPause();
		MessageListFragment.isForground = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		MessageListFragment.isForground = true;
	}

}
