/*
 * Loads one drug instruction from the Firestore collection instructions_v1 in two passes, the
 * local cache first and then the server. Each step reaches the Callback as InstructionState.state
 * 1 (loading), 2 (loaded) or 3 (failed). load stores the state and callback, resets the pass to
 * CACHE and posts fetchInstruction to the calling thread's Handler. Every cache outcome, hit, miss
 * or error, leads to exactly one server read through switchToServer. processInstruction then reads
 * PDF metadata, checks the drug id, applies the subscription rule and logs analytics before it
 * notifies.
 */
package app.ads;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

import ru.telrira.drugs.App;
import ru.telrira.drugs.model.Instruction;
import ru.telrira.drugs.model.InstructionState;
import ru.telrira.drugs.model.PdfFile;

public class InstructionLoader {
	InstructionState state;
	int timeoutMs = 500;
	int retryDelayMs = 250;
	int attempt = 0;
	int savedAttempt = 0;
	/**
	 * Set once the cache produced an existing instruction in this load. After that, the loading
	 * notice and server failure states are not reported, so the cached result stays shown.
	 */
	boolean fromCache = false;
	DocumentReference docRef;
	Source source = Source.CACHE;
	Callback callback;

	private void fetchInstruction() {
		// The loading notice (state 1) is sent only while no cached instruction has been shown; a
		// shown one stays in the state until the server read replaces it.
		if(!fromCache) {
			state.instruction = null;
			state.state = 1;

			notifyCallback(state, source, fromCache);
		}

		FirebaseFirestore db = FirebaseFirestore.getInstance();


		// The document id is the instruction_key of the state passed to load, so it must be set
		// before load is called.
		docRef = db.collection("instructions_v1").document(state.instruction_key);


		docRef.get(source).addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
			@Override
			public void onSuccess(DocumentSnapshot ds) {
				if(ds.exists()) {
					state.instruction = ds.toObject(Instruction.class);

					// Only a cached document whose exists flag is true counts as a cache hit; a
					// cached document flagged as not existing still lets the loading notice and a
					// server failure through.
					if(source == Source.CACHE && state.instruction.exists) {
						fromCache = true;
					}

					processInstruction(state, source, fromCache);
					// After a cached result is delivered the server is asked as well, so the
					// callback can receive state 2 twice, once from the cache and once from the
					// server.
					if(source == Source.CACHE) {
						switchToServer();
					}
				}
				else {
					reportError();

					attempt = savedAttempt;
					retry();
				}
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {

				// An error whose message contains "offline" makes the loader switch the Firestore
				// network off and on again before the retry.
				if(!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("offline")) {
					FirebaseFirestore.getInstance().disableNetwork();
					FirebaseFirestore.getInstance().enableNetwork();
				}

				Log.e("InstructionLoader", "onFailure " + attempt + " " + state.drug_str_id + " " + state.instruction_key + " " + e.getMessage());

				retry();
			}
		});
	}

	/**
	 * A failed cache pass moves on to the server; a failed server pass ends the load with state 3,
	 * reported only when no cached instruction is being shown, and nothing is tried after that.
	 */
	private void retry() {
		if (source == Source.CACHE) {
			switchToServer();
		}
		else {
			if(!fromCache) {
				state.state = 3;

				notifyCallback(state, source, fromCache);
			}
		}
	}

	private void switchToServer() {
		source = Source.SERVER;
		fetchInstruction();
	}

	/**
	 * Logs an analytics error event for the requested drug; the method label is "free" without
	 * premium and the SKU summary otherwise, with dots turned into underscores.
	 */
	private void reportError() {
		String method = "free";

		if(SubscriptionManager.getInstance().hasPremium()) {
			if(!TextUtils.isEmpty(SubscriptionManager.getInstance().getSkuSummary())) {
				method = SubscriptionManager.getInstance().getSkuSummary();
			}
			else {
				method = SubscriptionManager.getInstance().getSkuSummary();
			}
		}

		AnalyticsLogger2.logInstructionEvent(method.replace(".", "_"), "error", state.drug_str_id, "err", "sha1", "1.7.83(32000783) ru.telrira.drugs.lite", String.valueOf(280), true, "drug_str_id="+state.drug_str_id);
	}

	/**
	 * src and is_from_cache are not passed on; the callback gets only the key and the state
	 * object, which is the same mutable instance on every call.
	 */
	private void notifyCallback(InstructionState s, Source src, boolean is_from_cache) {
		if(callback != null) {
			callback.onInstructionState(s.instruction_key, s);
		}
	}

	/**
	 * Sets state 2 when the document produced an instruction and state 3 otherwise, enriches the
	 * instruction and then notifies the callback.
	 */
	private void processInstruction(InstructionState s, Source src, boolean is_from_cache) {
		boolean hasPremium = SubscriptionManager.getInstance().hasPremium();
		boolean purchaseTokenEmpty = TextUtils.isEmpty(SubscriptionManager.getInstance().purchaseToken);
		boolean orderIdEmpty = TextUtils.isEmpty(SubscriptionManager.getInstance().orderId);

		if (s.instruction != null) {
			s.state = 2;

			// Premium with neither a purchase token nor an order id clears the PDF reference here,
			// so no PDF metadata is parsed; the instruction itself is dropped further down.
			if(purchaseTokenEmpty && orderIdEmpty && hasPremium) {
				s.instruction.pdf_file = "";
			}

			// load downloaded file version if exists
			if(!TextUtils.isEmpty(s.instruction.pdf_file)) {
				Log.d("pdf_file", s.instruction.pdf_file);

				Gson gson = new Gson();

				try {
					// pdf_file holds the PDF metadata as JSON; any parse or file error falls into
					// the catch below and leaves pdf null.
					s.instruction.pdf = gson.fromJson(s.instruction.pdf_file, PdfFile.class);
					s.instruction.pdf.json = s.instruction.pdf_file;

					// Both files sit in the app's external files folder: <key>.info is the JSON of
					// the version downloaded last, written by PdfDownloadManager, and <md5>.pdf is
					// the PDF; key "k1" and md5 "ab12" give k1.info and ab12.pdf.
					File pdfFile = new File(App.instanceRef.get().getApplicationContext().getExternalFilesDir("files"), s.instruction.pdf.key + ".info");
					File pdfFileFull = new File(App.instanceRef.get().getApplicationContext().getExternalFilesDir("files"), s.instruction.pdf.md5 + ".pdf");

					// Tells whether the current server version is on disk, while local_pdf below
					// describes the last downloaded version, whose md5 may differ.
					s.instruction.pdf.isLocalFileExists = pdfFileFull.exists();

					if(pdfFile.exists()) {
						Log.d("pdf_file", "Local file exists");

						String pdfFileJson = readFile(pdfFile);
                        s.instruction.local_pdf = gson.fromJson(pdfFileJson, PdfFile.class);
                        s.instruction.local_pdf.isLocalFileExists = true;
                        s.instruction.local_pdf.json = pdfFileJson;
                    }
                    else {
                        Log.d("pdf_file", "Local file not exists");
                    }
                }
                catch (Exception e) {
                    s.instruction.pdf = null;
                }
            }

            // An instruction stored under another drug id is kept but marked as not existing,
            // which makes the analytics source "X".
            if(s.instruction.exists && !s.drug_str_id.equals(s.instruction.drug_str_id)) {
                s.instruction.exists = false;
            }

            // premium without purchase token and order id: hide the instruction
            if(purchaseTokenEmpty && orderIdEmpty && hasPremium) {
                s.instruction.exists = false;
            }

            String method = "free";

            if(SubscriptionManager.getInstance().hasPremium()) {
                if(!TextUtils.isEmpty(SubscriptionManager.getInstance().getSkuSummary())) {
                    method = SubscriptionManager.getInstance().getSkuSummary();
                }
                else {
                    method = SubscriptionManager.getInstance().getSkuSummary();
                }
            }

            String drugStrId = s.instruction.drug_str_id;
            String formStrId = s.instruction.pharmaceutical_form_str_id;

            if(TextUtils.isEmpty(drugStrId)) {
                drugStrId = s.drug_str_id;
            }

			// The boolean argument is true when the document names a non-empty drug id different
			// from the requested one.
			AnalyticsLogger2.logInstructionEvent(method.replace(".", "_"), s.instruction.exists ? s.instruction.source.toUpperCase() : "X", drugStrId, formStrId, s.instruction.sha1, "1.7.83(32000783) ru.telrira.drugs.lite", String.valueOf(280), !s.drug_str_id.equals(s.instruction.drug_str_id) && !TextUtils.isEmpty(s.instruction.drug_str_id),"drug_str_id="+s.drug_str_id);
			Calendar c = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so January is stored as 0.
			s.instruction.loading_month = c.get(Calendar.MONTH);
		}
		else {
			s.state = 3;
		}

		// This check comes after analytics has been logged, so for premium without token or order
		// id the callback always receives state 3 with no instruction.
		if(purchaseTokenEmpty && orderIdEmpty && hasPremium) {
			s.instruction = null;
			s.state = 3;
		}

		notifyCallback(s, src, is_from_cache);
	}

	public void load(InstructionState state, Callback cb) {
		this.state = state;
		this.callback = cb;

		// Every load restarts at the cache, with no cache hit yet.
		source = Source.CACHE;
		fromCache = false;

		// new Handler() binds to the calling thread's Looper, so load needs a thread that has one;
		// the 1 ms delay makes the first callback arrive after load returns.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				fetchInstruction();
			}
		}, 1);
	}

	/**
	 * Joins the lines with no separators between them and returns whatever was read, possibly an
	 * empty string, when the file cannot be opened or read.
	 */
	public String readFile(File file) {
		StringBuilder text = new StringBuilder();

		try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
			}
    	} catch (FileNotFoundException e) {
    		Log.e("pdf_file", e.getLocalizedMessage());
    	} catch (IOException e) {
    		Log.e("pdf_file", e.getLocalizedMessage());
    	}

    	return text.toString();
	}

	public void setCallback(Callback cb) {
		this.callback = cb;
	}

	public interface Callback {
		public void onInstructionState(String instruction_key, InstructionState state);
	}
}
