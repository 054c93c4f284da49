/*
 * Exercises ChatActivity against BackendStandIn's chat socket in the room test3. Peer is a second
 * WebSocket client that signs its handshake headers and keeps every frame it receives; it posts
 * before and after the activity opens. The first test checks that the activity shows the room's
 * history, shows new messages and sends what is typed into its input. setUp runs
 * TestSupport.backend before each test and keeps the Application it returns for building intents
 * and for reading or writing LocalPreferences. The second test checks that a handshake signed with
 * a wrong token is refused, and that a send with no open socket changes neither the input nor the
 * room.
 */
package com.fenverex.delvvapp;

import static com.fenverex.delvvapp.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.fenverex.chat.Message;

import stubs.server.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * Application returned by TestSupport.backend in setUp, used as the Context for the chat
	 * intent and for LocalPreferences.
	 */
	Application app;

	/** A second chat client, signed as ChatActivity signs (with the given auth token), keeping what it receives. */
	static class Peer extends WebSocketClient {
		/**
		 * A thread-safe list, because onMessage runs on the client's socket thread while the test
		 * thread polls this list through await.
		 */
		final List<String> received = new CopyOnWriteArrayList<>();

		/**
		 * The signature is the lowercase hex SHA-1 of the nonce, the timestamp and the token
		 * joined in sorted string order. For example, with token not-the-token the sort gives
		 * 1700000000, then 4711, then not-the-token, because '1' comes before '4' and '4' comes
		 * before 'n'.
		 */
		Peer(Object uid, String token) throws Exception {
			super(URI.create("ws://chat.example:8084/socket/test3"));
			// The list is copied into an ArrayList because List.of is immutable and
			// Collections.sort sorts in place.
			List<String> parts = new ArrayList<>(List.of("4711", "1700000000", token));
			Collections.sort(parts);
			addHeader("user_id", String.valueOf(uid));
			addHeader("nonce", "4711");
			addHeader("timestamp", "1700000000");
			addHeader("signature", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(String.join("", parts).getBytes("UTF-8"))));
		}

		/**
		 * Only onMessage keeps anything, so a refused handshake shows up only as connectBlocking
		 * returning false.
		 */
		public void onOpen(ServerHandshake h) {}
		public void onMessage(String message) { received.add(message); }
		public void onClose(int code, String reason, boolean remote) {}
		public void onError(Exception e) {}
	}

	@Before
	public void setUp() {
		// Runs before each test, so every test starts with the backend that TestSupport sets up.
		app = TestSupport.backend();
	}

	/**
	 * Calls setup, which runs the activity's lifecycle up to resumed. The name extra is read from
	 * LocalPreferences at call time, so the tests sign in before calling this.
	 */
	private ActivityController<ChatActivity> open() {
		// as the left drawer opens it
		return Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("name", LocalPreferences.getFirstName(app))).setup();
	}

	/**
	 * The adapter items are cast to Message; the cast throws if the adapter holds any other type.
	 */
	private static Message row(ListView list, int i) {
		return (Message) list.getAdapter().getItem(i);
	}

	@Test
	public void historyShowsAndMessagesGoBothWays() throws Exception {
		TestSupport.signIn("ann@mail.example");
		// Bob is registered directly with BackendStandIn and connects as a Peer, so his message is
		// already in the room before ChatActivity opens.
		Map<String, Object> bob = BackendStandIn.register("bob@mail.example", "pw", "Bob", "Ray", "1991-02-02");
		Peer peer = new Peer(bob.get("uid"), (String) bob.get("authtoken"));
		assertTrue(peer.connectBlocking());
		peer.send("{\"body\":\"Hi all\",\"user_id\":" + bob.get("uid") + "}");
		// Waits until the backend has stored the message, so the history that ChatActivity loads
		// already holds it.
		assertTrue(await(() -> BackendStandIn.chatRoom("test3").size() == 1));

		ActivityController<ChatActivity> controller = open();
		ChatActivity chat = controller.get();
		ListView list = (ListView) chat.findViewById(R.id.list_view_messages);
		// The history arrives after setup returns, so the count is polled instead of read once.
		assertTrue(await(() -> list.getAdapter().getCount() == 1));
		assertEquals("Bob: Hi all", row(list, 0).getFromName() + ": " + row(list, 0).getBody());
		// the server's notice of the user joining shows as a toast once the socket is open
		assertTrue(await(() -> "Ann joined the chat".equals(ShadowToast.getTextOfLatestToast())));

		EditText input = (EditText) chat.findViewById(R.id.inputMsg);
		input.setText("Hello Bob");
		chat.findViewById(R.id.btnSend).performClick();
		// An empty input shows that the send went out; the second test relies on the opposite
		// case.
		assertEquals("", input.getText().toString());
		assertTrue(await(() -> list.getAdapter().getCount() == 2));
		assertEquals("Ann: Hello Bob", row(list, 1).getFromName() + ": " + row(list, 1).getBody());
		assertEquals("Hello Bob", BackendStandIn.chatRoom("test3").get(1).get("body"));
		// The peer gets the broadcast JSON with the sender's name under from. A substring match
		// ignores the other fields and their order.
		assertTrue(await(() -> peer.received.stream().anyMatch(m -> m.contains("\"from\":\"Ann\",\"body\":\"Hello Bob\""))));
		// own messages are the right-hand rows
		assertEquals(1, list.getAdapter().getItemViewType(1));
		// Bob's history row at index 0 uses view type 0, while Ann's own row at index 1 uses type
		// 1.
		assertEquals(0, list.getAdapter().getItemViewType(0));

		peer.send("{\"body\":\"How are you?\",\"user_id\":" + bob.get("uid") + "}");
		assertTrue(await(() -> list.getAdapter().getCount() == 3));
		assertEquals("Bob: How are you?", row(list, 2).getFromName() + ": " + row(list, 2).getBody());

		// The custom back button in the action bar finishes the activity. The controller then runs
		// the remaining lifecycle callbacks before the peer disconnects.
		chat.getActionBar().getCustomView().findViewById(R.id.backButton).performClick();
		assertTrue(chat.isFinishing());
		controller.pause().stop().destroy();
		peer.closeBlocking();
	}

	@Test
	public void badSignatureIsRefusedAndSendingWithoutSocketSendsNothing() throws Exception {
		Map<String, Object> ann = TestSupport.signIn("ann@mail.example");
		// The backend refuses a Peer that signs with a token it does not hold.
		assertFalse(new Peer(ann.get("uid"), "not-the-token").connectBlocking());

		// the app signs with a token the server does not hold: its socket is refused
		LocalPreferences.setAuthToken(app, "stale-token");
		ChatActivity chat = open().get();
		EditText input = (EditText) chat.findViewById(R.id.inputMsg);
		input.setText("Lost");
		chat.findViewById(R.id.btnSend).performClick();
		assertEquals("Lost", input.getText().toString()); // kept, as nothing was sent
		// Nothing reached the room either.
		assertTrue(BackendStandIn.chatRoom("test3").isEmpty());
	}
}
