/*
 * Tests the audio server over its TCP protocol, using Robolectric shadows in place of the device's
 * audio hardware. Text commands go out on the socket. Answers come back as 4-byte ints, and a
 * READAUDIO answer is followed by that many audio bytes. Every AudioRecord the server creates
 * reads from a fixed byte pattern, and every AudioTrack write is collected in memory, so tests can
 * compare what was recorded and played against that pattern. Each test must call startServer
 * first, because the @After step sends STOPSERVER on the client socket that startServer opens.
 */
package com.cyledex.screenstream.recording.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/** Runs AudioRecordServer.main in a thread and talks to it on 127.0.0.1:45554. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordServerTest {
	/**
	 * Filled with (byte) (i * 7) in setUp, so i = 37 gives 259, which truncates to 3; a varying
	 * pattern makes assertArrayEquals catch shifted or repeated data.
	 */
	private final byte[] microphone = new byte[16384];
	/**
	 * Recorders in creation order: index 0 is the first STARTAUDIO's and the last entry is the
	 * newest.
	 */
	private final List<AudioRecord> recorders = new ArrayList<>();
	/**
	 * Collects every byte any AudioTrack plays, across all starts until reset.
	 */
	private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
	private Thread server;
	private Socket client;
	private DataInputStream answers;

	@Before
	public void setUp() {
		for (int i = 0; i < microphone.length; i++) microphone[i] = (byte) (i * 7);
		ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
				// Always copies from offset 0, so every read returns the same prefix of the
				// pattern.
				buffer.put(microphone, 0, sizeInBytes);
				return sizeInBytes;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> {
			recorders.add(record);
			return source;
		});
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> speaker.write(bytes, 0, bytes.length));
	}

	@After
	public void stopServer() throws Exception {
		send("STOPSERVER");
		server.join(10000);
		assertFalse("main returns after STOPSERVER", server.isAlive());
		client.close();
	}

	@Test
	public void startAudioRecordsAndPlaysBack() throws Exception {
		startServer();
		// With a last field of 1, the recorded bytes are also played back, so the speaker holds
		// the same pattern.
		assertEquals(AudioRecord.STATE_INITIALIZED, command("STARTAUDIO/48000/1/1"));
		assertArrayEquals(microphone, readAudio());
		assertArrayEquals(microphone, speaker.toByteArray());

		try (Socket leaving = new Socket("127.0.0.1", 45554)) {
			leaving.setSoTimeout(10000);
			// Sending FIN without a command must make the server close this connection, so read
			// sees end of stream (-1).
			leaving.shutdownOutput();
			assertEquals("the server closes a client that leaves", -1, leaving.getInputStream().read());
		}
	}

	@Test
	public void stopAudioReleasesAndShorterStartIsReadAlone() throws Exception {
		startServer();
		command("STARTAUDIO/48000/1/1");
		readAudio();
		sendAndWait("STOPAUDIO");
		// STOPAUDIO must release the first recorder, leaving it uninitialized.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders.get(0).getState());

		speaker.reset();
		assertEquals(AudioRecord.STATE_INITIALIZED, command("STARTAUDIO/8000/1/0"));
		assertArrayEquals(microphone, readAudio());
		assertEquals("playing 0 plays nothing", 0, speaker.size());
	}

	@Test
	public void startAudioWithBadRateAnswersUninitialized() throws Exception {
		startServer();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, command("STARTAUDIO/1/1/0"));
		// A READAUDIO with no recorder gets no answer, so it is only sent and waited on.
		sendAndWait("READAUDIO");
		assertEquals("the server outlives a read with no recorder", AudioRecord.STATE_INITIALIZED, command("STARTAUDIO/48000/1/0"));
		assertArrayEquals(microphone, readAudio());
	}

	@Test
	public void nativeLibraryStartsRecorderElseJavaDoes() throws Exception {
		// An empty temp directory holds no native library, so the server logs under its tag and
		// falls back to a Java recorder.
		startServer(Files.createTempDirectory("nolib").toString());
		assertFalse(ShadowLog.getLogsForTag("AudioRecordServer").isEmpty());
		assertEquals(AudioRecord.STATE_INITIALIZED, command("STARTAUDIO/48000/1/0"));
		assertArrayEquals(microphone, readAudio());
		stopServer();

		// Clears the first server's logs so that the final check covers only the second server.
		ShadowLog.clear();
		startServer(new File("target/native").getAbsolutePath());
		assertEquals(AudioRecord.STATE_INITIALIZED, command("STARTAUDIO/48000/1/0"));
		assertArrayEquals(microphone, readAudio());
		AudioRecord recorder = recorders.get(recorders.size() - 1);
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, recorder.getRecordingState());
		sendAndWait("STOPAUDIO");
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.getRecordingState());
		assertTrue(ShadowLog.getLogsForTag("AudioRecordServer").isEmpty());
	}

	private void startServer(String... args) throws Exception {
		server = new Thread(() -> AudioRecordServer.main(args));
		server.start();
		// main opens its listening socket on its own thread, so connection is retried every 100
		// ms, giving up after about ten seconds.
		for (int tries = 0; ; tries++) {
			try {
				client = new Socket("127.0.0.1", 45554);
				// A missing answer then fails the test after ten seconds instead of hanging.
				client.setSoTimeout(10000);
				answers = new DataInputStream(client.getInputStream());
				return;
			} catch (ConnectException e) {
				if (tries > 100) throw e;
				Thread.sleep(100);
			}
		}
	}

	private void send(String cmd) throws IOException {
		client.getOutputStream().write(cmd.getBytes());
	}

	private int answer() throws IOException {
		byte[] bytes = new byte[4];
		answers.readFully(bytes);
		// The server writes answers in the device's native byte order.
		return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt();
	}

	private int command(String cmd) throws IOException {
		send(cmd);
		return answer();
	}

	private byte[] readAudio() throws IOException {
		// The READAUDIO answer is the byte count of the audio that follows it.
		byte[] bytes = new byte[command("READAUDIO")];
		answers.readFully(bytes);
		return bytes;
	}

	/** For commands that get no answer; while not recording the server reads once a second. */
	private void sendAndWait(String cmd) throws Exception {
		send(cmd);
		Thread.sleep(1500);
	}
}
