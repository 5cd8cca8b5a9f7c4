/*
 * Looks up a customer by one of two identifier kinds and shows their details and payment history,
 * with a banner ad at the bottom. The spinner sets which query key is used. A button click or the
 * keyboard search action starts an AsyncTaskRunner, which sends the input and Base64-encoded
 * device info as an HTTP GET. Its JSON reply is turned into views by parseResponse. The raw reply
 * is kept in the shared field response, so it can be saved and rebuilt after recreation. The views
 * are filled into detailsHere and historiHere, which each new inquiry clears first.
 */
package id.talledor.plninfotok;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Infotok extends ActionBarActivity implements View.OnClickListener, 
													AdapterView.OnItemSelectedListener, 
													TextView.OnEditorActionListener{

	private EditText inputKriteria;
	private ImageButton buttonProses;
	private String response;
	private String kriteria;
	private LinearLayout historiHere;
	private LinearLayout detailsHere;
	private ProgressDialog pDialog;
	private AsyncTaskRunner runner;
	private AdView adView;
	private String dataPengguna;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infotok);
		// Look up the AdView as a resource and load a request.
	    adView = (AdView) this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
		// Link kontrol
		inputKriteria = (EditText) findViewById(R.id.input_kriteria);
		inputKriteria.setOnEditorActionListener(this);
		buttonProses = (ImageButton) findViewById(R.id.button_proses);
		buttonProses.setOnClickListener(this);
		historiHere = (LinearLayout) findViewById(R.id.histori_here);
		detailsHere = (LinearLayout) findViewById(R.id.details_here);
		// Set up the opsi kriteria (opsi_kriteria) spinner
		Spinner opsiKriteria = (Spinner) findViewById(R.id.opsi_kriteria);
		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.opsi_kriteria, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		opsiKriteria.setAdapter(adapter);
		// Set listener onItemSelected
		opsiKriteria.setOnItemSelectedListener(this);
		// Restore pas onSavedInstanceState
		if (savedInstanceState != null) {
			// The saved text is parsed again to rebuild the views. A saved error message is not
			// JSON, so the parse throws, the exception is only logged, and the restored screen
			// stays empty.
			this.response=savedInstanceState.getString("responseText");
			try {
				this.parseResponse(response);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Get app version name & code
		int versionNumber = 0;
		// These defaults are sent if the package lookup fails.
		String versionName = "0.0";
		try{
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(),0);
			versionNumber = pinfo.versionCode;
			versionName=pinfo.versionName;
		}catch(PackageManager.NameNotFoundException nnfe){
			nnfe.printStackTrace();
		}
		// Ambil data-data pengguna
		this.dataPengguna = "BRAND=" + Build.BRAND
							+ "|DEVICE=" + Build.DEVICE
							+ "|MANUFACTURER=" + Build.MANUFACTURER
							+ "|MODEL=" + Build.MODEL 
							+ "|PRODUCT=" + Build.PRODUCT
							+ "|RELEASE=" + Build.VERSION.RELEASE
							+ "|VCODE=" + versionNumber
							+ "|VNAME=" + versionName;
		
		// Base64.DEFAULT wraps long output with line breaks and ends it with a newline. The URL
		// encoding in doInBackground escapes these characters.
		byte[] byteData = Base64.encode(this.dataPengguna.getBytes(), Base64.DEFAULT);
		this.dataPengguna = new String(byteData);

	
		
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
      // Stores the last reply text, success JSON or error message alike, for onCreate to rebuild
      // from.
      super.onSaveInstanceState(outState);

      // Simpan UI state; panggil superclass untuk menyimpan UI View hierarchy
      outState.putString("responseText", this.response);
    }
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		  // Position 1 selects the "nometer" key; position 0 and any other position select
		  // "idpel". The chosen key becomes the query parameter name in doInBackground.
		  switch (pos){
		  case 1: 
			  this.kriteria = "nometer";
			  break;
		  default:
			  this.kriteria = "idpel";
		  }
		  // The hint reuses the selected spinner label, for example "Masukkan " followed by the
		  // label at position 1.
		  this.inputKriteria.setHint("Masukkan " + parent.getItemAtPosition(pos));
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
		
	}

	@Override
	protected void onDestroy() {
	    // Destroy the AdView.
	    this.adView.destroy();
	    // Stop a running inquiry and close its dialog
	    if (runner != null) runner.cancel(true);
	    // After cancel, AsyncTask skips onPostExecute, so the dialog is dismissed here instead of
	    // being left on screen.
	    if (pDialog != null && pDialog.isShowing()) pDialog.dismiss();

	    super.onDestroy();
	}
	  
	@Override
	protected void onPause() {
	    // Pause the AdView.
	    this.adView.pause();

	    super.onPause();
	}

	@Override
	protected void onResume() {
	    super.onResume();

	    // Resume the AdView.
	    this.adView.resume();
	}
	
	
	/**
	 * Runs one inquiry: it clears the old views and shows a blocking dialog, fetches on a
	 * background thread, then renders either the details or an error panel on the UI thread.
	 */
	public class AsyncTaskRunner extends AsyncTask<String, String, String> {
		/**
		 * Carries the reply from the background thread to onPostExecute. doInBackground returns
		 * null, so onPostExecute ignores its own result argument and reads this field.
		 */
		private String resp;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			detailsHere.removeAllViews();
			historiHere.removeAllViews();
			pDialog = new ProgressDialog(Infotok.this);
			pDialog.setMessage("Inquiry data, mohon tunggu...");
			// The dialog cannot be cancelled by the user, so only onPostExecute or onDestroy
			// closes it.
			pDialog.setCancelable(false);
			pDialog.show();
		}
		
		
		@Override
		protected String doInBackground(String... params){
			String input_kriteria = params[0];
			try {
				// The server base URL comes from the system property infotok.server, falling back
				// to the built-in address. For example, with kriteria "idpel" and input "123", the
				// query becomes "?idpel=123&hash=<encoded device info>".
				this.resp= SimpleHttpClient.executeHttpGet(System.getProperty("infotok.server", "http://203.0.113.10") + "/hispayment/webservices/be/ws_PLN_Infotok.php?"
															+ kriteria
															+"="+URLEncoder.encode(input_kriteria,"UTF-8")
															+ "&hash="+URLEncoder.encode(dataPengguna,"UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
				// The exception message stands in for the reply. It will not parse as JSON, so it
				// is shown as text in the error panel.
				this.resp = e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// dismiss the dialog after data parsed
			if(pDialog.isShowing()) pDialog.dismiss();
			response=null;

			try {
				// If resp is null, the NullPointerException is caught and its message becomes the
				// response.
				String asyncResultText=this.resp.toString();
				response=asyncResultText.trim();
			}catch(Exception ex){
				response=ex.getMessage();
			}
			
			// Jika response RC = "00", parse data response
			Boolean InquiryResults=false;
			// Three outcomes are possible. If RC is "00", the details are parsed. Any other RC
			// shows the server's errString. Text that is not JSON, or lacks RC or errString, is
			// shown as is, because the exception is swallowed.
			try{
				JSONObject jsonObj=new JSONObject(response);
				if(jsonObj.getString("RC").equals("00")){
					try {
						parseResponse(response);
						InquiryResults=true;
					} catch (JSONException e) {
						// Drop the half-filled details and show what is missing instead
						detailsHere.removeAllViews();
						historiHere.removeAllViews();
						// The JSONException message, for example one naming a missing key, is
						// shown in place of the details.
						response = e.getMessage();
					}
				}else{
					response = jsonObj.getString("errString");
				}
			}catch(Exception e){
				// Do nothing
			}
			// Jika inquiry tidak sukses, tampilkan response pada label_details_response
			if(!InquiryResults){
				// Every failure path ends here, showing the current response text in a single
				// detailresp view.
				View v;
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v=inflater.inflate(R.layout.detailresp, null);
				TextView labelResponse = (TextView) v.findViewById(R.id.label_details_response);
				labelResponse.setText(response);
				detailsHere.addView(v);
			}
			
		}
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Hide virtual keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The soft keyboard is hidden whenever the menu is created.
		imm.hideSoftInputFromWindow(inputKriteria.getWindowToken(), 0);
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.infotok, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.action_settings:
			AlertDialog alertDialog = new AlertDialog.Builder(this).create(); 
			alertDialog.setTitle("About");
			alertDialog.setMessage("PLN INFOTOK v1.4" +
									"\n\nTerima kasih telah menggunakan PLN INFOTOK!" +
									" Aplikasi ini ditujukan untuk Keluarga di JAWA, Istriku di PURWOKERTO" +
									" dan Teman-teman semua. Doakan saya semoga segera mutasi ke JAWA :D." +
									" Terima kasih banyak untuk dukungannya." +
									"\n\nBudi Santoso \u00a9 2014-2015" +
									"\npengembang@infotok.example" +
									"\ninfotok.example"); 
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				// The OK button only closes the dialog.
				return;
			} }); 
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.show();
			break;
		}
		// The call reaches the superclass for every item, including the about item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_proses:
			// Hide virtual keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inputKriteria.getWindowToken(), 0);
			// execute asyncTask
			runner = new AsyncTaskRunner();
			// Each click starts a new task. The runner field only keeps the latest one, which is
			// the one onDestroy cancels.
			runner.execute(inputKriteria.getText().toString());
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		// The keyboard search action reuses the button click, so both routes start the same
		// inquiry.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			buttonProses.performClick();
			handled = true;
		}
		return handled;
	}
	/**
	 * Builds one detail view from the top-level keys, then one listhistori row per entry of the
	 * "histori" array. An empty array adds no rows, and a null argument adds nothing at all.
	 * getString throws on any missing key. The detail view is already attached before the history
	 * is read, which is why onPostExecute clears both containers when a JSONException occurs.
	 */
	protected void parseResponse(String resp) throws JSONException {
		if (resp != null) {
			View v;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v=inflater.inflate(R.layout.detailplg, null);
			TextView labelIDPEL = (TextView) v.findViewById(R.id.label_details_idpel_value);
			TextView labelNOMETER = (TextView) v.findViewById(R.id.label_details_nometer_value);
			TextView labelNAMA = (TextView) v.findViewById(R.id.label_details_nama_value);
			TextView labelALAMAT = (TextView) v.findViewById(R.id.label_details_alamat_value);
			TextView labelTARIFDAYA = (TextView) v.findViewById(R.id.label_details_tarifdaya_value);

			JSONObject jsonObj=new JSONObject(resp);
			labelIDPEL.setText(jsonObj.getString("idpel"));
			labelNOMETER.setText(jsonObj.getString("nometer"));
			labelNAMA.setText(jsonObj.getString("nama"));
			labelALAMAT.setText(jsonObj.getString("alamat"));
			// Tarif and daya are joined with a slash, for example "R1" and "900" become "R1/900".
			labelTARIFDAYA.setText(jsonObj.getString("tarif")+"/"+jsonObj.getString("daya"));
			detailsHere.addView(v);
			// Jika ada histori
			JSONArray histori = jsonObj.getJSONArray("histori");
			if(histori.length()>0){
				for(int i=0;i<histori.length();i++){
					JSONObject jHistori = histori.getJSONObject(i);
					View histoView = inflater.inflate(R.layout.listhistori, null);
					TextView label_tanggal_bayar = (TextView) histoView.findViewById(R.id.listTanggalBayar);
					TextView label_rupiah = (TextView) histoView.findViewById(R.id.listRupiah);
					TextView label_energi = (TextView) histoView.findViewById(R.id.listEnergi);
					TextView label_token = (TextView) histoView.findViewById(R.id.listToken);

					label_tanggal_bayar.setText(jHistori.getString("tgl_bayar"));
					label_rupiah.setText(jHistori.getString("rp_tag"));
					label_energi.setText(jHistori.getString("pem_kwh"));
					label_token.setText(jHistori.getString("token"));
					historiHere.addView(histoView);
					
				}
			}
		}
	}



}
