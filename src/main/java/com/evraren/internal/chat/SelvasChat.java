/*
 * Joins an XMPP multi-user chat room through Smack, either a fixed room built from a given id or a
 * room found by searching the hosted rooms of the app's channel conference for the emptiest open
 * room that matches the user's country. Entering, leaving and registering a new-chat listener
 * start joins, some on background threads. A packet listener, added after a delay, turns each
 * group-chat message into a JSON object with decoded text, sender and time. Messages go to the
 * chat listener at once or batched by a timer when an interval is set, or are buffered (at most
 * 20) for a new-chat listener that gets one notice until reset. Enter and leave results go once to
 * the response listener, which is then cleared.
 */
package com.evraren.internal.chat;

import android.content.Context;
import android.os.Handler;

import com.evraren.api.Selvas;
import com.evraren.internal.context.InternalContext;
import com.evraren.internal.info.SelvasAppInfoClass;
import com.evraren.internal.info.SelvasUserInfoClass;
import com.evraren.internal.util.Base64;
import com.evraren.internal.util.Base64DecoderException;
import com.evraren.internal.util.DeviceUtils;
import com.evraren.internal.util.SelvasLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONException;
import org.json.JSONObject;

public class SelvasChat {

	public static final String TAG = "SelvasChat";
	/**
	 * Built when the join timer fires; it matches group-chat messages from mRoomJid that have a
	 * body.
	 */
	private PacketFilter messageFilter;
	/**
	 * Milliseconds to wait before adding the packet listener when joining for the new-chat
	 * listener; enterChatRoom passes 0 instead.
	 */
	private final long DELAY_ADD_NEW_CHAT_LISTENER = 1 * 1000;
	
	/**
	 * Room in use and key into the connect manager's MultiUserChat cache; when null,
	 * registerRoomMessageListener falls back to mSearchRoomJid.
	 */
	private String mRoomJid 						= null;
	/**
	 * Result of the last search; for a fixed room it equals mRoomJid, so both paths treat it as
	 * the room to use.
	 */
	private String mSearchRoomJid 					= null;
	/**
	 * Lower-cased country code followed by "_0000001@" and the conference name.
	 */
	private String mDefaultCountryRoomJid 			= null;
	/**
	 * Set to true once a search sees a room name with the user's country prefix; the shown code
	 * only ever sets it to true.
	 */
	private boolean mHasCountryRoom 				= false;
	/**
	 * True while searchRoomJid runs and cleared in its finally block; threads check it so they
	 * don't start a second search.
	 */
	private boolean mIsSearchingRoom 				= false;
	/**
	 * Non-null only in channel mode; a fixed room keeps it null, which selects create-or-join and
	 * skips the open-room check.
	 */
	private String mConferenceName 					= null;
	
	/**
	 * Batching interval in milliseconds; a value below 1 delivers each message at once.
	 */
	private int mNotifyInterval = 0;
	private Selvas.SelvasChatListener mChatListener = null;
	private Selvas.SelvasNewChatListener mNewChatMessageListener = null;
	private Selvas.SelvasResponseListener mEnterLeaveListener = null;
	
	/**
	 * Messages buffered for the new-chat listener while no chat listener is set; enterChatRoom
	 * hands them over.
	 */
	private ArrayList<JSONObject> mRecvMessageList = new ArrayList<JSONObject>();
	// guards the message lists and the timer; mRecvMessageList itself is replaced, so it can't be the lock
	private final Object mMessageLock = new Object();
	
	/**
	 * Built once in the constructor; sendChatMsg adds the user fields and the send time on every
	 * send.
	 */
	private JSONObject mMetaData = null;
	
	private Timer mSelvasChatTimer = null;
	// messages waiting for the interval's timer; a new message restarts the timer but keeps them
	private ArrayList<JSONObject> mPendingMessageList = new ArrayList<JSONObject>();
	
	/**
	 * True once onHasNewChatListener has fired; unregistering or leaving resets it so the next
	 * message notifies again.
	 */
	private boolean mIsSendNewChatMessageCallback = false;
	/**
	 * Grows by 1000 ms on each unauthenticated enter call and is reset to 0 once authenticated.
	 */
	private long mDelayTimeXmppNotLoginCallback = 0;

