/*
 * Drives the running game through the native-call shadow. Each test installs a complete resource
 * file and music file, taps Play, and then feeds input, lifecycle changes or engine callbacks. It
 * then checks the strings that ShadowGluJNI records and the Android views, players and services
 * that the shadows expose. Callbacks from the engine enter through static GluJNICallback methods
 * with numeric codes, and each test pins down what each code does. Because calls is one static
 * list, tests clear it just before the step under test, so that setup calls and earlier ticks
 * cannot match.
 */
package glyder2.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.nordanix.android.DeviceSound;
import com.nordanix.android.GameLet;
import com.nordanix.android.GluAds;
import com.nordanix.android.GluDownloadResMgr;
import com.nordanix.android.GluJNICallback;
import com.nordanix.android.GluUtil;
import com.nordanix.android.GluWebView;
import com.nordanix.android.R;

import glyder2.stubs.Device;
import glyder2.stubs.ShadowGluJNI;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest extends AppTest
{
	/**
	 * Alias of the shadow's static record of native calls, one string per call with its arguments,
	 * e.g. tickAndDraw(40).
	 */
	private static final List<String> calls = ShadowGluJNI.calls;

	/** Installed data, the resource menu's Play, and the game's first frames. */
	private void play() throws Exception
	{
		// Both files are written whole, with a status marking the main download finished and the
		// optional file complete, so the menu offers Play instead of a download prompt.
		write(diskRes(), resData);
		write(new File(saveDir(), "glyder2-music.mp3"), musicData);
		writeStatus(false, GluDownloadResMgr.DOWNLOAD_STATUS_COMPLETE);
		launch();
		tap("Play");
		awaitGame();
		// A few frames run so that the init calls are recorded and ticking has begun before any
		// test step.
		Device.frames(activity, 5);
	}

	/** The game started with music of this length; the list gets each music player the game creates. */
	private List<MediaPlayer> playWithMusic(int durationMs) throws Exception
	{
		// Both hooks must be set before play(). The duration applies to every data source the
		// shadow prepares, and the listener only sees players created after it is set.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		play();
		return players;
	}

	/**
	 * The music file name in the byte form that mp3Event takes.
	 */
	private static byte[] musicName()
	{
		return GluUtil.charArrayToByteArray("glyder2-music.mp3".toCharArray(), true);
	}

	/**
	 * Counts recorded calls equal to this exact string, arguments included.
	 */
	private int count(String call)
	{
		return Collections.frequency(calls, call);
	}

	private void clearCalls()
	{
		calls.clear();
	}

	@Test
	public void playShowsTheGameViewAndTicksTheEngine() throws Exception
	{
		play();
		assertEquals(View.GONE, activity.findViewById(R.id.movieview).getVisibility());
		assertEquals(View.GONE, activity.m_webView.getVisibility());
		assertEquals(View.GONE, GluAds.m_gameAdViewSmall.getVisibility());
		assertEquals(View.GONE, GluAds.m_gameAdViewLarge.getVisibility());
		// The first path is the game's SD card folder and the second is the local save directory
		// without its trailing separator, followed by the resource file name.
		assertTrue(calls.contains("initResPaths(/sdcard/glu/glyder2, " + GluUtil.filePathNoEnder(GluUtil.getLocalSaveDirectory())
				+ ", glyder2-wvga2.big)"));
		assertTrue(calls.contains("initNativeLibrary(480, 800, 2048, en, English, null, 1.0.0, 35)"));
		clearCalls();
		Device.frames(activity, 10);
		// Once the game runs, each frame gives at least one tick and nothing but ticks is
		// recorded.
		assertTrue(count("tickAndDraw(40)") >= 10);
		assertEquals(count("tickAndDraw(40)"), calls.size());
	}

	@Test
	public void aFailedEngineInitIsNotTicked() throws Exception
	{
		// With this init result the engine is initialised but never ticked.
		ShadowGluJNI.initResult = -506;
		play();
		assertTrue(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("initNativeLibrary")));
		assertFalse(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("tickAndDraw")));
	}

	@Test
	public void touchesKeysAndTheAccelerometerReachTheEngine() throws Exception
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(accelerometer).setMaximumRange(19.6f);
		shadowOf(sm).addSensor(accelerometer);
		play();
		clearCalls();
		Device.touch(activity, MotionEvent.ACTION_DOWN, 10, 20);
		Device.touch(activity, MotionEvent.ACTION_MOVE, 30, 40);
		Device.touch(activity, MotionEvent.ACTION_UP, 50, 60);
		Device.touch(activity, MotionEvent.ACTION_DOWN, 70, 80);
		Device.touch(activity, MotionEvent.ACTION_CANCEL, 70, 80); // the system takes the gesture
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // repeat
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Device.key(activity, KeyEvent.KEYCODE_MENU);
		Device.key(activity, KeyEvent.KEYCODE_A); // not for the engine
		// Readings reach the engine as integers with x and z negated: 9.8 becomes -32768, half of
		// Earth gravity becomes 32768, and -19.6 becomes 65536.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 9.8f, SensorManager.GRAVITY_EARTH / 2, -19.6f }).build());
		// Ticks go on throughout, so they are removed before the exact order is compared.
		calls.removeIf(c -> c.startsWith("tickAndDraw"));
		// The repeated BACK down gives no second keyPressed(4), KEYCODE_A gives nothing, and
		// CANCEL is reported as a release at its own point; 4 and 82 are the BACK and MENU key
		// codes.
		assertEquals(List.of("pointerPressed(10, 20)", "pointerDragged(30, 40)", "pointerReleased(50, 60)",
				"pointerPressed(70, 80)", "pointerReleased(70, 80)",
				"keyPressed(4)", "keyReleased(4)", "keyPressed(82)", "keyReleased(82)",
				"reportAccelerometerPosition(-32768, 32768, 65536)"), calls);
	}

	@Test
	public void pauseResumeLostContextAndDestroy() throws Exception
	{
		playWithMusic(60000);
		// The arguments are sample bits, channels and rate, as soundStreamsTheEnginesAudio checks
		// on the track it creates.
		GluJNICallback.initAudioPlayback(16, 1, 22050);
		List<AudioTrack> tracks = new ArrayList<AudioTrack>();
		// The listener collects the track of each write, so the first write pins down the track
		// that exists before the pause.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
		GluJNICallback.writeAudioData(GluJNICallback.getAudioDataArray(64), 64);
		AudioTrack first = tracks.get(0);
		clearCalls();
		controller.pause();
		// Pause sends systemEvent(1) alone and stops the audio track.
		assertEquals(List.of("systemEvent(1)"), calls);
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, first.getPlayState());
		Device.frames(activity, 5);
		// Only systemEvent(1) stays in the list, because frames while paused add no tickAndDraw.
		assertEquals(calls.toString(), 1, calls.size()); // no ticks while paused
		controller.resume();
		Device.frames(activity, 5);
		// Index 1 holds the resume event because only systemEvent(1) came before it.
		assertEquals("systemEvent(2)", calls.get(1));
		assertTrue(count("tickAndDraw(40)") >= 4);
		GluJNICallback.writeAudioData(GluJNICallback.getAudioDataArray(64), 64);
		// A write after resume plays through a new track, not the one the pause stopped.
		assertTrue(tracks.get(tracks.size() - 1) != first);

		// After the GL context is lost, frames give no ticks. The two frames before clearing let
		// the loss take effect, and a pause with resume brings ticking back.
		EGLContext.loseContext();
		Device.frames(activity, 2);
		clearCalls();
		Device.frames(activity, 5);
		assertEquals(0, count("tickAndDraw(40)"));
		controller.pause().resume();
		Device.frames(activity, 5);
		assertTrue(count("tickAndDraw(40)") >= 4);

		clearCalls();
		controller.pause().stop();
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE); // the stopped window hides
		// Destroy after stop sends systemEvent(4) and systemEvent(3) and leaves the static GameLet
		// and DeviceSound instances null.
		controller.destroy();
		assertTrue(calls.contains("systemEvent(4)"));
		assertTrue(calls.contains("systemEvent(3)"));
		assertNull(GameLet.instance);
		assertNull(DeviceSound.instance);
	}

	@Test
	public void theEngineEndsTheGameByQueueOrDestroy() throws Exception
	{
		play();
		clearCalls();
		// queueDestroy takes effect on a later frame: it sends systemEvent(3) once and finishes
		// the activity, and the normal destroy that follows does not send it again.
		GluJNICallback.queueDestroy();
		Device.frames(activity, 2);
		assertEquals(1, count("systemEvent(3)"));
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(1, count("systemEvent(3)"));

		// A new process with the same installed files reaches Play again. A direct destroy() then
		// finishes the activity at once without any systemEvent(3).
		restart();
		tap("Play");
		awaitGame();
		Device.frames(activity, 3);
		clearCalls();
		GluJNICallback.destroy();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(0, count("systemEvent(3)"));
	}

	@Test
	public void soundStreamsTheEnginesAudio() throws Exception
	{
		play();
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(am).setIsMusicActive(true);
		new DeviceSound(); // the other player's music is playing now
		List<byte[]> written = new ArrayList<byte[]>();
		List<AudioTrack> tracks = new ArrayList<AudioTrack>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			tracks.add(track);
			written.add(data.clone());
		});
		// Stereo this time, so the track's channel count can be checked as 2.
		GluJNICallback.initAudioPlayback(16, 2, 22050);
		byte[] audio = GluJNICallback.getAudioDataArray(8);
		for (int i = 0; i < 8; i++) audio[i] = (byte) (i + 1);
		// While the other player's music is active, oemAudioIsPlaying reports 1 and written audio
		// is replaced by silence.
		assertEquals(1, GluJNICallback.oemAudioIsPlaying());
		GluJNICallback.writeAudioData(audio, 8);
		assertArrayEquals(new byte[8], written.get(0)); // silence over the other music
		GluJNICallback.soundEvent(4); // the user turns game sound on
		GluJNICallback.writeAudioData(audio, 8);
		assertArrayEquals(audio, written.get(1));

		AudioTrack track = tracks.get(0);
		assertEquals(22050, track.getSampleRate());
		assertEquals(2, track.getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
		// soundEvent 1 pauses the track and 2 plays it again, while an unknown code leaves it as
		// it is.
		GluJNICallback.soundEvent(1);
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		GluJNICallback.soundEvent(9); // unknown: ignored
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
		GluJNICallback.soundEvent(2);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		shadowOf(am).setIsMusicActive(false);
		// With the other music stopped and a new DeviceSound made, the report is 0.
		new DeviceSound();
		assertEquals(0, GluJNICallback.oemAudioIsPlaying());
	}

	@Test
	public void mp3EventsDriveTheMusicPlayer() throws Exception
	{
		List<MediaPlayer> players = playWithMusic(60000);
		byte[] name = musicName();
		// Code 1 plays the named file and its second argument turns looping on; until code 7 turns
		// music on, a play creates no player.
		GluJNICallback.mp3Event(1, 1, name);
		assertTrue(players.isEmpty()); // music is off until enabled
		GluJNICallback.mp3Event(7, 0, null);
		GluJNICallback.mp3Event(1, 1, name);
		MediaPlayer mp = players.get(0);
		assertTrue(mp.isPlaying());
		assertTrue(mp.isLooping());
		// Code 2 pauses, 3 resumes, and 4 seeks to its second argument in milliseconds, keeping a
		// paused player paused.
		GluJNICallback.mp3Event(2, 0, null);
		assertFalse(mp.isPlaying());
		GluJNICallback.mp3Event(4, 1500, null); // seek while paused stays paused
		Device.frames(activity, 1);
		assertEquals(1500, mp.getCurrentPosition());
		assertFalse(mp.isPlaying());
		GluJNICallback.mp3Event(3, 0, null);
		assertTrue(mp.isPlaying());
		// Code 8 raises the volume and seven raises stay capped at 1. Code 9 lowers it one step (1
		// - 0.1 = 0.9), 10 sets it to 0, where 9 goes no lower, and 11 sets it back to 1.
		for (int i = 0; i < 7; i++) GluJNICallback.mp3Event(8, 0, null);
		assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);
		GluJNICallback.mp3Event(9, 0, null);
		assertEquals(0.9f, shadowOf(mp).getRightVolume(), 0.001f);
		GluJNICallback.mp3Event(10, 0, null);
		assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
		GluJNICallback.mp3Event(9, 0, null);
		assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
		GluJNICallback.mp3Event(11, 0, null);
		assertEquals(1f, shadowOf(mp).getRightVolume(), 0f);
		// Code 5 releases the player (state END). A play with loop 0 then makes a second,
		// non-looping player, and 6 releases it too. A play after 6 creates no player, so the
		// count stays at 2.
		GluJNICallback.mp3Event(5, 0, null);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		GluJNICallback.mp3Event(1, 0, name);
		assertFalse(players.get(1).isLooping());
		GluJNICallback.mp3Event(6, 0, null);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		GluJNICallback.mp3Event(1, 0, name);
		assertEquals(2, players.size());
	}

	@Test
	public void seekAfterPauseAndResumeStartsEndedMusic() throws Exception
	{
		// A 2000 ms track is paused, resumed and run past its end by a 2500 ms frame, so it
		// completes. Seek (code 4) then starts it playing again.
		List<MediaPlayer> players = playWithMusic(2000);
		GluJNICallback.mp3Event(7, 0, null);
		GluJNICallback.mp3Event(1, 0, musicName());
		MediaPlayer mp = players.get(0);
		GluJNICallback.mp3Event(2, 0, null);
		GluJNICallback.mp3Event(3, 0, null);
		Device.frame(activity, 2500);
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(mp).getState());
		GluJNICallback.mp3Event(4, 0, null);
		assertTrue(mp.isPlaying());
	}

	@Test
	public void vibrationStartsAndStops() throws Exception
	{
		play();
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// vibrationEvent(1, ms) vibrates for that many milliseconds, and (0, 0) cancels the
		// vibration.
		GluJNICallback.vibrationEvent(1, 300);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		GluJNICallback.vibrationEvent(0, 0);
		assertTrue(shadowOf(vibrator).isCancelled());
	}

	@Test
	public void theIntroMoviePlaysFromTheSdCardAndReturnsToTheGame() throws Exception
	{
		play();
		// Code 1 starts the intro only when Gman_intro.3gp exists in the game's SD card folder and
		// returns 1 when it does. Code 5 returns whether a movie is showing, and an unknown code
		// returns 1 while one shows.
		assertEquals(0, GluJNICallback.movieEvent(1, null)); // no movie file
		assertEquals(0, GluJNICallback.movieEvent(5, null));
		write(new File("/sdcard/glu/glyder2/Gman_intro.3gp"), new byte[] { 1 });
		assertEquals(1, GluJNICallback.movieEvent(1, null));
		Device.frames(activity, 1);
		VideoView video = activity.findViewById(R.id.movieview);
		ShadowVideoView sv = shadowOf(video);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals("file:///sdcard/glu/glyder2/Gman_intro.3gp", sv.getVideoURIString());
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		assertEquals(1, GluJNICallback.movieEvent(5, null));
		GluJNICallback.movieEvent(2, null);
		assertEquals(ShadowVideoView.PAUSE, sv.getCurrentVideoState());
		GluJNICallback.movieEvent(3, null);
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		assertEquals(1, GluJNICallback.movieEvent(42, null)); // unknown id
		// Completion hides the video, after which code 5 returns 0 and the game view is visible
		// again.
		sv.getOnCompletionListener().onCompletion(null);
		Device.frames(activity, 1);
		assertEquals(View.GONE, video.getVisibility());
		assertEquals(0, GluJNICallback.movieEvent(5, null));
		assertEquals(View.VISIBLE, activity.gameView.getVisibility());

		assertEquals(1, GluJNICallback.movieEvent(1, null)); // played again, then destroyed
		Device.frames(activity, 1);
		// Code 4 stops a playing movie and hides its view.
		GluJNICallback.movieEvent(4, null);
		Device.frames(activity, 1);
		assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());
		assertEquals(View.GONE, video.getVisibility());
	}

	@Test
	public void webPagesOpenInTheWebViewAndBackClosesThem() throws Exception
	{
		play();
		GluJNICallback.platformRequest("http://localhost:8642/news.html".getBytes());
		Device.frames(activity, 1);
		// Pushing the entry gives the shadow's back history this page, which the BACK steps below
		// rely on.
		shadowOf(activity.m_webView).pushEntryToHistory("http://localhost:8642/news.html"); // the page loads
		assertTrue(activity.m_webViewOpen);
		assertEquals(View.VISIBLE, activity.m_webView.getVisibility());
		assertEquals("http://localhost:8642/news.html", activity.m_webView.getUrl());
		assertEquals(600, activity.m_webViewOffset);
		clearCalls();
		Device.frames(activity, 2);
		// While the page is open the engine is ticked with 333 instead of 40.
		assertTrue(count("tickAndDraw(333)") >= 1); // the game slows down under the page
		assertEquals(0, count("tickAndDraw(40)"));

		// A link followed from the page loads in the same view.
		shadowOf(activity.m_webView).getWebViewClient().shouldOverrideUrlLoading(activity.m_webView,
				"http://localhost:8642/more.html");
		assertEquals("http://localhost:8642/more.html", activity.m_webView.getUrl());
		shadowOf(activity.m_webView).pushEntryToHistory("http://localhost:8642/more.html");
		// BACK with history goes back a page and keeps the view open. BACK on the first page
		// closes it and sends systemEvent(5).
		webBack();
		Device.frames(activity, 1);
		assertEquals("http://localhost:8642/news.html", activity.m_webView.getUrl());
		assertTrue(activity.m_webViewOpen);
		clearCalls();
		webBack();
		assertFalse(activity.m_webViewOpen);
		assertEquals(View.GONE, activity.m_webView.getVisibility());
		assertTrue(calls.contains("systemEvent(5)"));

		GluJNICallback.platformRequest("http://localhost:8642/news.html".getBytes());
		Device.frames(activity, 1);
		Device.tap(activity, 100, 100); // a touch closes the page and does not reach the game
		Device.frames(activity, 1);
		assertFalse(activity.m_webViewOpen);
		assertFalse(calls.contains("pointerPressed(100, 100)"));

		// moreGames and upgrade start ACTION_VIEW intents to pages on the same host as the other
		// URLs.
		GluJNICallback.moreGames();
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		assertEquals("http://localhost:8642/more-games.html", shown.getDataString());
		GluJNICallback.upgrade();
		assertEquals("http://localhost:8642/upgrade.html", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/**
	 * BACK on the open page. Robolectric's WebView can neither take focus nor dispatch keys (both go
	 * to its absent web engine), so the key reaches the view's handlers directly, as the engine does.
	 */
	private void webBack()
	{
		activity.m_webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.m_webView.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Device.frames(activity, 1);
	}

	@Test
	public void webPageLoadShowsTheProgressBar() throws Exception
	{
		play();
		GluJNICallback.platformRequest("http://localhost:8642/news.html".getBytes());
		Device.frames(activity, 1);
		GluWebView web = activity.m_webView;
		// While a page loads, the view draws a strip at its bottom edge; onPageFinished then
		// clears m_pageLoading.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost:8642/news.html", null);
		Bitmap page = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(page);
		// the web engine gives the view no size here, so its bottom strip lies just above the origin
		canvas.translate(40, 50);
		web.draw(canvas);
		// With the origin moved to (40, 50), the pixel at (38, 47) lies in the strip, while (38,
		// 52), below the origin, stays untouched.
		assertEquals(0xff30c040, page.getPixel(38, 47));
		assertEquals(0, page.getPixel(38, 52));
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost:8642/news.html");
		assertFalse(web.m_pageLoading);
	}

	@Test
	public void adEventsShowHideAndSizeTheGameAds() throws Exception
	{
		play();
		clearCalls();
		// adEvent 2 shows the small ad (height 75), 3 swaps in the large one (height 375), 1 hides
		// it, and unknown codes do nothing.
		GluJNICallback.adEvent(2);
		Device.frames(activity, 1);
		assertEquals(View.VISIBLE, GluAds.m_gameAdViewSmall.getVisibility());
		assertEquals(75, GluAds.m_adHeight);
		GluJNICallback.adEvent(3);
		Device.frames(activity, 1);
		assertEquals(View.GONE, GluAds.m_gameAdViewSmall.getVisibility());
		assertEquals(View.VISIBLE, GluAds.m_gameAdViewLarge.getVisibility());
		assertEquals(375, GluAds.m_adHeight);
		GluJNICallback.adEvent(9); // unknown: ignored
		GluJNICallback.adEvent(1);
		Device.frames(activity, 1);
		assertEquals(View.GONE, GluAds.m_gameAdViewLarge.getVisibility());
		// setAdOffsets calls and ticks are dropped, so the remaining order of height adjustments
		// and systemEvent(6) can be compared exactly.
		calls.removeIf(c -> c.startsWith("tickAndDraw") || c.startsWith("setAdOffsets"));
		assertEquals(List.of("setHeightAdjust(50)", "systemEvent(6)", "setHeightAdjust(0)", "systemEvent(6)",
				"setHeightAdjust(0)"), calls);
	}

	@Test
	public void theScreenLockIsTakenAndReleased() throws Exception
	{
		play();
		// Releasing first leaves the latest wake lock not held; acquiring then holds it, and the
		// activity keeps one in m_wakeLock.
		GluJNICallback.screenlockRelease();
		PowerManager.WakeLock held = ShadowPowerManager.getLatestWakeLock();
		assertFalse(held.isHeld());
		GluJNICallback.screenlockAcquire();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNotNull(activity.m_wakeLock);
	}
}
