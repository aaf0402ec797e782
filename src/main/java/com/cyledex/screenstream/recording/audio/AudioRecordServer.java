/*
 * A loopback TCP server that records stereo 16-bit PCM with AudioRecord and hands it out in chunks
 * when a client asks for them. main may load a native library from a directory given as the first
 * argument. runServer then starts one worker thread and blocks until that thread ends. The worker
 * runs a selector loop that accepts clients and reads short text commands. STARTAUDIO builds the
 * recorder and an optional local AudioTrack, READAUDIO replies with a native-order int length
 * followed by that many bytes, STOPAUDIO releases both, and STOPSERVER ends the loop. All clients
 * share the one recorder, and each new start replaces it.
 */
package com.cyledex.screenstream.recording.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public class AudioRecordServer {
	private static final String TAG = "AudioRecordServer";
	private static final boolean IS_DEBUG = false;
	/**
	 * Only main uses this port; the constructor takes any port.
	 */
	private static final int DEFAULT_PORT = 45554;
	private static final String CMD_READAUDIO = "READAUDIO";
	private static final String CMD_STARTAUDIO = "STARTAUDIO";
	private static final String CMD_STOPAUDIO = "STOPAUDIO";
	private static final String CMD_STOPSERVER = "STOPSERVER";
	/**
	 * A command longer than this is read in pieces across several select passes, and each piece is
	 * handled as its own message.
	 */
	private static final int CMD_BUF_SIZE = 50;
	/**
	 * This is the upper bound of bytes per READAUDIO reply and also the floor for the recorder and
	 * track buffer sizes.
	 */
	private static final int AUDIO_BUFFER_SIZE = 16384;
	
	private int serverPort = 0;
	private Thread serverThread = null;
	
	/**
	 * main sets this, and it decides whether start and stop go through the native methods or the
	 * plain AudioRecord calls.
	 */
	private static boolean isNativeAudioRecordLoaded = false;
	
	public AudioRecordServer(int port) {
		serverPort = port;
	}

	/**
	 * The caller blocks until the worker finishes; if the join is interrupted, the stack trace is
	 * printed and the method returns while the worker keeps running.
	 */
	public void runServer() {
		
		serverThread = new Thread(new AudioRecordServerThread());
		serverThread.start();
		
		try {
			serverThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * All fields below are touched only by the worker thread, so the buffers are reused across
	 * commands without locking.
	 */
	public class AudioRecordServerThread implements Runnable {

		ServerSocketChannel serverSocketChannel = null;
		Selector selector = null;
		private boolean serverRunning = false;
		private AudioRecord audioRecord = null;
		private AudioTrack audioTrack = null;
	    private ByteBuffer audioBuffer = ByteBuffer.allocateDirect(AUDIO_BUFFER_SIZE);
	    /**
	     * Holds the 4-byte int sent ahead of audio data, or alone as the STARTAUDIO status reply.
	     */
	    private ByteBuffer int32buffer = ByteBuffer.allocate(4);
		private ByteBuffer cmdbuffer = ByteBuffer.allocate(CMD_BUF_SIZE);
		
		@Override
		public void run() {
			
			int   n = 0;
			
			try {
	            selector = Selector.open();
	            serverSocketChannel = ServerSocketChannel.open();
	            serverSocketChannel.configureBlocking(false);

	            // The server binds to loopback only, so only processes on the same device can
	            // connect.
	            InetAddress lh = InetAddress.getByName("127.0.0.1");

	            serverSocketChannel.socket().bind (new InetSocketAddress (lh, serverPort));
	            serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

	            // If any setup step throws, this stays false, and the loop below is skipped
	            // straight to shutdown.
	            serverRunning = true;
	        }
	        catch (IOException ie) {
	        	if (IS_DEBUG) Log.e(TAG, "Error in server start");
	        	ie.printStackTrace();
	        	serverRunning = false;
	        }
	        
	        try {
	        	while (serverRunning) {
	        		n = selector.select();
	        		if (n > 0) {
	        			// Get list of selection keys with pending events
	        			Set  readyKeys = selector.selectedKeys();
	        			processReadySet (readyKeys);
	        		}
	        		// While no recorder exists, each pass waits a second, so commands sent before
	        		// STARTAUDIO can take up to a second to be answered.
	        		if (audioRecord == null)
	        		{
	        			// No recording in progress: avoid spinning
	        			Thread.sleep(1000);
	        		}
	        	}
	        }
	        catch (IOException ie) {
	        	if (IS_DEBUG) Log.e(TAG, "IOException in server.run");
	        	ie.printStackTrace();
	        }
	        catch (Exception e) {
	        	if (IS_DEBUG) Log.e(TAG, "Exception in server.run");
	        	e.printStackTrace();
	        }
	      
	        if (IS_DEBUG) Log.d(TAG, "AudioRecordServer closing");
	        
	        // Shutdown closes the sockets first and then releases the recorder and track with the
	        // same steps STOPAUDIO uses.
	        closeServer();
	        
	        if (audioRecord != null)
	        {
	        	if (isNativeAudioRecordLoaded) {
	        		nativeAudioRecordStop(audioRecord);
	        	} else {
	        		audioRecord.stop();
	        	}
			    
	        	audioRecord.release();
			    audioRecord = null;
	        }
	        
	        if (audioTrack != null) {
	        	audioTrack.stop();
	        	audioTrack.release();
	        	audioTrack = null;
	        }
		}
		
		private void closeServer() {
			if (IS_DEBUG) Log.d(TAG, "Closing server");
	        try {
				serverSocketChannel.close();
				selector.close(); // the channel's socket is released only when its key goes
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Each key is removed from the selected set as it is handled; otherwise the next select
		 * would report it again.
		 */
		public void processReadySet (Set readySet) throws Exception {
		  
		    Iterator iterator = readySet.iterator();
		    SelectionKey key = null;
		   
		    while (iterator.hasNext()) {
		    	key = (SelectionKey) iterator.next();
		        iterator.remove();
		      
		        if (key.isAcceptable()) {
		        	// Accept the new connection
		        	ServerSocketChannel ssChannel = (ServerSocketChannel) key.channel(); 
		        	SocketChannel sChannel = ssChannel.accept();
		        	sChannel.configureBlocking(false);
		          
		        	// Add the new connection to the selector
		        	sChannel.register (key.selector(), SelectionKey.OP_READ);
		        }
		       
		        // A key that was just accepted is a server key and is never readable, so both
		        // checks can run safely on the same key.
		        if (key.isReadable())
		        {
		        	processRead(key);
		        }
		    }
		}
		
		/**
		 * Does one read of at most 50 bytes per ready event and trims it into a command. A
		 * zero-byte read is ignored, and end of stream closes the client.
		 */
		public void processRead (SelectionKey key) throws Exception {
			SocketChannel sChannel = (SocketChannel) key.channel();
					  
		    cmdbuffer.clear();
			int size = sChannel.read(cmdbuffer);
			cmdbuffer.flip();
			
			if (size > 0) {
				String msg = new String(cmdbuffer.array(), 0, size).trim();
				 
				manageMessage(sChannel, msg);
			} else if (size < 0) {
				sChannel.close(); // the client left; closing also cancels its key
			}
		}
		
		/**
		 * Commands are matched by prefix, so any trailing text after READAUDIO, STOPAUDIO or
		 * STOPSERVER is ignored.
		 */
		private void manageMessage (SocketChannel channel, String msg) {
			int  bytesRead = 0;
			
			if (msg.startsWith(CMD_READAUDIO)) {
				audioBuffer.clear();
				// When there is no recorder, or read returns zero or a negative error code,
				// nothing at all is written back to the client.
				if (audioRecord != null) bytesRead = audioRecord.read(audioBuffer, AUDIO_BUFFER_SIZE);
				if (bytesRead > 0) {

					if (audioTrack != null)
			        {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							// On Lollipop and later the local playback write does not block, so a
							// full track does not delay the reply to the client.
							audioTrack.write (audioBuffer, bytesRead, AudioTrack.WRITE_NON_BLOCKING);
						} else {
							audioTrack.write (audioBuffer.array(), 0, bytesRead);
						}
			             
			        	// Playback starts lazily once the first chunk has been queued.
			        	if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			        		audioTrack.play();
			        	}
			        }
					
				    // The recorder's read does not move the position, so it is set here first; for
				    // 4096 bytes read, flip leaves position 0 and limit 4096.
				    audioBuffer.position(bytesRead);
				    audioBuffer.flip();
					
					try {
						int32buffer.clear();
						// The length uses native byte order, so the client must decode it with the
						// device's own order.
						int32buffer.order(ByteOrder.nativeOrder());
						int32buffer.putInt(bytesRead);
						int32buffer.flip();
						channel.write(int32buffer);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					try {
						// Non-blocking writes may send only part of the buffer, so this loops
						// until every byte has gone out.
						while (audioBuffer.remaining() > 0) {
							
								if (channel.write(audioBuffer) < 0) {
									break;
								}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else if (msg.startsWith(CMD_STARTAUDIO)) {
				manageMessage(channel, CMD_STOPAUDIO); // a new start releases the last recorder and track
				// The expected form is STARTAUDIO/rate/source/play, e.g. "STARTAUDIO/44100/1/1". A
				// missing or non-numeric field throws out through processRead into run's catch,
				// which ends the server.
				String params[] = msg.split("/");
				int sampleRate = Integer.parseInt(params[1]);
				int audioSource = Integer.parseInt(params[2]);
				int isPlaying = Integer.parseInt(params[3]);
				
				if (IS_DEBUG) Log.d(TAG, "  sample rate: " + sampleRate);
				if (IS_DEBUG) Log.d(TAG, "  audioSource constant: " + audioSource);
				if (IS_DEBUG) Log.d(TAG, "  isPlaying: " + isPlaying);
				
			    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
			    // The minimum buffer size is raised to at least 16384 below, so that one READAUDIO
			    // chunk always fits.
			    int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, audioEncoding);
			    int audioRecordState = AudioRecord.STATE_UNINITIALIZED;
			    // If the size query returns an error code, no recorder is created and the reply
			    // reports STATE_UNINITIALIZED.
			    if (bufferSize != AudioRecord.ERROR && bufferSize != AudioRecord.ERROR_BAD_VALUE) {
			    	if (bufferSize < AUDIO_BUFFER_SIZE) { bufferSize = AUDIO_BUFFER_SIZE; }
			    
			    	try {
			    		audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_STEREO, audioEncoding, bufferSize);
			    		audioRecordState = audioRecord.getState();
			    		if (audioRecordState != AudioRecord.STATE_INITIALIZED) {
			    			audioRecord.release();
			    			audioRecord = null;
			    		}
			    	} catch (Exception e) {
						if (IS_DEBUG) Log.e(TAG, "Error initializing AudioRecord");
						audioRecord = null;
					}
			    }
			    
			    if (audioRecord != null)
			    {
			    	if (isNativeAudioRecordLoaded) {
			    		nativeAudioRecordStart(audioRecord);
			    	} else {
			    		audioRecord.startRecording();
			    	}
			    	
					if (IS_DEBUG) Log.d(TAG, "Recording started in " + ((isNativeAudioRecordLoaded) ? "native" : "java"));
			    }
			    
				try {
					int32buffer.clear();
					int32buffer.order(ByteOrder.nativeOrder());
					// This status is sent whether or not start succeeded, and it is the only reply
					// STARTAUDIO gives.
					int32buffer.putInt(audioRecordState);
					int32buffer.flip();
					channel.write(int32buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (audioRecord != null)
				{
					// Local playback is created only when the flag is exactly 1 and recording
					// started; a failed track is simply left null.
					if (isPlaying == 1)
					{
					    int  maxAudioTrackSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
					    if (maxAudioTrackSize != AudioTrack.ERROR && maxAudioTrackSize != AudioTrack.ERROR_BAD_VALUE) {
					    	if (maxAudioTrackSize < AUDIO_BUFFER_SIZE) { maxAudioTrackSize = AUDIO_BUFFER_SIZE; }
							if (IS_DEBUG) Log.d(TAG, "Audiotrack maxAudioTrackSize: " + maxAudioTrackSize);
					    
					    	try {
					    		audioTrack = new AudioTrack(AudioManager.STREAM_RING, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, audioEncoding, maxAudioTrackSize, AudioTrack.MODE_STREAM);
					    		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
					    			audioTrack.release();
					    			audioTrack = null;
					    		}
					    	} catch (Exception e) {
					    		audioTrack = null;
					    	}
					    }
					}
				}
			} else if (msg.startsWith(CMD_STOPAUDIO)) {
				
				// STOPAUDIO sends no reply, and it is harmless when nothing is running.
				if (audioRecord != null)
				{
					if (isNativeAudioRecordLoaded) {
			    		nativeAudioRecordStop(audioRecord);
			    	} else {
			    		audioRecord.stop();
			    	}
					
					audioRecord.release();
					audioRecord = null;
				}
				
				if (audioTrack != null)
				{
					audioTrack.stop();
					audioTrack.release();
					audioTrack = null;
				}
				
			} else if (msg.startsWith(CMD_STOPSERVER)) {
				// The loop ends only after the current pass, including the one-second sleep when
				// no recorder exists.
				serverRunning = false;
			}
		}
	}
	
	/**
	 * These are called only when main managed to load the native library.
	 */
	private native void nativeAudioRecordStart(Object audioRecord);
	private native void nativeAudioRecordStop(Object audioRecord);
	
	public static void main(String[] args) {
		String nativeLibDir = null;
		try {
			if (args != null && args.length > 0) {
				nativeLibDir = args[0];
			}
			
			// With no argument, the plain Java start and stop calls are used.
			if (nativeLibDir != null) {
				System.load(nativeLibDir + "/libNativeAudioRecord.so");
				isNativeAudioRecordLoaded = true;
			}
		} catch (NoSuchFieldError ne) {
			if (IS_DEBUG) Log.w(TAG, "Error while loading native library");
			isNativeAudioRecordLoaded = true;
		} catch (UnsatisfiedLinkError ule) {
			Log.e(TAG, "Error loading native library " + ule);
			Log.e(TAG, Log.getStackTraceString(ule));
			isNativeAudioRecordLoaded = false;
		} catch (RuntimeException re) {
			Log.e(TAG, "Error loading native library " + re);
			Log.e(TAG, Log.getStackTraceString(re));
			isNativeAudioRecordLoaded = false;
		} catch (java.lang.Error le) {
			Log.e(TAG, "Error loading native library " + le);
			Log.e(TAG, Log.getStackTraceString(le));
			isNativeAudioRecordLoaded = false;
		}
		// main always listens on the default port.
		AudioRecordServer recorder = new AudioRecordServer(DEFAULT_PORT);
		recorder.runServer();
	}
}
