/*
 * Tests Playlist's own logic without any manager. It covers how moveNext and movePrevious step
 * under the repeat and shuffle modes, how PlaylistLoader saves and reads back a list, and how an
 * AudioItem round-trips through a Parcel. It also checks that an m3u track type expands at build
 * time into the entries fetched from a local HttpServer. threeTracks builds the shared list of an
 * asset, a url and a live track, and walk records the indices moveNext visits.
 */
package com.mivorio.dev729177.app810913;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the player and the managers rest on: play order, saving, expanding. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static Playlist threeTracks() {
		// The arrays are parallel by index; the types "asset", "url" and "live" set the sources
		// checked after loading, such as source name "URL" for item 1 and isLive for item 2.
		return new Playlist.PlaylistBuilder("Audio473487/test", "Test").addTracks(new String[] {"a.wav", "http://localhost/b.mp3", "http://localhost/c"},
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "url", "live"}).build();
	}

	/** Steps the list with moveNext(reason) and gives the indices it went through, then where it stopped. */
	private static String walk(Playlist playlist, Playlist.MoveReason reason, int steps) {
		StringBuilder indices = new StringBuilder();
		// The loop ends after steps moves or at the first false from moveNext, so a short string
		// shows where the list refused to go on; for example, three tracks with repeat off give
		// "012" even when five steps are allowed.
		for (int i = 0; i < steps && playlist.moveNext(reason); i++) {
			indices.append(playlist.getCurrentIndex());
		}
		return indices.toString();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = threeTracks();
		// A fresh list's first moveNext lands on 0, so its starting index is before the first
		// track.
		assertEquals("012", walk(playlist, Playlist.MoveReason.MANUAL, 5));
		assertTrue(playlist.movePrevious());
		assertTrue(playlist.movePrevious());
		// At index 0 with repeat off, movePrevious returns false and the index stays put.
		assertFalse(playlist.movePrevious());
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps index 0 when a track completes, but a MANUAL move still steps on and
		// stops at the end of the list without wrapping.
		assertEquals("000", walk(playlist, Playlist.MoveReason.COMPLETED, 3));
		assertEquals("12", walk(playlist, Playlist.MoveReason.MANUAL, 5));

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps from 2 back to 0 after completion, and movePrevious from 0 wraps to 2.
		assertEquals("0120", walk(playlist, Playlist.MoveReason.COMPLETED, 4));
		assertTrue(playlist.movePrevious());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleWalksItsOwnOrderOfEveryTrack() {
		Playlist playlist = threeTracks();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
		// Under SHUFFLE, moveNext follows shuffleOrder, visiting 2, 0, 1; movePrevious steps back
		// one place in that order, from 1 to 0.
		assertEquals("201", walk(playlist, Playlist.MoveReason.MANUAL, 5));
		assertTrue(playlist.movePrevious());
		assertEquals(0, playlist.getCurrentIndex());

		// An order that no longer fits the list is drawn anew.
		playlist.items.add(AudioItem.emptyItem());
		// -1 puts the list before its first track so the walk can cover all four.
		playlist.setCurrentIndex(-1);
		char[] order = walk(playlist, Playlist.MoveReason.MANUAL, 5).toCharArray();
		// Sorting hides the random order and checks that each index came up exactly once.
		Arrays.sort(order);
		assertEquals("0123", new String(order));
	}

	@Test
	public void savingKeepsEveryFieldOfTheListAndItsTracks() throws Exception {
		Playlist playlist = threeTracks();
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.ownerClassName = "com.mivorio.dev729177.app810913.Audio473487";
		AudioItem item = playlist.getItem(1);
		item.album = "Album";
		item.artist = "Artist";
		item.albumArtist = "Album artist";
		// save writes test.json to the app's file storage. open is called first here and gives
		// savedTimeMillis before readPlaylist builds the list.
		new Playlist.PlaylistLoader(playlist).save(app, "test.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, "test.json");
		// Allows a minute for the time the test itself takes.
		assertTrue(Math.abs(System.currentTimeMillis() - loader.savedTimeMillis) < 60000);
		Playlist loaded = loader.readPlaylist(app);
		assertTrue(loaded.isSameAs(playlist));
		assertEquals(3, loaded.size());
		assertEquals("Audio473487", loaded.folder);
		assertEquals("Test", loaded.title);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(playlist.ownerClassName, loaded.ownerClassName);
		// The order is title, description, album, artist, albumArtist, url and source name, as
		// fields builds it.
		assertEquals(Arrays.asList("B", "", "Album", "Artist", "Album artist", "http://localhost/b.mp3", "URL"), fields(loaded.getItem(1)));
		assertTrue(loaded.getItem(2).source.isLive());

		Parcel parcel = Parcel.obtain();
		// The parcel is written from the edited original, then rewound to position 0 so
		// createFromParcel reads from the first field.
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(fields(item), fields(AudioItem.CREATOR.createFromParcel(parcel)));
	}

	private static java.util.List<String> fields(AudioItem item) {
		return Arrays.asList(item.title, item.description, item.album, item.artist, item.albumArtist, item.url, item.source.name());
	}

	@Test
	public void anM3uEntryExpandsIntoItsTracks() throws Exception {
		// Port 0 lets the system choose a free port on loopback, which getAddress reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/list.m3u", exchange -> {
			// An #EXTINF line titles the relative one.mp3 "First"; a blank line follows, then an
			// absolute URL with no EXTINF.
			byte[] body = "#EXTM3U\n#EXTINF:12,First\none.mp3\n\nhttp://localhost/two.mp3\n".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort();
			Playlist playlist = new Playlist.PlaylistBuilder("Audio473487/list", null).addTracks(new String[] {"a.wav", base + "/list.m3u"},
					new String[] {"A", "Remote"}, new String[] {"", "From the web"}, new String[] {"asset", "m3u"}).build();
			// The m3u track is replaced by its two entries, so two source tracks become three
			// items.
			assertEquals(3, playlist.size());
			assertEquals("First", playlist.getItem(1).title);
			// The relative entry is resolved against the M3U's own URL.
			assertEquals(base + "/one.mp3", playlist.getUrl(1));
			assertEquals("From the web", playlist.getItem(2).description);
			// With no EXTINF the URL serves as the title, and the m3u track's description is
			// carried onto its entries.
			assertEquals("http://localhost/two.mp3", playlist.getItem(2).title);

			// When the M3U cannot be fetched, build returns null instead of a partial list.
			assertNull(new Playlist.PlaylistBuilder("Audio473487/list", null).addTracks(new String[] {base + "/missing.m3u"},
					new String[] {"Missing"}, new String[] {""}, new String[] {"m3u"}).build());
		} finally {
			// Stopped in finally so that a failed assertion still frees the port.
			server.stop(0);
		}
	}
}