	/**
	 * A null id selects channel mode, where the room is found later by searching; otherwise the
	 * jid is the client id's first four characters, the id, "@", those four characters, "." and
	 * the domain, so a client id shorter than four characters throws.
	 */
	public SelvasChat (String roomJid) {

		if (roomJid == null) {

			// Create the XMPP address (JID) to which messages will be sent.
			//   Use conference intricately : conferenceName is created from AppId.
			mConferenceName = SelvasAppInfoClass.getInstance().getGameClientId().substring(0, 4) + "-channel." + SelvasXmppConnectManager.getInstance().mXmppDomain;
			mDefaultCountryRoomJid = SelvasUserInfoClass.getInstance().getCountry().toLowerCase() + "_0000001@" + mConferenceName;
		} else {

			mRoomJid = SelvasAppInfoClass.getInstance().getGameClientId().substring(0, 4) + roomJid + "@" + SelvasAppInfoClass.getInstance().getGameClientId().substring(0, 4) + "." + SelvasXmppConnectManager.getInstance().mXmppDomain;
			// Mirrors the fixed room as the search result so leaveChat sees no room switch.
			mSearchRoomJid = mRoomJid;
		}
		
		mMetaData = new JSONObject();
		
		try {
			Context context 			= InternalContext.getInstance().getApplicationContext();
			SelvasAppInfoClass appInfo 	= SelvasAppInfoClass.getInstance();
			DeviceUtils deviceUtil 		= DeviceUtils.getInstance();
			
			mMetaData.put("client_id",      appInfo.getGameClientId());
			mMetaData.put("version",        appInfo.getAppVersion());
			
			mMetaData.put("os",             deviceUtil.getOs());
			mMetaData.put("sdk_version",    "4.0.0.0004");
			mMetaData.put("package_name",   context.getPackageName());
			mMetaData.put("device",         deviceUtil.getDeviceModel());
			
			// A receiver's makeMsg drops any message whose metadata has visible set to false.
			mMetaData.put("visible",        true);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null until registerRoomMessageListener stores a MultiUserChat for mRoomJid in the connect
	 * manager.
	 */
	private MultiUserChat getMultiUserChat() {
		return SelvasXmppConnectManager.getInstance().getMultiUserChat(mRoomJid);
	}	
	
	private boolean isJoinedRoom() {
		MultiUserChat multiUserChat = getMultiUserChat();
		return (multiUserChat != null && multiUserChat.isJoined());
	}
	
	/**
	 * When not joined, joins on a new thread: with no room chosen and no search running it
	 * searches first; if a search is already running, nothing joins here.
	 */
	public void registerNewChatMessageListener(Selvas.SelvasNewChatListener newChatListener) {
		
		mNewChatMessageListener = newChatListener;

		if (isJoinedRoom() == false) {

			new Thread(new Runnable() {
				@Override
				public void run() {
					
					if (mRoomJid == null) {
						
						if (mIsSearchingRoom == false) {
							
							try {

								searchRoomJid();

								// register with the searched room unless a room jid is already set
								if (mRoomJid == null) {
									registerRoomMessageListener(DELAY_ADD_NEW_CHAT_LISTENER);
								} else {
									SelvasLog.d(TAG, "already has room jid : " + mRoomJid);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {

						// A room is already chosen, so it is joined without searching.
						registerRoomMessageListener(DELAY_ADD_NEW_CHAT_LISTENER);
					}
				}
			}).start();
		}
	}
	
	public void setInterval(int interval) {
		
		mNotifyInterval = interval;
	}
	
	/**
	 * Three paths: authenticated and joined reports success and flushes buffered messages;
	 * authenticated but not joined joins on a new thread; not authenticated reports error 910
	 * after a delay and retries the login.
	 */
	public void enterChatRoom(final Selvas.SelvasChatListener chatListener, final Selvas.SelvasResponseListener responseListener) {
		
		mEnterLeaveListener = responseListener;
		mChatListener       = chatListener;

		if (SelvasXmppConnectManager.getInstance().isAuthenticated()) {
			
			mDelayTimeXmppNotLoginCallback = 0;
			
			if (isJoinedRoom() == true) {
				
				dispatchEnterLeaveSuccessCallback();
				
				// [new chat] if running other chat instance          : just callback the pending msg.
				// [chat] if registerRoomMessageListener enter first  : callback pending msg
				// [chat] if leaveChat() enter during new chat is runnning, given loggin again : just callback the pending msg.
				if (mNewChatMessageListener != null && mChatListener != null) {

					// Cancels any pending batch timer, delivers the messages buffered for the
					// new-chat listener through callbackRecvMsg, then starts a fresh buffer.
					synchronized (mMessageLock) {
						
						if (mRecvMessageList != null && mRecvMessageList.size() > 0) {							

							if (mSelvasChatTimer != null) {
								mSelvasChatTimer.cancel();
								mSelvasChatTimer = null;
							}
														
							callbackRecvMsg(mRecvMessageList);
							
							// release
							mRecvMessageList = new ArrayList<JSONObject>();
						}
					}
				}
					
			} else {
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {

						if (mRoomJid == null) {

							if (mIsSearchingRoom == false) {
								
								try {

									// Joins whatever the search chose; a failed search reports
									// 911, and a search with no result leads to 909 inside
									// registerRoomMessageListener.
									searchRoomJid();
									registerRoomMessageListener(0);
								} catch (Exception e) {

									e.printStackTrace();

									dispatchEnterLeaveFailCallback(911);
								}
							} else {

								// Another thread is searching: joins only if a country room has
								// been seen, using the default country room while no search result
								// exists; otherwise no result is reported from this branch.
								if (mHasCountryRoom == true) {
									
									if (mSearchRoomJid == null) {
										mRoomJid = mDefaultCountryRoomJid;
									}
									
									registerRoomMessageListener(0);
								}
							}
						} else {

							// Fixed room, so it is joined without checking its subject.
							if (mConferenceName == null) {

								registerRoomMessageListener(0);
							} else {

								// fall back to the default country room when the current room is closed
								if (isAvailableEnterRoom(mRoomJid) == true) {
									registerRoomMessageListener(0);
								} else {
									// Joins the default country room, then searches again so
									// mSearchRoomJid is refreshed for later switches.
									mRoomJid = mDefaultCountryRoomJid;
									registerRoomMessageListener(0);
									
									try {
										searchRoomJid();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}).start();
			}
			
		} else {
			
			// not logged in yet: report failure after a growing delay and retry the login
			mDelayTimeXmppNotLoginCallback += 1000;
			// Example: the third unauthenticated call waits 3000 ms; the twentieth and later calls
			// wait 20000 ms.
			long delayMilliTime = 20000;
			
			if (mDelayTimeXmppNotLoginCallback < 20000) {
				delayMilliTime = mDelayTimeXmppNotLoginCallback;
			} else {
				delayMilliTime = 20000;
			}
			
			// new Handler() binds the calling thread's Looper, so this branch must run on a thread
			// that has one, such as the main thread.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					dispatchEnterLeaveFailCallback(910);
				}
			}, delayMilliTime);
			
			// The 910 error fires after the delay whether or not this login succeeds.
			SelvasXmppConnectManager.getInstance().xmppConnectLoginManage(false);
		}
	}

	/**
	 * True when the room's subject is empty or "open" in any case; false when no info comes back
	 * or Smack throws.
	 */
	private boolean isAvailableEnterRoom(final String roomJid) {
		
		try {

			RoomInfo roomInfo = MultiUserChat.getRoomInfo(SelvasXmppConnectManager.getInstance().mXmppConnection, roomJid);
			
			// otherwise return error and do re-searching
			if (roomInfo != null) {
				
				final String subject = roomInfo.getSubject();
				
				return (subject.isEmpty() || subject.equalsIgnoreCase("open"));
			} 
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Leaves the room only when no chat listener still uses it.
	 */
	public void unregisterNewChatMessageListener() {

		mNewChatMessageListener = null;
		
		// to send newchat callback after reconnecting.
		mIsSendNewChatMessageCallback = false;
		
		SelvasLog.d(TAG,"[unregisterNewChatMessageListener] mChatListener : " + mChatListener);
		if (mChatListener == null) {

			// leave chat room if joined
			if (isJoinedRoom() == true) {

				leaveRoom();
			}
		}
	}
	
	/**
	 * Clears the chat listener; leaves the room if no new-chat listener is set, otherwise moves
	 * from a non-searched room back to the search result. Success is reported even if the room was
	 * never joined.
	 */
	public void leaveChat(Selvas.SelvasResponseListener responseListener) {
		
		mEnterLeaveListener = responseListener;
		mChatListener       = null;
		

		// to send newchat callback after reconnecting.
		mIsSendNewChatMessageCallback = false;
		
		SelvasLog.d(TAG,"[leaveChat] mNewChatMessageListener : " + mNewChatMessageListener);
		
		if (isJoinedRoom()) {
			// leave the room unless the new chat listener still uses it
			if (mNewChatMessageListener == null) {

				leaveRoom();
			} else {

				SelvasLog.d(TAG,"[leaveChat] mRoomJid : " + mRoomJid + ", mSearchRoomJid : " + mSearchRoomJid);
				if (mRoomJid != null && mSearchRoomJid != null) {

					// switch default room
					if (mRoomJid.equals(mSearchRoomJid) == false) {

						// when newchat is besides the any rooms
						leaveRoom();

						mRoomJid = null;
						// This call dispatches success or failure itself and clears
						// mEnterLeaveListener, so the dispatch at the end of leaveChat then finds
						// no listener.
						registerRoomMessageListener(DELAY_ADD_NEW_CHAT_LISTENER);	// to enable registering listener, set room jid null 
					}
				}
			}
		}
		
		// report success even if the room was never joined
		dispatchEnterLeaveSuccessCallback();
	}
	
	/**
	 * The MultiUserChat stays in the manager's cache, so a later registration rejoins it on the
	 * cached path and does not add a second packet listener.
	 */
	public void leaveRoom() {
		
		MultiUserChat multiUserChat = getMultiUserChat();
		if (multiUserChat != null) {	

			try {

				multiUserChat.leave();
			} catch (SmackException.NotConnectedException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	public void onDisconnectedXmpp() {
		
		if (mChatListener != null) {
			
			mChatListener.onDisconnected();
			
			// clear the room resources.
			leaveRoom();
		}
	}
	
	/**
	 * Rejoins the cached room under the user id, only while a chat listener is set.
	 */
	public void onReconnected() {
		
		if (mChatListener != null) {

			mChatListener.onReconnected();
			
			SelvasLog.d(TAG, "[onReconnected] call registerRoomMessageListener");
			
			try {
				getMultiUserChat().join(SelvasUserInfoClass.getInstance().getUserId());
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (XMPPException.XMPPErrorException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends only while a chat listener is set and the room is joined; the body is
	 * {"metadata":{...},"userdata":{"message":<Base64 text>}}, which makeMsg reverses.
	 */
	public void sendChatMsg(final String msg) {
		
		if (mChatListener == null) {
			return;
		}

		if (isJoinedRoom() == true) {

			try {
				String encodedMsg = Base64.encode(msg.getBytes());
				JSONObject userdata = new JSONObject();
				JSONObject tempObj  = new JSONObject();
				
				SelvasUserInfoClass userInfo = SelvasUserInfoClass.getInstance();
				// Shared metadata is updated in place, so each send carries the current user
				// fields and time.
				mMetaData.put("localtime",  System.currentTimeMillis());
				
				mMetaData.put("user_id",    userInfo.getUserId());
				mMetaData.put("country",    userInfo.getCountry());
				mMetaData.put("language",   userInfo.getInternalLanguage());

				mMetaData.put("nickname",   userInfo.getUserNick());
				
				userdata.put("message", encodedMsg);
				tempObj.put("metadata", mMetaData);
				
				tempObj.put("userdata", userdata);
				
				getMultiUserChat().sendMessage(tempObj.toString());

			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	//-------------------------
	//
	//  private methods , variables
	//
	//-------------------------
	
	void registerRoomMessageListener(final long delayedTime) {
		
		// Joins mRoomJid, or mSearchRoomJid when unset, and reports to the enter/leave listener:
		// 909 when neither is set, 911 on a Smack failure, success otherwise, including when
		// already joined.
		SelvasLog.d(TAG, "[addRoomListener] roomJid : " + mRoomJid);
		SelvasLog.d(TAG, "[addRoomListener] searchRoomJid : " + mSearchRoomJid);
		
		// mRoomJid and mSearchRoomJid is same sometimes.
		if (isJoinedRoom() == false) {

			// if search listener first and then register chatlistener, mRoomJid is null,
			//  therefore mSearchRoomJid is used for connecting room automatically
			if (mRoomJid == null) {
				
				if (mSearchRoomJid == null) {
					
					dispatchEnterLeaveFailCallback(909);
					
					return ;
				}
				
				mRoomJid = mSearchRoomJid;
			}
			
			try {
				MultiUserChat multiUserChat = getMultiUserChat();
				// First join for this jid: creates, joins and caches the MultiUserChat; the packet
				// listener is added only on this path.
				if (multiUserChat == null) {

					// Create a MultiUserChat using an XMPPConnection for a room
					MultiUserChat muc = new MultiUserChat(SelvasXmppConnectManager.getInstance().mXmppConnection, mRoomJid);
					
					// Fixed rooms are created if absent and configured on creation; channel rooms
					// are only joined.
					if (mConferenceName == null) {

						// Create the room with default config. Join whether create-new room succeeded or not.
						if (muc.createOrJoin(SelvasUserInfoClass.getInstance().getUserId())) {
							
							Form form = muc.getConfigurationForm().createAnswerForm();
							
							List<String> values = new ArrayList<String>();
							values.add("0");
							form.setAnswer("muc#roomconfig_maxusers", values);
							
							muc.sendConfigurationForm(form);
						} else {

							// Join the room
							muc.join(SelvasUserInfoClass.getInstance().getUserId());
						}
						
					} else {

						// Join the room
						muc.join(SelvasUserInfoClass.getInstance().getUserId());
					}

					// to send message, wait until joining request is finished
					final Timer timer = new Timer();
				     // mRoomJid is read when the timer fires, so the filter uses its value at that
				     // moment.
				     timer.schedule(new TimerTask() {
				    	 
			             @Override
			             public void run() {
			            	 
			            	// One-shot task; cancelling ends the timer's thread.
			            	timer.cancel();
	 	            		SelvasLog.d(TAG, "addMessgeListener");
				            // Create a filter to listen group chat message packets from the room.
				            messageFilter = new AndFilter(FromMatchesFilter.create(mRoomJid),
				                                          new MessageTypeFilter(Message.Type.groupchat));

				            // Only accept messages that have a body
				            messageFilter = new AndFilter(messageFilter, new PacketFilter() {
								@Override
								public boolean accept(Packet packet) {
									
									Message message = (Message) packet;
									return (message.getBody() != null);
								}
							});
				            
				            SelvasXmppConnectManager.getInstance().mXmppConnection.addPacketListener(mPacketListener, messageFilter);
			             }
			         }, delayedTime);		
					
					// Cached right away, so isJoinedRoom sees it before the timer fires.
					SelvasXmppConnectManager.getInstance().setMultiUserChat(mRoomJid, muc);
				} else {

					multiUserChat.join(SelvasUserInfoClass.getInstance().getUserId());
				}				

				// Success is reported once the join returns, possibly before the packet listener
				// is added.
				dispatchEnterLeaveSuccessCallback();
				return ;
				
			} catch (SmackException e) {
				
				e.printStackTrace();
				
			} catch (XMPPException.XMPPErrorException e) {
				
				e.printStackTrace();
			}
			
			// Reached only after one of the caught Smack exceptions.
			dispatchEnterLeaveFailCallback(911);
			
		} else {
			SelvasLog.d(TAG, "already join the rooom");
			
			dispatchEnterLeaveSuccessCallback();
		}
	}
	
	/**
	 * Rebuilds the conference and default jids, lists hosted rooms, splits them into country rooms
	 * and general "00_" rooms, and picks the one with the fewest occupants among open rooms.
	 * Example: open country rooms with 12, 5 and 8 occupants yield the one with 5; ties keep the
	 * first found.
	 */
	private void searchRoomJid() throws Exception {
		
		mIsSearchingRoom = true;
		
		try {
			 // a new search starts from no result, so a room found before (and closed since) isn't kept
			 mSearchRoomJid = null;
			
			 // Create the XMPP address (JID) to which messages will be sent.
			 // Use conference intricately : conferenceName is created from AppId.
			 mConferenceName		= SelvasAppInfoClass.getInstance().getGameClientId().substring(0, 4) + "-channel."  + SelvasXmppConnectManager.getInstance().mXmppDomain;
			 mDefaultCountryRoomJid	= SelvasUserInfoClass.getInstance().getCountry().toLowerCase() + "_0000001@" + mConferenceName;
			 
			 Iterator<HostedRoom> iter= MultiUserChat.getHostedRooms(SelvasXmppConnectManager.getInstance().mXmppConnection, mConferenceName).iterator();
			 
			 // Example: country "US" gives the prefix "us_".
			 final String userCountry		= SelvasUserInfoClass.getInstance().getCountry().toLowerCase() + "_";
			 
			 ArrayList<String> countryList	= new ArrayList<String>();
			 ArrayList<String> normalList	= new ArrayList<String>();
			 
			 SelvasLog.d(TAG,"userCountry : " + userCountry);
			 while (iter.hasNext()) {

				 HostedRoom room = iter.next();
				 
				 if (room != null) {
					 
					 final String roomName = room.getName().toLowerCase();
					 
					 // limit rooms to enter in this country.
					 if (roomName.contains(userCountry)) {
						 
						 mHasCountryRoom = true;
						 
						 countryList.add(room.getJid());
					 } else if (roomName.contains("00_")) {
						 
						 normalList.add(room.getJid());
					 }
				 }
			 }

			 // Rooms holding 999999 or more occupants are never picked, since the comparison is
			 // strict.
			 int maxUserNo = 999999;
			 
			 // search same country room
			 if (countryList.size() > 0) {
				 
				 maxUserNo = 999999;
				 
				 for (final String roomJid : countryList) {
					 
					 final RoomInfo roomInfo = MultiUserChat.getRoomInfo(SelvasXmppConnectManager.getInstance().mXmppConnection, roomJid);
					 
					 final String subject = roomInfo.getSubject();
					 if (subject.isEmpty() || subject.equalsIgnoreCase("open")) {
						 
						 // room unique variables
						if (maxUserNo > roomInfo.getOccupantsCount()) {
							
							maxUserNo = roomInfo.getOccupantsCount();

							mSearchRoomJid = roomJid;
							SelvasLog.d(TAG, "update SearchRoomJid : " + mSearchRoomJid);
						}
					 }
				 }
			 }

			 // search normal country room
			 if (mSearchRoomJid == null) {

				 maxUserNo = 999999;
				 
				 for (final String roomJid : normalList) {
					 
					 final RoomInfo roomInfo = MultiUserChat.getRoomInfo(SelvasXmppConnectManager.getInstance().mXmppConnection, roomJid);
					 
					 if (roomInfo.getSubject().isEmpty()) {

						 if (maxUserNo > roomInfo.getOccupantsCount()) {

							 maxUserNo = roomInfo.getOccupantsCount();

							 mSearchRoomJid = roomJid;
						 }
					 }
				 }
					 
				 SelvasLog.d(TAG, "update SearchRoomJid : " + mSearchRoomJid);
			 }
		} catch (SmackException.NoResponseException e) {

			e.printStackTrace();
			throw e;
			
		} catch (XMPPException.XMPPErrorException e) {

			e.printStackTrace();
			throw e;
			
		} catch (SmackException.NotConnectedException e) {
			
			e.printStackTrace();
			throw e;
			
		} finally {

			// Cleared on success and on failure, so later callers can search again.
			mIsSearchingRoom = false;
		}
	}
	
	/**
	 * Returns {"msg","user_id","nickname","msg_time"} or null for a body that isn't JSON, a hidden
	 * message, missing userdata or message, or bad Base64. With metadata, a missing user_id or
	 * nickname takes the defaults given here.
	 */
	private JSONObject makeMsg(Packet packet) {
		
		JSONObject msg = null;
		
		try {

			Message message  = (Message) packet;
			JSONObject msgObj = new JSONObject(message.getBody());

			String user_id = null;
			String nickname = null;
			
			JSONObject metadata = msgObj.optJSONObject("metadata");
			boolean visible = true;
			
			if (metadata != null) {

				user_id = metadata.optString("user_id", "000000000");
				nickname = metadata.optString("nickname", "system");
				
				visible = metadata.optBoolean("visible", true);
			}

			// hidden messages are not delivered
			if (visible == true) {

				JSONObject userData = msgObj.optJSONObject("userdata");

				if (userData != null) {

					String jsonMsg = userData.optString("message", null);

					if (jsonMsg != null) {
						
						JSONObject newMsg = new JSONObject();
						newMsg.put("msg", new String(Base64.decode(jsonMsg.getBytes()), "UTF-8"));
						newMsg.put("user_id", user_id);
						newMsg.put("nickname", nickname);

						// A delay stamp marks a message replayed from room history; its time is
						// used, otherwise the current time.
						DelayInformation inf = (DelayInformation) packet.getExtension("x", "jabber:x:delay");
	
						long msgTime = -1;
						if (inf != null) {
							msgTime = inf.getStamp().getTime(); // time in milliseconds
						}
	
						SelvasLog.d(TAG, "msgTime : " + msgTime);
						newMsg.put("msg_time", msgTime < 0 ? System.currentTimeMillis() : msgTime);
						msg = newMsg;
					}
				}
			}
		} catch (JSONException e) {

			SelvasLog.d(TAG, "msg : " + packet.toString());
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}
		
		return msg;
	}
	
	/**
	 * Delivers the batched list when the interval ends, then starts a new pending list.
	 */
	class SelvasChatTimer extends TimerTask {

		ArrayList<JSONObject> mMessageList = null;

		public SelvasChatTimer(ArrayList<JSONObject> messageList) {
			mMessageList = messageList;
		}
		
		@Override
		public void run() {

			synchronized (mMessageLock) {

				// check if there is message listener.
				if (mChatListener != null) {
					if (mMessageList.size() > 0) {
						mChatListener.onChatMessage(mMessageList);
				    }
				}
				// Replaced even when no chat listener is set, so those pending messages are
				// dropped.
				mPendingMessageList = new ArrayList<JSONObject>();
			}
		}
	};
	
	/**
	 * Both callers hold mMessageLock and cancel the old timer first, so only the newest timer
	 * runs. Example: interval 500 ms, messages at 0 and 300 ms give one callback at 800 ms
	 * carrying both.
	 */
	private void callbackRecvMsg(ArrayList<JSONObject> msg) {

		SelvasLog.d(TAG, "[callbackRecvMsg] mNotifyInterval : " + mNotifyInterval);
		SelvasLog.d(TAG, "[callbackRecvMsg] msg.size : " + msg.size());
		
		if (mNotifyInterval < 1) {

			// check if there is message listener.
			if (mChatListener != null) {
				if (msg.size() > 0) {
					mChatListener.onChatMessage(msg);
			    }
			}
		} else {
			
			mPendingMessageList.addAll(msg);
			mSelvasChatTimer = new Timer();
			mSelvasChatTimer.schedule(new SelvasChatTimer(mPendingMessageList), mNotifyInterval);
		}
	}
	
	/**
	 * Cancels any batch timer, then passes each parsed message to the chat listener or buffers it
	 * for the new-chat listener.
	 */
	private PacketListener mPacketListener	= new PacketListener() {
		
		@Override
		public void processPacket(Packet packet) throws SmackException.NotConnectedException {

			SelvasLog.d(TAG, "getMessage");

			synchronized (mMessageLock) {

				if (mSelvasChatTimer != null) {
					mSelvasChatTimer.cancel();
					mSelvasChatTimer = null;
				}

				JSONObject msgObj = makeMsg(packet);
				if (msgObj != null) {

					SelvasLog.d(TAG, "msgObj : " + msgObj);
					if (mChatListener != null) {

						ArrayList<JSONObject> msgList = new ArrayList<JSONObject>();
						msgList.add(msgObj); 
						callbackRecvMsg(msgList);
					} else if (mNewChatMessageListener != null) {

						if (mRecvMessageList == null) {
							mRecvMessageList = new ArrayList<JSONObject>();
						}

						mRecvMessageList.add(msgObj);

						// Keeps the 20 newest messages by dropping the oldest.
						if (mRecvMessageList.size() > 20) {
							mRecvMessageList.remove(0);
						}

						if (mIsSendNewChatMessageCallback == false) {

							mIsSendNewChatMessageCallback = true;

							if (mNewChatMessageListener != null) {
								mNewChatMessageListener.onHasNewChatListener();
							}
						}
					}
				}
			}
		}
	};
	
	/**
	 * Reports code 1000 and clears the listener, so each enter or leave gets at most one result.
	 */
	private void dispatchEnterLeaveSuccessCallback() {
		
		JSONObject resObj = new JSONObject();
		try {
			resObj.put("result", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (mEnterLeaveListener != null) {
			mEnterLeaveListener.onSuccess(200, 1000, resObj);
			mEnterLeaveListener = null;
		}
	}
	
	private void dispatchEnterLeaveFailCallback(final int errCode) {
		
		// Failure also clears the chat listener, so sends and incoming messages are ignored until
		// the room is entered again.
		mChatListener = null;
		JSONObject resObj = new JSONObject();
		try {
			resObj.put("result", false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (mEnterLeaveListener != null) {
			mEnterLeaveListener.onError(200, errCode, resObj);
			mEnterLeaveListener = null;
		}
	}
}
