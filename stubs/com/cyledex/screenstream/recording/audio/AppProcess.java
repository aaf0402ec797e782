package com.cyledex.screenstream.recording.audio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for Android's app_process and the device's microphone and speaker: runs
 * AudioRecordServer.main under Robolectric. The microphone reads the raw PCM file (16-bit stereo,
 * little endian) named by -Dmic, then gives silence; what the AudioTrack plays is appended to the
 * file named by -Dspeaker; -DnativeLibDir, when given, is main's first argument.
 */
@RunWith(RobolectricTestRunner.class)
public class AppProcess {
	@Test
	public void run() throws Exception {
		String mic = System.getProperty("mic", "");
		FileInputStream microphone = mic.isEmpty() ? null : new FileInputStream(mic);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
				byte[] bytes = new byte[Math.min(buffer.remaining(), sizeInBytes)];
				try {
					if (microphone != null) microphone.readNBytes(bytes, 0, bytes.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
				buffer.put(bytes);
				return bytes.length;
			}
		});
		String speaker = System.getProperty("speaker", "");
		if (!speaker.isEmpty()) {
			FileOutputStream out = new FileOutputStream(speaker, true);
			ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
				try {
					out.write(bytes);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		}
		String nativeLibDir = System.getProperty("nativeLibDir", "");
		AudioRecordServer.main(nativeLibDir.isEmpty() ? new String[0] : new String[] {nativeLibDir});
	}
}
