/*
 * Exercises the chat layer against a live XMPP server: SelvasXmppConnectManager connects and logs
 * the game user in, SelvasChat enters, leaves and listens to rooms, and separate Smack clients
 * made by other() act as more players in the same rooms. The Chat listener collects message
 * batches and counts connection and new-chat callbacks. Tests wait on these with polls or
 * awaitThat, since delivery is asynchronous. Each test gets a fresh user id and the network
 * operator that leads to the KR country room.
 */
package com.evraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evraren.api.Constants;
import com.evraren.api.Selvas;
import com.evraren.internal.chat.SelvasChat;
import com.evraren.internal.chat.SelvasXmppConnectManager;
import com.evraren.internal.info.SelvasUserInfoClass;

import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Chat against the local prosody server that .ci/run starts (stubs/prosody/prosody.cfg.lua).
 */
public class ChatTest extends GameTest {

	/**
	 * Holds every connection made by other(), so leave can close them after each test.
	 */
	private final List<XMPPTCPConnection> mOthers = new ArrayList<XMPPTCPConnection>();
	private String mUserId;

	@Before
	public void playerInKorea() {
		// A new nanoTime-based id for each test keeps accounts from clashing with those of earlier
		// runs on the same server.
		mUserId = "u" + System.nanoTime();
		SelvasUserInfoClass.getInstance().setUserid(mUserId);
		TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		// This is the operator that FoundationTest expects to map to KR, which puts the player's
		// country room at COUNTRY_ROOM.
		shadowOf(telephony).setNetworkOperator("45005");
	}

	@After
	public void leave() throws Exception {
		SelvasXmppConnectManager.getInstance().disconnect(null);
		for (XMPPTCPConnection other : mOthers) {
			other.disconnect();
		}
	}

	private Answer connect() throws Exception {
		Answer connected = new Answer();
		SelvasXmppConnectManager.getInstance().connect(connected);
		return connected.await();
	}

	/** A second player's own client. */
	private XMPPTCPConnection other(String name) throws Exception {
		// Opens a plain, unencrypted connection to the local server; the name is both the account
		// name and the password, and the login uses the resource test.
		ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		connection.connect();
		AccountManager.getInstance(connection).createAccount(name, name);
		connection.login(name, name, "test");
		mOthers.add(connection);
		return connection;
	}

