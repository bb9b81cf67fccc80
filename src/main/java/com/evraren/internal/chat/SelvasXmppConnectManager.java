/*
 * Manages one XMPP connection for chat. It looks up the server domain and port over HTTP, opens a
 * TCP connection with security mode enabled, creates an account and logs in with an id built from
 * the client id and user id, then reports the outcome once to a waiting listener. A failure at any
 * step goes through tryRepeatReconnect, which restarts the attempt after 5 seconds until the retry
 * counter runs out. The connection listener drives the sequence: connected starts the login, and
 * authenticated finishes the pending request and tells SelvasChat instances they are reconnected
 * after an error drop. Multi-user chats and SelvasChat objects are kept in maps keyed by room, and
 * disconnect clears both maps.
 */
package com.evraren.internal.chat;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.request.RequestHandler;
import com.evraren.internal.request.ResponseListener;
import com.evraren.internal.util.SelvasLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasXmppConnectManager {
	private static SelvasXmppConnectManager sInstance = null;
	final String TAG = "SelvasXmppConnectManager";

	XMPPConnection mXmppConnection = null;
	ConnectionConfiguration mConnectionConfiguration = null;
	Selvas.SelvasResponseListener mConnectListener = null;

	String mXmppDomain = null;
	int mXmppPort = -1;
	final static int MAX_RETRY = 5;
	String mIdPw = null;
	/**
	 * Retry counter. It starts at 1 and is raised by isRetryConnect, so a first request gets 4
	 * scheduled retries, since the count goes 1→2→3→4→5 and stops at MAX_RETRY. After a successful
	 * login it is 0, which allows 5.
	 */
	private int mTryConnectionCount = 1;
	/**
	 * Set only when the connection drops with an error, so authenticated can tell a recovery apart
	 * from a first login.
	 */
	private boolean mIsDisconnectedOnError = false;
	/**
	 * Guard that stops xmppConnectLoginManage from starting a second attempt while one is in
	 * progress.
	 */
	private boolean mIsConnecting = false;
	private boolean mIsRepeatRetry = true;
	private ConnectionListener mXmppConnectionListener = new ConnectionListener() {

		@Override
		public void authenticated(XMPPConnection connection) {
			SelvasLog.d(TAG, "[authenticated] mIsDisconnectedOnError : " + mIsDisconnectedOnError);
			mTryConnectionCount = 0;
			mIsConnecting = false;
			dispatchConnectCallback(true);
			// SelvasChat instances are told they are reconnected only when the previous session
			// ended with an error, not on a first login.
			if(mIsDisconnectedOnError) {
				if(mChatMap != null) {
					Iterator<String> it = mChatMap.keySet().iterator();
					while(it.hasNext()){
						mChatMap.get(it.next()).onReconnected();
					}
				}
			}
			mIsDisconnectedOnError = false;
		}

		@Override
		public void connected(XMPPConnection connection) {
			SelvasLog.d(TAG, "connected");
			// The listener is attached before connect(), so every successful connection goes
			// straight on to account creation and login.
			loginXmpp();
		}

		@Override
		public void connectionClosed() {
			SelvasLog.d(TAG, "connectionClosed");
			mIsConnecting = false;
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			SelvasLog.d(TAG, "connectionClosedOnError");
			mIsDisconnectedOnError = true;
			mIsConnecting = false;
			if(mChatMap != null) {
				Iterator<String> it = mChatMap.keySet().iterator();
				while(it.hasNext()){
					mChatMap.get(it.next()).onDisconnectedXmpp();
				}
			}
		}



		@Override
		public void reconnectingIn(int seconds) {
			SelvasLog.d(TAG, "reconnectingIn");
		}

		@Override
		public void reconnectionFailed(Exception e) {
			SelvasLog.d(TAG, "reconnectionFailed");
		}

		@Override
		public void reconnectionSuccessful() {
			SelvasLog.d(TAG, "reconnectionSuccessful");
		}

	};

	/**
	 * The instance is created on the first call, and the same instance is returned after that.
	 */
	public static SelvasXmppConnectManager getInstance() {
		if (sInstance == null) {
			sInstance = new SelvasXmppConnectManager();
		}
		return sInstance;
	}

	private SelvasXmppConnectManager() {
		mMultiUserChatMap = new HashMap<String, MultiUserChat>();
	}

	HashMap<String, MultiUserChat> mMultiUserChatMap = null;

	public MultiUserChat getMultiUserChat(String key) {
		if(key == null)return null;
		return mMultiUserChatMap.get(key);
	}

	public void setMultiUserChat(String key, MultiUserChat multiUserChat) {
		mMultiUserChatMap.put(key, multiUserChat);
	}

	public void connect(Selvas.SelvasResponseListener listener) {
		connect(true, listener);
	}

	/**
	 * If there is no user id, the method returns without calling the listener. If the session is
	 * already authenticated, the listener gets success at once and no new connection is made.
	 */
	public void connect(boolean isRepeat, Selvas.SelvasResponseListener listener) {
		SelvasLog.d(TAG, "connect : " + isAuthenticated());
		if(!isAuthenticated()){
			String userId = SelvasUserInfoClass.getInstance().getUserId();
			if(userId == null || userId.length() < 1) return;
			mConnectListener = listener;
			xmppConnectLoginManage(isRepeat);
		}else{
			mConnectListener = listener;
			dispatchConnectCallback(true);
		}
	}

	private boolean isConnected(){
		if(mXmppConnection != null && mXmppConnection.isConnected()){
			return true;
		}
		return false;
	}

	public boolean isAuthenticated() {
		if(mXmppConnection != null){
			return mXmppConnection.isAuthenticated();
		}
		return false;
	}
	/**
	 * The listener is reported a success even when no connection was open. The joined rooms are
	 * left before the socket is closed.
	 */
	public void disconnect(Selvas.SelvasResponseListener listener){
		mConnectListener = listener;
		if(isConnected()){
			if(mMultiUserChatMap != null) {
				Iterator<String> it = mMultiUserChatMap.keySet().iterator();
				while(it.hasNext()){
					MultiUserChat mc = mMultiUserChatMap.get(it.next());
					try {
						if(mc.isJoined())mc.leave();
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
				}
				mMultiUserChatMap.clear();
			}

			if(mChatMap != null){
				mChatMap.clear();
			}
			try {
				mXmppConnection.disconnect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
		dispatchConnectCallback(true);
	}

	/**
	 * The stored listener is cleared before it is called, so each listener gets at most one
	 * result. Success sends codes 200/1000 and failure sends 200/910, each with {"result": bool}.
	 */
	private void dispatchConnectCallback(boolean isSuccess) {
		Selvas.SelvasResponseListener listener = mConnectListener;
		mConnectListener = null;
		if (listener != null) {
			JSONObject result = new JSONObject();
			try {
				result.put("result", isSuccess);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (isSuccess) {
				listener.onSuccess(200, 1000, result);
			} else {
				listener.onError(200, 910, result);
			}
		}
	}

	public void xmppConnectLoginManage(boolean isRepeat){
		SelvasLog.d(TAG, "[xmppConnectLoginManage] isRepeat : " + isRepeat);
		// The steps are chosen by state: an open socket goes to login only, an unknown domain or
		// port goes to the HTTP lookup first, and otherwise a new socket is opened.
		if(mIsConnecting || isAuthenticated()){
			return;
		}
		mIsConnecting = true;
		mIsRepeatRetry = isRepeat;
		if(isConnected()){
			loginXmpp();
		}else if(mXmppDomain == null || mXmppPort <= -1){
			getXmppDomainPort(isRepeat);
		}else{
			connectXmpp();
		}
	}

	private void connectXmpp(){
		SelvasLog.d(TAG, "[connectXmppServer] mTryConnectionCount : " + mTryConnectionCount );
		SmackAndroid.init(InternalContext.getInstance().getApplicationContext());
		// A new configuration and connection are built on every call, so the listener has to be
		// added again each time.
		mConnectionConfiguration = new ConnectionConfiguration(mXmppDomain, mXmppPort);
		mConnectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		mXmppConnection = new XMPPTCPConnection(mConnectionConfiguration);
		mXmppConnection.addConnectionListener(mXmppConnectionListener);
		try {
			mXmppConnection.connect();
		} catch (SmackException e) {
			e.printStackTrace();
			tryRepeatReconnect();
		} catch (IOException e) {
			e.printStackTrace();
			tryRepeatReconnect();
		} catch (XMPPException e) {
			e.printStackTrace();
			tryRepeatReconnect();
		}
	}

	private void loginXmpp(){
		try {
			// The same string is used as both the username and the password. For example, client
			// id 7 and user id abc give "i7abc".
			mIdPw = "i" + SelvasAppInfoClass.getInstance().getGameClientId()+ SelvasUserInfoClass.getInstance().getUserId();
			SelvasLog.d(TAG, "[loginXmpp]");
			AccountManager.getInstance(mXmppConnection).createAccount(mIdPw, mIdPw);
			mXmppConnection.login(mIdPw, mIdPw, "EvraRenChat");
			
		} catch (SmackException e) {
			e.printStackTrace();
			tryRepeatReconnect();
		} catch (IOException e) {
			e.printStackTrace();
			tryRepeatReconnect();
		} catch (XMPPException e) {
			e.printStackTrace();
			// An XMPPException whose message starts with "conflict" gets one more login with the
			// same credentials before falling back to a retry.
			if(e.getMessage() != null && e.getMessage().startsWith("conflict")){
				SelvasLog.d(TAG, "conflict");
				try {
					mXmppConnection.login(mIdPw, mIdPw, "EvraRenChat");
				} catch (SaslException e1) {
					e1.printStackTrace();
					tryRepeatReconnect();
				} catch (XMPPException e1) {
					e1.printStackTrace();
					tryRepeatReconnect();
				} catch (SmackException e1) {
					e1.printStackTrace();
					tryRepeatReconnect();
			    } catch (IOException e1) {
					e1.printStackTrace();
					tryRepeatReconnect();
				}
			}else if(e.getMessage() != null && e.getMessage().contains("not-authorized")){
				// Passing null replaces the pending connect listener, so the original caller is
				// not notified of the later outcome. Because the socket is now closed, the retry
				// opens a new connection with the cached domain and port.
				disconnect(null);
				tryRepeatReconnect();
			}else{
				tryRepeatReconnect();
			}
		}	
	}

	private void tryRepeatReconnect(){

		// A retry is scheduled only if the counter allows it and the current request asked for
		// repeats. Otherwise the request fails at once and the listener gets the error.
		if(isRetryConnect() && mIsRepeatRetry){
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					t.cancel();
					// The flag must be cleared before calling xmppConnectLoginManage. Otherwise
					// its mIsConnecting guard would return at once and no retry would happen.
					mIsConnecting = false;
					xmppConnectLoginManage(mIsRepeatRetry);
				}
			}, 5000);
		}else{
			mIsConnecting = false;
			// a later connect request gets its retries again
			mTryConnectionCount = 1;
			dispatchConnectCallback(false);
		}
	}

	private boolean isRetryConnect(){
		SelvasLog.d(TAG, "[isRetryConnect] mTryConnectionCount : " + mTryConnectionCount);
		// Each call that returns true also uses up one retry by raising the counter.
		if(mTryConnectionCount >= MAX_RETRY){
			return false;
		}
		mTryConnectionCount ++;
		return true;
	}

	/**
	 * The request is sent without a token. A non-200 code, JSON that does not parse, a missing
	 * domain or a port below 0 each lead to a retry.
	 */
	private void getXmppDomainPort(final boolean isRepeat) {

		JSONObject jo = new JSONObject();
		try {
			jo.put("object", Constants.ApiURL.GET_TIMELINE_DOMAIN);
			jo.put("method", "GET");
			jo.put("isAttachToken", false);
		} catch (JSONException e1) {
		}

		RequestHandler.getInstance().request(jo, new ResponseListener() {

			@Override
			public void onResponse(String url, String method, int responseCode, final String response) {
				if(responseCode != 200) {
					tryRepeatReconnect();
					return;
				}
				JSONObject json = null;
				try {
					json = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					tryRepeatReconnect();
					return;
				}

				// The values are kept in fields, so later attempts skip this lookup. A port left
				// at -1 makes the next attempt repeat the lookup.
				mXmppDomain = json.optString("domain", null);
				mXmppPort = json.optInt("port", -1);
				if(mXmppDomain == null || mXmppPort <= -1) {
					tryRepeatReconnect();
					return;
				}
				connectXmpp();
			}
		});
	}

	/**
	 * Stays null until getSelvasChatClass is first called, which is why the listener and
	 * disconnect check it for null.
	 */
	ConcurrentHashMap<String, SelvasChat> mChatMap = null;

	/**
	 * Returns the SelvasChat for a room, creating and storing it on first use. Repeated calls with
	 * the same id return the same object.
	 */
	public SelvasChat getSelvasChatClass(String room_id) {
		if(mChatMap == null){
			mChatMap = new ConcurrentHashMap<String, SelvasChat>();
		}

		// a null room id is stored under a fixed placeholder key
		String key = room_id;
		if(room_id == null) key = "selvashub!@#$%^&*()";
		SelvasChat selvasChat = mChatMap.get(key);
		if(selvasChat == null){
			// The chat is built with the room id as given, so it may be null, while the map uses
			// the placeholder key.
			selvasChat = new SelvasChat(room_id);
			mChatMap.put(key, selvasChat);
		}
		return selvasChat;
	}
}
