/*
 * Drives the Infotok activity under Robolectric against the local web service, which is started
 * once for the class. The tests check the inquiry screen, the about dialog, customer details and
 * purchase rows, error text, and state kept when the activity is recreated. Every test builds a
 * fresh activity. Inquiries run as an AsyncTask whose result comes back on the main looper, so the
 * helpers poll and idle that looper until details appear. The server address is passed through the
 * infotok.server system property, which one test points elsewhere and then restores.
 */
package id.talledor.plninfotok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webservice.InfotokService;

@RunWith(RobolectricTestRunner.class)
public class InfotokTest {
	/**
	 * The controller owns the lifecycle. After recreate the activity field is reassigned, and the
	 * helpers always look views up in its current value.
	 */
	private ActivityController<Infotok> controller;
	private Infotok activity;

	// the stand-in web service, unless infotok.server already points at one
	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the OS pick a free port, and the real port is read back from the bound
		// address. A property that is already set, such as one pointing at a separately run
		// server, is left as it is.
		if (System.getProperty("infotok.server") == null) {
			System.setProperty("infotok.server", "http://localhost:" + InfotokService.start(0).getAddress().getPort());
		}
	}

	@Before
	public void start() {
		// setup() runs create, start and resume and makes the views visible, so the layout and
		// menu exist before each test.
		controller = Robolectric.buildActivity(Infotok.class).setup();
		activity = controller.get();
	}

	private EditText input() {
		return (EditText) activity.findViewById(R.id.input_kriteria);
	}

	/**
	 * Types the criterion, clicks the process button, then blocks until the answer has been
	 * applied.
	 */
	private void inquire(String kriteria) throws InterruptedException {
		input().setText(kriteria);
		activity.findViewById(R.id.button_proses).performClick();
		waitForAnswer();
	}

	private void waitForAnswer() throws InterruptedException {
		LinearLayout details = (LinearLayout) activity.findViewById(R.id.details_here);
		// Polls up to 1000 times at 10 ms, about ten seconds, and stops as soon as details_here
		// has a child. On timeout it returns silently, and the assertions that follow fail
		// instead.
		for (int i = 0; i < 1000 && details.getChildCount() == 0; i++) {
			Thread.sleep(10);
			// Idling runs work posted to the main thread, such as the task's result callback,
			// which would otherwise never run on the paused looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private LinearLayout histori() {
		return (LinearLayout) activity.findViewById(R.id.histori_here);
	}

	private String historiText(int row, int id) {
		// Row is the index of a purchase row in the order the app added it to histori_here.
		return ((TextView) histori().getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void startsWithCriteriaInputButtonAndAd() {
		Spinner opsi = (Spinner) activity.findViewById(R.id.opsi_kriteria);
		assertEquals(2, opsi.getCount());
		assertEquals("Nomor Meter", opsi.getItemAtPosition(1));
		assertEquals("Masukkan ID Pelanggan", input().getHint().toString());
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
		assertTrue(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void aboutShowsVersion() {
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(about).getTitle());
		// The dialog passes if its message contains the version text anywhere.
		assertTrue(shadowOf(about).getMessage().toString().contains("v1.4"));
		assertEquals("OK", about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void inquiryByIdShowsDetailsAndEveryPurchase() throws InterruptedException {
		inquire("512100234567");
		assertEquals("512100234567", text(R.id.label_details_idpel_value));
		assertEquals("14201234567", text(R.id.label_details_nometer_value));
		assertEquals("SITI AMINAH", text(R.id.label_details_nama_value));
		assertEquals("JL. MERDEKA NO. 12 PURWOKERTO", text(R.id.label_details_alamat_value));
		assertEquals("R1/1300", text(R.id.label_details_tarifdaya_value));
		// Every purchase the server returns for this customer must become one row, and the checks
		// index rows 0 to 2.
		assertEquals(3, histori().getChildCount());
		assertEquals("2015-01-05 09:12:44", historiText(0, R.id.listTanggalBayar));
		assertEquals("50000", historiText(1, R.id.listRupiah));
		assertEquals("137.2", historiText(2, R.id.listEnergi));
		assertEquals("1111 2222 3333 4444 5555", historiText(2, R.id.listToken));
	}

	@Test
	public void inquiryByMeterNumber() throws InterruptedException {
		((Spinner) activity.findViewById(R.id.opsi_kriteria)).setSelection(1);
		// Idling delivers the spinner's selection callback, which switches the hint to the
		// meter-number prompt.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Masukkan Nomor Meter", input().getHint().toString());
		inquire("14201112223");
		assertEquals("DEWI LESTARI", text(R.id.label_details_nama_value));
		assertEquals(1, histori().getChildCount());
	}

	@Test
	public void searchKeyInquiresLikeTheButton() throws InterruptedException {
		input().setText("512100765432");
		// The search action from the keyboard must start the same inquiry as the button.
		input().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForAnswer();
		assertEquals("AGUS SETIAWAN", text(R.id.label_details_nama_value));
		// This customer has details but no purchases, so the history stays empty.
		assertEquals(0, histori().getChildCount());
	}

	@Test
	public void unknownIdShowsErrString() throws InterruptedException {
		// An ID with no record makes the service answer RC 14, and its errString must be shown.
		inquire("999");
		assertEquals("Data pelanggan tidak ditemukan", text(R.id.label_details_response));
	}

	@Test
	public void serverDownShowsErrorAndAppGoesOn() throws InterruptedException {
		String server = System.getProperty("infotok.server");
		// Port 1 normally has nothing listening, so the connection is refused. The finally block
		// restores the address even if the inquiry throws, keeping later tests and the retry below
		// working.
		System.setProperty("infotok.server", "http://localhost:1");
		try {
			inquire("512100234567");
		} finally {
			System.setProperty("infotok.server", server);
		}
		assertTrue(text(R.id.label_details_response).contains("refused"));
		// A second inquiry to the restored server checks that the failure left the activity
		// usable.
		inquire("512100234567");
		assertEquals("SITI AMINAH", text(R.id.label_details_nama_value));
	}

	@Test
	public void turningShowsTheLastAnswerAgain() throws InterruptedException {
		inquire("512100234567");
		// Recreate destroys the old instance, as a rotation would, so the field must point at the
		// new one before views are read.
		activity = controller.recreate().get();
		assertEquals("SITI AMINAH", text(R.id.label_details_nama_value));
		assertEquals(3, histori().getChildCount());
	}

	@Test
	public void turningWhileAskingClosesTheDialogAndDropsTheOldScreen() {
		Runnable[] task = new Runnable[1];
		// Capturing the background work instead of running it keeps the inquiry pending, so the
		// recreate happens in the middle of the request.
		ShadowPausedAsyncTask.overrideExecutor(r -> task[0] = r);
		Infotok asking = activity;
		input().setText("512100234567");
		asking.findViewById(R.id.button_proses).performClick();
		// This is the dialog that the click opened while the request is pending.
		Dialog dialog = ShadowDialog.getLatestDialog();
		controller.recreate();
		// The work runs only after the old screen is gone, and idling then delivers its result.
		task[0].run();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The destroyed activity must get no detail rows, and its dialog must be closed.
		assertEquals(0, ((LinearLayout) asking.findViewById(R.id.details_here)).getChildCount());
	}
}