	/** Joins the room (creating it when missing); what the room says lands in heard. */
	private MultiUserChat join(XMPPTCPConnection connection, String room, final BlockingQueue<JSONObject> heard) throws Exception {
		MultiUserChat muc = new MultiUserChat(connection, room);
		muc.addMessageListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				try {
					// Each body is read as JSON; a body that does not parse is dropped by the
					// empty catch, so heard only holds JSON messages.
					heard.add(new JSONObject(((Message) packet).getBody()));
				} catch (Exception e) {
				}
			}
		});
		muc.join(connection.getUser().split("@")[0]);
		return muc;
	}

	private static String say(MultiUserChat muc, String text) throws Exception {
		// Builds a message in the shape the chat layer reads, with fixed sender metadata and the
		// text Base64-encoded from UTF-8 without line wraps; the text is returned to serve as the
		// key that awaitBatchWith looks for.
		JSONObject message = new JSONObject().put("metadata", new JSONObject().put("user_id", "other-1").put("nickname", "Olly"))
				.put("userdata", new JSONObject().put("message", android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP)));
		muc.sendMessage(message.toString());
		return text;
	}

	private static String decoded(JSONObject message) throws Exception {
		return new String(android.util.Base64.decode(message.getJSONObject("userdata").getString("message"), 0), "UTF-8");
	}

	/**
	 * Records what the chat layer reports; the counters are volatile because listener threads
	 * write them while awaitThat reads them on the test thread.
	 */
	static class Chat implements Selvas.SelvasChatListener, Selvas.SelvasNewChatListener {
		final BlockingQueue<List<JSONObject>> batches = new LinkedBlockingQueue<List<JSONObject>>();
		volatile int disconnected, reconnected, newChats;

		@Override
		public void onChatMessage(ArrayList<JSONObject> msgs) {
			batches.add(new ArrayList<JSONObject>(msgs));
		}

		@Override
		public void onDisconnected() {
			disconnected++;
		}

		@Override
		public void onReconnected() {
			reconnected++;
		}

		@Override
		public void onHasNewChatListener() {
			newChats++;
		}

		/** The first batch that holds the text. */
		List<JSONObject> awaitBatchWith(String text) throws InterruptedException {
			// Each poll waits up to 10 seconds, so the search ends only when no batch arrives in
			// that time; batches without the text are taken off the queue and lost.
			for (List<JSONObject> batch; (batch = batches.poll(10, TimeUnit.SECONDS)) != null; ) {
				for (JSONObject msg : batch) {
					if (text.equals(msg.optString("msg"))) {
						return batch;
					}
				}
			}
			throw new AssertionError("never heard " + text);
		}
	}

	private static final String COUNTRY_ROOM = "kr_0000001@game-channel.localhost";

	/** A second player in the Korean room, which makes the room exist; its maker names it, as the game's operator does. */
	private MultiUserChat otherInCountryRoom(BlockingQueue<JSONObject> heard) throws Exception {
		MultiUserChat muc = join(other("o" + System.nanoTime()), COUNTRY_ROOM, heard);
		// Only the room's owner may configure it; when the room already existed, the error is
		// caught and the room is left as it was.
		try {
			Form form = muc.getConfigurationForm().createAnswerForm();
			form.setAnswer("muc#roomconfig_roomname", "kr_0000001");
			muc.sendConfigurationForm(form);
		} catch (XMPPException.XMPPErrorException notTheOwner) {
		}
		return muc;
	}

	private SelvasChat enterCountryRoom(Chat chat) throws Exception {
		// getSelvasChatClass(null) gives the chat for the player's country room, which the other
		// tests then find as COUNTRY_ROOM.
		connect();
		SelvasChat selvasChat = SelvasXmppConnectManager.getInstance().getSelvasChatClass(null);
		Answer entered = new Answer();
		selvasChat.enterChatRoom(chat, entered);
		assertEquals(1000, entered.await().errorCode);
		Thread.sleep(300);
		return selvasChat;
	}

	@Test
	public void connectRegistersLogsInAndFindsTheAccountAgain() throws Exception {
		assertTrue(connect().success);
		assertTrue(SelvasXmppConnectManager.getInstance().isAuthenticated());
		assertEquals(1, server.getReceived(Constants.ApiURL.GET_TIMELINE_DOMAIN).size());
		// Connecting again while logged in still answers with code 1000.
		assertEquals(1000, connect().errorCode);

		Answer disconnected = new Answer();
		SelvasXmppConnectManager.getInstance().disconnect(disconnected);
		assertTrue(disconnected.await().success);
		assertFalse(SelvasXmppConnectManager.getInstance().isAuthenticated());
		// The same user id logs in again after the disconnect, so the account made the first time
		// must be usable again.
		assertTrue(connect().success);
	}

	@Test
	public void connectWithoutAUserDoesNothing() throws Exception {
		SelvasUserInfoClass.getInstance().clear();
		Answer connected = new Answer();
		SelvasXmppConnectManager.getInstance().connect(connected);
		Thread.sleep(500);
		assertFalse(connected.isAnswered());
		assertEquals(0, server.getReceived(Constants.ApiURL.GET_TIMELINE_DOMAIN).size());
	}

	@Test
	public void connectToADownChatServerGivesUpWithAnError() throws Exception {
		// Points the manager at a port where the test expects no chat server, then waits up to 300
		// × 100 ms, which is 30 seconds, for an answer.
		server.setChatServer("localhost", 5299);
		Answer connected = new Answer();
		SelvasXmppConnectManager.getInstance().connect(connected);
		for (int i = 0; i < 300 && !connected.isAnswered(); i++) {
			Thread.sleep(100);
		}
		assertFalse(connected.await().success);
		assertEquals(910, connected.errorCode);
	}

	@Test
	public void refusedAccountIsReportedAndALaterConnectLogsIn() throws Exception {
		// the chat server refuses a name with a space
		SelvasUserInfoClass.getInstance().setUserid("u " + System.nanoTime());
		Answer refused = new Answer();
		SelvasXmppConnectManager.getInstance().connect(false, refused);
		assertEquals(910, refused.await().errorCode);

		// The manager stays usable after the refusal: the normal user id then connects.
		SelvasUserInfoClass.getInstance().setUserid(mUserId);
		assertTrue(connect().success);
	}

	@Test
	public void countryRoomSendsAndReceives() throws Exception {
		BlockingQueue<JSONObject> heard = new LinkedBlockingQueue<JSONObject>();
		MultiUserChat otherMuc = otherInCountryRoom(heard);
		Chat chat = new Chat();
		SelvasChat selvasChat = enterCountryRoom(chat);

		selvasChat.sendChatMsg("héllo 1");
		JSONObject sent;
		// Skips messages from other senders until this user's own message comes back; a poll that
		// times out returns null and makes the test fail on the next line.
		do {
			sent = heard.poll(10, TimeUnit.SECONDS);
		} while (!mUserId.equals(sent.getJSONObject("metadata").optString("user_id")));
		assertEquals("héllo 1", decoded(sent));
		assertEquals("GAME0001", sent.getJSONObject("metadata").getString("client_id"));

		String text = say(otherMuc, "hi " + System.nanoTime());
		JSONObject received = null;
		for (JSONObject msg : chat.awaitBatchWith(text)) {
			received = text.equals(msg.optString("msg")) ? msg : received;
		}
		assertEquals("other-1", received.getString("user_id"));
		assertEquals("Olly", received.getString("nickname"));
		assertTrue(received.getLong("msg_time") > 0);

		// With a 500 ms interval, two messages sent back to back are expected in one batch of two,
		// oldest first.
		selvasChat.setInterval(500);
		say(otherMuc, "first " + text);
		String last = say(otherMuc, "second " + text);
		List<JSONObject> batch = chat.awaitBatchWith(last);
		assertEquals(2, batch.size());
		assertEquals("first " + text, batch.get(0).getString("msg"));
	}

	@Test
	public void namedRoomIsJoinedAndMadeWhenMissing() throws Exception {
		connect();
		String room = "room" + System.nanoTime();
		Answer entered = new Answer();
		SelvasXmppConnectManager.getInstance().getSelvasChatClass(room).enterChatRoom(new Chat(), entered);
		assertEquals(1000, entered.await().errorCode);
		// The room JID is built as GAME plus the room name at GAME.localhost; the other client
		// looks it up in lower case, since XMPP compares these parts without regard to case, and
		// finds this player as the single occupant.
		MultiUserChat joined = SelvasXmppConnectManager.getInstance().getMultiUserChat("GAME" + room + "@GAME.localhost");
		assertTrue(joined.isJoined());
		assertEquals(1, MultiUserChat.getRoomInfo(other("o" + System.nanoTime()), "game" + room + "@game.localhost").getOccupantsCount());
	}

	@Test
	public void newChatNoticeKeepsMessagesForTheRoom() throws Exception {
		BlockingQueue<JSONObject> heard = new LinkedBlockingQueue<JSONObject>();
		MultiUserChat otherMuc = otherInCountryRoom(heard);
		connect();
		SelvasChat selvasChat = SelvasXmppConnectManager.getInstance().getSelvasChatClass(null);
		Chat chat = new Chat();
		// Registering the new-chat listener makes the manager join the country room without
		// entering it; awaitThat waits for that join.
		selvasChat.registerNewChatMessageListener(chat);
		awaitThat("joined", new Callable<Boolean>() {
			public Boolean call() {
				MultiUserChat room = SelvasXmppConnectManager.getInstance().getMultiUserChat(COUNTRY_ROOM);
				return room != null && room.isJoined();
			}
		});
		Thread.sleep(1500);
		final String tag = "kept " + System.nanoTime() + " ";
		for (int i = 0; i < 22; i++) {
			say(otherMuc, tag + i);
		}
		// Waits until the other client hears its own last message, number 21, so all 22 messages
		// have gone through the room before the notices are counted.
		while (!tag.concat("21").equals(decoded(heard.poll(10, TimeUnit.SECONDS)))) {
		}
		Thread.sleep(500);
		assertEquals(1, chat.newChats);

		Answer entered = new Answer();
		selvasChat.enterChatRoom(chat, entered);
		assertEquals(1000, entered.await().errorCode);
		List<JSONObject> kept = chat.awaitBatchWith(tag + 21);
		// Entering hands over the kept messages as one batch: 22 were sent and the newest 20 are
		// kept, so the batch runs from number 2 to number 21.
		assertEquals(20, kept.size());
		assertEquals(tag + 2, kept.get(0).getString("msg"));
	}

	private static void awaitThat(String what, Callable<Boolean> condition) throws Exception {
		// Checks up to 1500 times at 20 ms intervals, about 30 seconds, then asserts once more so
		// that the failure message names what was awaited.
		for (int i = 0; i < 1500 && !condition.call(); i++) {
			Thread.sleep(20);
		}
		assertTrue(what, condition.call());
	}

	@Test
	public void leaveKeepsTheRoomForTheNewChatListenerAndDisconnectLeavesAll() throws Exception {
		otherInCountryRoom(new LinkedBlockingQueue<JSONObject>());
		final Chat chat = new Chat();
		SelvasChat selvasChat = enterCountryRoom(chat);
		final SelvasXmppConnectManager manager = SelvasXmppConnectManager.getInstance();
		final MultiUserChat room = manager.getMultiUserChat(COUNTRY_ROOM);
		Answer left = new Answer();
		selvasChat.leaveChat(left);
		assertTrue(left.await().success);
		// Leaving with no new-chat listener registered also leaves the XMPP room.
		assertFalse(room.isJoined());

		selvasChat.registerNewChatMessageListener(chat);
		awaitThat("joined for the new-chat listener", new Callable<Boolean>() {
			public Boolean call() {
				return room.isJoined();
			}
		});
		selvasChat.enterChatRoom(chat, new Answer());
		Answer leftAgain = new Answer();
		selvasChat.leaveChat(leftAgain);
		assertTrue(leftAgain.await().success);
		// With the new-chat listener registered, leaving only ends the entry; the room stays
		// joined.
		assertTrue(room.isJoined());

		Answer disconnected = new Answer();
		manager.disconnect(disconnected);
		assertTrue(disconnected.await().success);
		assertFalse(room.isJoined());
		assertFalse(manager.isAuthenticated());

		Answer notLoggedIn = new Answer();
		selvasChat.enterChatRoom(chat, notLoggedIn);
		// The not-logged-in answer, 910, is expected once the main looper has run 1 second of
		// posted work; after that the manager logs in again without a connect call from the test.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(910, notLoggedIn.await().errorCode);
		awaitThat("logged in again", new Callable<Boolean>() {
			public Boolean call() {
				return manager.isAuthenticated();
			}
		});
	}

	@Test
	public void droppedConnectionIsReportedAndTheRoomJoinedAgain() throws Exception {
		otherInCountryRoom(new LinkedBlockingQueue<JSONObject>());
		final Chat chat = new Chat();
		enterCountryRoom(chat);
		SelvasXmppConnectManager manager = SelvasXmppConnectManager.getInstance();
		// Reaches through the manager's private connection to Smack's socket and closes it,
		// dropping the link without a normal disconnect.
		Field connection = SelvasXmppConnectManager.class.getDeclaredField("mXmppConnection");
		connection.setAccessible(true);
		Field socket = XMPPTCPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(connection.get(manager))).close();

		awaitThat("disconnected", new Callable<Boolean>() {
			public Boolean call() {
				return chat.disconnected == 1;
			}
		});
		// The room is fetched after the drop; the test expects one reconnect report and that same
		// room joined again.
		final MultiUserChat room = manager.getMultiUserChat(COUNTRY_ROOM);
		awaitThat("reconnected and joined", new Callable<Boolean>() {
			public Boolean call() {
				return chat.reconnected == 1 && room.isJoined();
			}
		});
	}
}
