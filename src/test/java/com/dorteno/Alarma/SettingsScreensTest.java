/*
 * Drives the settings, stop-word, manual and error-log screens as a user would, starting each time
 * from the main screen opened after Device.setUp. Screens are reached by clicking their buttons:
 * launch checks which activity the click started and builds that activity from the very intent it
 * was given. Device.idle is called after spinner changes and dialog answers before their effects
 * are checked, and later screens read the preferences that earlier screens wrote. The last two
 * tests work with the error log file on external storage.
 */
package com.dorteno.Alarma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorteno.Alarma.AlarmSetup.AlarmSetupActivity;
import com.dorteno.Alarma.DAO.DBAdapter;
import com.dorteno.Alarma.Settings.ManualActivity;
import com.dorteno.Alarma.Settings.SettingsActivity;
import com.dorteno.Alarma.Settings.StopWordActivity;
import com.dorteno.Alarma.Utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Jobs 15 to 18: stop words, the manual, the settings screen and the error log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private MainActivity main;

	@Before
	public void setUp() {
		Device.setUp();
		main = Device.startMain().get();
	}

	/**
	 * Fails unless the click started exactly the expected screen, then runs it through create,
	 * start and resume with the started intent, returning the controller so callers can drive its
	 * life cycle later.
	 */
	private <T extends Activity> ActivityController<T> launch(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup();
	}

	private <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		return launch(from, button, screen).get();
	}

	/**
	 * Reads the adapter rather than child views, so it works before the list has any rows laid
	 * out.
	 */
	private static List<String> items(ListView list) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i).toString());
		}
		return items;
	}

	/**
	 * Pressing talk starts the speech request; Device.answer then hands the words back as that
	 * request's successful result.
	 */
	private static void heard(StopWordActivity screen, String... words) {
		screen.findViewById(R.id.startTalkingButton).performClick();
		Intent result = new Intent();
		result.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words)));
		Device.answer(screen, RecognizerIntent.ACTION_RECOGNIZE_SPEECH, Activity.RESULT_OK, result);
	}

	@Test
	public void stopWordsAreStoredFromTheRecognizerAndRemovedAfterAsking() {
		SettingsActivity settings = open(main, R.id.settingsButton, SettingsActivity.class);
		StopWordActivity screen = open(settings, R.id.gotoStopWordButton, StopWordActivity.class);
		ListView stored = (ListView) screen.findViewById(R.id.stopWordList_Editable);
		ListView results = (ListView) screen.findViewById(R.id.stopWordList_Results);
		assertEquals(Arrays.asList("stop"), items(stored));
		assertEquals(screen.getString(R.string.recognizerKO), ((TextView) screen.findViewById(R.id.voiceRecognitionMessage)).getText().toString());

		heard(screen, "wake up", "awake");
		assertEquals(Arrays.asList("wake up", "awake"), items(results));
		// Talking stays disabled while a result waits to be picked, and is enabled again once one
		// is.
		assertFalse(screen.findViewById(R.id.startTalkingButton).isEnabled());
		// populateItems creates the row views that performItemClick needs; picking "awake" stores
		// it, listed before "stop".
		shadowOf(results).populateItems();
		shadowOf(results).performItemClick(1);
		assertEquals(Arrays.asList("awake", "stop"), items(stored));
		assertTrue(screen.findViewById(R.id.startTalkingButton).isEnabled());

		heard(screen, "awake");
		shadowOf(results).populateItems();
		shadowOf(results).performItemClick(0);
		assertEquals("'awake' " + screen.getString(R.string.stopWordAlreadyExists), ShadowToast.getTextOfLatestToast());

		shadowOf(stored).populateItems();
		shadowOf(stored).performItemClick(1);
		// stop sits at index 1 and refuses removal, while awake at index 0 first asks for
		// confirmation.
		assertEquals(screen.getString(R.string.cantRemoveThisWord), ShadowToast.getTextOfLatestToast());
		shadowOf(stored).performItemClick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deletion from the positive answer is checked in the database only after Device.idle
		// has run the pending work.
		Device.idle();
		assertEquals(Arrays.asList("stop"), DBAdapter.getStopWords(Constants.dba));

		((Spinner) screen.findViewById(R.id.sw_languageSpinner)).setSelection(1);
		// Idling lets the spinner's selection take effect, storing the Spanish locale in the
		// shared preferences.
		Device.idle();
		assertEquals(Constants.LOCALE_ES, MainActivity.myPreferences.getString(Constants.LANGUAGE_SELECTED, null));
		assertEquals(ManualActivity.class.getName(), open(screen, R.id.infoButton, ManualActivity.class).getClass().getName());
	}

	private static WebView manual() {
		return (WebView) Robolectric.buildActivity(ManualActivity.class).setup().get().findViewById(R.id.manualWebView);
	}

	@Test
	public void theManualOpensInTheDevicesLanguageAndKeepsLinksInPlace() {
		// The default locale is JVM-wide, so it is saved here and restored in finally to keep
		// other tests in the device's language.
		Locale device = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("es", "ES"));
			assertEquals("file:///android_asset/manual_es.html", shadowOf(manual()).getLastLoadedUrl());
			// A language without its own page, French here, falls back to the English manual.
			Locale.setDefault(Locale.FRANCE);
			WebView page = manual();
			assertEquals("file:///android_asset/manual_en.html", shadowOf(page).getLastLoadedUrl());

			// A link to a file page is handled inside the same view: the call returns true and
			// loads it there.
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/manual_es.html"));
			assertEquals("file:///android_asset/manual_es.html", shadowOf(page).getLastLoadedUrl());
			// A mailto link instead starts a send intent from the application context, carrying
			// the address as the single EXTRA_EMAIL entry.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:someone@example.org");
			Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, email.getAction());
			assertArrayEquals(new String[]{"someone@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void settingsAreStoredAndReadWhereTheAppUsesThem() {
		// Records every data source handed to a media player, so the test can tell which beep was
		// played and how often.
		List<DataSource> played = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return null;
		});
		// Runs AsyncTask work on the calling thread, so background work the screen starts has
		// finished when the asserts run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// As on a device, a player call in a state that does not allow it throws.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		ActivityController<SettingsActivity> screen = launch(main, R.id.settingsButton, SettingsActivity.class);
		SettingsActivity settings = screen.get();
		Spinner language = (Spinner) settings.findViewById(R.id.languageSpinner);
		Spinner beepNumber = (Spinner) settings.findViewById(R.id.beepNumberSpinner);
		Spinner beepType = (Spinner) settings.findViewById(R.id.beepTypeSpinner);
		assertEquals(0, language.getSelectedItemPosition());
		assertEquals("2", beepNumber.getSelectedItem().toString());
		assertEquals(0, beepType.getSelectedItemPosition());
		assertTrue(played.isEmpty());

		language.setSelection(1);
		beepNumber.setSelection(3);
		beepType.setSelection(4);
		Device.idle();

		// The stored values are one above the chosen positions: beep number position 3 gives 4,
		// beep type position 4 gives 5, and that choice plays beep_5 exactly once.
		assertEquals(4, MainActivity.myPreferences.getInt(Constants.BEEP_NUMBER, 0));
		assertEquals(5, MainActivity.myPreferences.getInt(Constants.BEEP_TYPE, 0));
		assertEquals(Arrays.asList(DataSource.toDataSource(settings, Uri.parse("android.resource://com.dorteno.Alarma/" + R.raw.beep_5))), played);
		StopWordActivity stopWords = open(settings, R.id.gotoStopWordButton, StopWordActivity.class);
		// The stop-word screen shows the language chosen on the settings screen.
		assertEquals(1, ((Spinner) stopWords.findViewById(R.id.sw_languageSpinner)).getSelectedItemPosition());
		stopWords.findViewById(R.id.startTalkingButton).performClick();
		// Language position 1 makes the recognizer request ask for es, and position 0 below asks
		// for en-US.
		assertEquals("es", shadowOf(stopWords).getNextStartedActivityForResult().intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		((Spinner) stopWords.findViewById(R.id.sw_languageSpinner)).setSelection(0);
		Device.idle();
		stopWords.findViewById(R.id.startTalkingButton).performClick();
		assertEquals("en-US", shadowOf(stopWords).getNextStartedActivityForResult().intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		// After a restart the settings spinner shows position 0, the language last chosen on the
		// stop-word screen.
		screen.pause().stop().restart().start().resume();
		assertEquals(0, language.getSelectedItemPosition());
		assertEquals(ManualActivity.class.getName(), open(settings, R.id.infoButton, ManualActivity.class).getClass().getName());
		screen.pause().stop().destroy();
	}

	@Test
	public void sendErrorsMailsTheLogOrSaysThereIsNone() throws IOException {
		SettingsActivity settings = open(main, R.id.settingsButton, SettingsActivity.class);
		// Deleting the log first makes the button report that there is nothing to send.
		File log = new File(Environment.getExternalStorageDirectory(), "Alarm++_Errors.log");
		log.delete();
		settings.findViewById(R.id.sendErrorsButton).performClick();
		assertEquals(settings.getString(R.string.noErrorsToSend), ShadowToast.getTextOfLatestToast());

		log.getParentFile().mkdirs();
		// An existing file, even an empty one, is enough: the button then attaches it as the
		// stream of a mail with the set subject.
		log.createNewFile();
		settings.findViewById(R.id.sendErrorsButton).performClick();
		Intent email = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(settings.getString(R.string.emailSubject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(log), email.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void uncaughtExceptionsAreAppendedToTheErrorLog() throws IOException {
		File log = new File(Environment.getExternalStorageDirectory(), "Alarm++_Errors.log");
		log.getParentFile().mkdirs();
		// The earlier line shows whether the handlers append to the log or overwrite it.
		try (FileWriter before = new FileWriter(log)) {
			before.write("earlier\n");
		}
		List<String> passedOn = new ArrayList<>();
		Thread.UncaughtExceptionHandler ending = Thread.getDefaultUncaughtExceptionHandler();
		// The process-wide default handler is swapped for one that only records messages, so
		// passing an exception on ends nothing here; finally restores it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e.getMessage()));
		try {
			// The current thread's handler is invoked first with only the main screen created,
			// then again after a Checker service, the alarm setup screen and the stop-word screen
			// are each created, so each call reaches whatever handler is in force at that point.
			Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("from the screen"));
			Robolectric.buildService(Checker.class).create();
			Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("from Checker"));
			Robolectric.buildActivity(AlarmSetupActivity.class).setup();
			Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("from setup"));
			Robolectric.buildActivity(StopWordActivity.class).setup();
			Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("from stop words"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(ending);
		}

		String text = new String(Files.readAllBytes(log.toPath()));
		// The first entry follows the earlier line directly and starts with the exception's class
		// and message.
		assertTrue(text, text.startsWith("earlier\njava.lang.IllegalStateException: from the screen"));
		assertTrue(text, text.indexOf("from Checker") > text.indexOf("from the screen"));
		assertTrue(text, text.indexOf("from stop words") > text.indexOf("from setup"));
		// Each handler then hands the exception on, so the process ends instead of freezing.
		assertEquals(Arrays.asList("from the screen", "from Checker", "from setup", "from stop words"), passedOn);
	}
}
