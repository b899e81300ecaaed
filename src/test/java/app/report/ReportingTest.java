/*
 * Tests of the analytics reporting path: events end up in sink files, ReportUploader sends ready
 * files to the shared LogServer, and schedulers, broadcast receivers and a job service trigger
 * those uploads. The helpers set up and observe: init sends Dart's init call, receivers
 * re-registers report receivers for the current test, and readyFile creates a ready sink file for
 * one event. readyWith, submitWith and await then look for that event on disk or at the server.
 * Event keys get a nanoTime suffix because the server's received list and the sink directories
 * persist across the tests of one JVM.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import analytics.sink.SinkBroadcasts;
import analytics.sink.SinkFileWriter;
import app.analytics.Analytics;
import app.analytics.AnalyticsConfig;
import app.analytics.AnalyticsConstants.EventId;
import app.analytics.AnalyticsConstants.ParamKeys;
import app.analytics.AnalyticsManager;
import app.analytics.EventFactory;
import app.analytics.Sinks;
import app.analytics.Sinks.SinkPriority;
import app.analytics.report.upload.ReportUploader;

import com.galnetra.analytics.report.ReportJobService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.logserver.LogServer;

/** Stored events on their way to the log server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

	private static final String CHANNEL = "mix.galnetra.com/analytics";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared across the JVM, so every test that changes its answers restores normal ones in a
	 * finally block.
	 */
	private final LogServer server = LogServer.shared();

	@Test
	public void flushedEventReachesTheServerAndItsFileIsGone() throws Exception {
		String key = "flushed-" + System.nanoTime();
		DartExecutor.Reply reply = init().call(CHANNEL, "recordEvent", Map.of("key", key, "isImmediateReport", true));
		assertEquals("ok", reply.value);
		// First wait until the event is either already sent or sitting in a ready file.
		await(() -> submitWith(key) != null || readyWith(key) != null);
		// the upload that flush asked for may have looked before the file was ready: the trigger 5 s later sends it
		await(() -> UploadStateStore.getInstance().getState() == UploadStateStore.UploadState.UPLOAD_FINISHED);
		// Advances the main looper by five seconds so the delayed upload trigger runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> submitWith(key) != null && readyWith(key) == null);
		assertEquals("magic-app", submitWith(key).params.get("appkeyx"));
		assertEquals(app.getPackageName(), submitWith(key).params.get("pkg"));
	}

	@Test
	public void brokenReplyIsCountedAndTheFileDroppedOnTheTenth() throws Exception {
		init();
		receivers();
		File file = readyFile("broken-" + System.nanoTime());
		server.answerBroken();
		try {
			// The file must survive the first nine broken replies; the tenth failure drops it.
			for (int reply = 1; reply <= 10; reply++) {
				assertTrue("dropped before reply " + reply, file.exists());
				new ReportUploader(app).upload(false);
				// Runs what the upload posted to the main thread before the next attempt.
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			server.answerNormally();
		}
		assertFalse(file.exists());
	}

	@Test
	public void rateLimitedReplyBecomesTheNextSchedule() throws Exception {
		init();
		receivers();
		String key = "limited-" + System.nanoTime();
		File file = readyFile(key);
		// The reply names a next upload one hour from now, and the file is kept for it.
		server.answerRateLimited(System.currentTimeMillis() + 3_600_000);
		try {
			new ReportUploader(app).upload(false);
		} finally {
			// Restored right after the single upload, so the rescheduled upload gets a normal
			// answer and can succeed.
			server.answerNormally();
		}
		assertTrue(file.exists());
		// Analytics is enabled: the suggestion restarts foreground reporting
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> submitWith(key) != null && !file.exists());
	}

	@Test
	public void repeatedStartsKeepOneReportLoop() throws Exception {
		init();
		ReportScheduler scheduler = new ReportScheduler(app, () -> new AnalyticsConfig.Builder().build());
		scheduler.startForegroundReporting(60_000);
		scheduler.startForegroundReporting(60_000);
		// The queue's head message and each message's next link are read by reflection to walk
		// every posted message.
		Field first = MessageQueue.class.getDeclaredField("mMessages");
		Field next = Message.class.getDeclaredField("next");
		first.setAccessible(true);
		next.setAccessible(true);
		int runs = 0;
		for (Message m = (Message) first.get(scheduler.handler.getLooper().getQueue()); m != null; m = (Message) next.get(m)) {
			// Counts only messages whose callback is the scheduler's own periodic runnable; two
			// starts must leave exactly one.
			runs += m.getCallback() == scheduler.periodicReport ? 1 : 0;
		}
		// Stopped before the assertion so no loop stays posted even if the count is wrong.
		scheduler.stopForegroundReporting();
		assertEquals(1, runs);
	}

	@Test
	public void reportNowUploadsWhileAnalyticsIsOff() throws Exception {
		init();
		String key = "now-" + System.nanoTime();
		File file = readyFile(key);
		Field enabled = Analytics.class.getDeclaredField("enabled");
		enabled.setAccessible(true);
		// Turns analytics off through its static flag; the finally block turns it back on for
		// later tests.
		enabled.set(null, false);
		try {
			new ReportScheduler(app, () -> new AnalyticsConfig.Builder().build()).reportNow(app);
			await(() -> submitWith(key) != null && !file.exists());
		} finally {
			enabled.set(null, true);
		}
	}

	@Test
	public void sinkFailureIsReportedAtOnceWithASystemEvent() throws Exception {
		init();
		receivers();
		String key = "unsunk-" + System.nanoTime();
		String batch = SinkFileWriter.serialize(List.of(EventFactory.createCustom(key, null, -1, -1)).iterator());
		SinkBroadcasts.sendSinkFailure(app, batch);
		// Runs the main looper so the broadcast reaches the registered receivers.
		shadowOf(Looper.getMainLooper()).idle();
		// The failed batch must reach the server, followed by a later EMERGENCY submission that
		// carries a system event.
		await(() -> submitWith(key) != null && systemEventAfter(submitWith(key)));
		assertEquals("EMERGENCY", submitWith(key).params.get("type"));
		server.answerBroken();
		try {
			// uploadEmergency reports false when the server's reply is broken.
			assertFalse(new ReportUploader(app).uploadEmergency(batch));
		} finally {
			server.answerNormally();
		}
	}

	@Test
	public void jobServiceUploadsWhenTheSystemStartsIt() throws Exception {
		init();
		// First run one hour from now, repeating hourly; the pending job must name
		// ReportJobService.
		Analytics.getReportScheduler().scheduleReporting(app, System.currentTimeMillis() + 3_600_000, 3_600_000);
		JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
		assertEquals(ReportJobService.class.getName(), job.getService().getClassName());
		String key = "job-" + System.nanoTime();
		File file = readyFile(key);
		ReportJobService service = Robolectric.setupService(ReportJobService.class);
		// onStartJob is called directly without parameters. True means the work goes on after it
		// returns, so the test waits for jobFinished.
		assertTrue(service.onStartJob(null));
		await(() -> shadowOf(service).getIsJobFinished());
		assertTrue(submitWith(key) != null);
		assertFalse(file.exists());
	}

	/** Dart's init; the JVM's first one fixes the server host and registers its receivers in that test. */
	private DartExecutor init() {
		FlutterEngine engine = new FlutterEngine(app);
		GeneratedPluginRegistrant.registerWith(engine);
		DartExecutor dart = engine.getDartExecutor();
		assertEquals("ok", dart.call(CHANNEL, "init", Map.of("logServer", server.host(), "umAppKey", "um-key", "channel", "dart")).value);
		return dart;
	}

	/** This test's own report receivers, as init registers them (receivers live for one test). */
	private void receivers() {
		// Drops receivers left from earlier tests so that only this test's set reacts to
		// broadcasts.
		shadowOf(app).clearRegisteredReceivers();
		ReportScheduler scheduler = new ReportScheduler(app, () -> new AnalyticsConfig.Builder().build());
		new AnalyticsManager(scheduler, Analytics.getSinkManager()).register(app);
	}

	/** A rotated sink file holding one event, as SinkFileWriter leaves it. */
	private static File readyFile(String key) throws Exception {
		// Writes one serialized event into a fresh temp file of the normal-priority sink, which
		// rotateTmp turns into a ready file.
		Sinks.Sink sink = Sinks.getSink(SinkPriority.NORMAL);
		File tmp = sink.newTmpFile();
		Files.write(tmp.toPath(), SinkFileWriter.serialize(List.of(EventFactory.createCustom(key, null, -1, -1)).iterator()).getBytes(StandardCharsets.UTF_8));
		sink.rotateTmp(tmp).delete();
		return readyWith(key);
	}

	private static File readyWith(String key) {
		// Searches the ready files of every priority and returns the first whose text contains the
		// key, or null.
		for (SinkPriority priority : SinkPriority.values()) {
			for (File file : Sinks.getSink(priority).readyFiles()) {
				try {
					// A listed file may be uploaded and deleted before it is read; it is skipped
					// and the search goes on.
					if (new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(key)) {
						return file;
					}
				} catch (Exception uploadedMeanwhile) {
				}
			}
		}
		return null;
	}

	private LogServer.Submit submitWith(String key) {
		for (LogServer.Submit submit : server.received()) {
			for (JSONObject event : submit.events) {
				if (key.equals(event.optString(ParamKeys.EVENT_KEY))) {
					return submit;
				}
			}
		}
		return null;
	}

	private boolean systemEventAfter(LogServer.Submit earlier) {
		List<LogServer.Submit> received = server.received();
		// Looks only at submissions after earlier. If earlier is absent, indexOf gives -1 and the
		// whole list is searched.
		for (LogServer.Submit submit : received.subList(received.indexOf(earlier) + 1, received.size())) {
			if ("EMERGENCY".equals(submit.params.get("type")) && submit.events.get(0).optInt(ParamKeys.EVENT_ID) == EventId.SYSTEM_EVENT) {
				return true;
			}
		}
		return false;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart (about ten seconds), then asserts once more so that
		// a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
