/*
 * Keeps one shared free-trial configuration, read from the Firestore document ft_config/ft_config,
 * and signals when a read ends. loadConfig starts an asynchronous read from the server only. Its
 * completion callback replaces config and sets loadingState to LOADED or FAILED, with errorMessage
 * on failure. Then it calls the registered listener if that is still alive. Callers set listener
 * before loadConfig and read config, loadingState and errorMessage inside onConfigLoaded.
 */
package app.ads;

import android.util.Log;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;

import ru.telrira.drugs.model.FTConfig;
import ru.telrira.drugs.model.LoadingState;

public class FreeTrialManager
{
    public interface Listener {
        public void onConfigLoaded();
    }

    public static FreeTrialManager INSTANCE = new FreeTrialManager();

    public LoadingState loadingState = LoadingState.NONE;
    public String errorMessage = "";
    /**
     * Held weakly so the manager does not keep the listener's owner alive; once that owner is
     * collected, completions just go unannounced.
     */
    public WeakReference<Listener> listener;
    public FTConfig config= new FTConfig();
    public Boolean enabled = false;

    public void loadConfig() {

        // Returns early only while loadingState is LOADING; this method itself never sets that
        // value.
        if (loadingState == LoadingState.LOADING) return;

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("ft_config").document("ft_config");

        // Source.SERVER skips the local Firestore cache, so with no connection the task fails and
        // loadingState becomes FAILED.
        docRef.get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                Log.d("SubscriptionsFreeTrial", "ft_config onComplete");
                if (task.isSuccessful()) {
                    Log.d("SubscriptionsFreeTrial", "ft_config isSuccessful");
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Log.d("SubscriptionsFreeTrial", "ft_config DocumentSnapshot data: " + document.getData());
                        FTConfig config = document.toObject(FTConfig.class);
                        // The whole object is replaced, so a reference to the previous FTConfig
                        // taken earlier keeps the old values.
                        FreeTrialManager.this.config = config;

                        loadingState = LoadingState.LOADED;
                    } else {
                        Log.d("SubscriptionsFreeTrial", "ft_config No such document");
                        // A missing document counts as a successful load with the trial turned
                        // off.
                        config.isEnabled = false;
                        loadingState = LoadingState.LOADED;
                    }
                } else {
                    loadingState = LoadingState.FAILED;
                    errorMessage = task.getException().getLocalizedMessage();
                }

                if (listener.get() != null) {
                    Log.d("SubscriptionsFreeTrial", "onComplete: state=" + loadingState + "; message='" + errorMessage + "'; isEnabled="+config.isEnabled);
                    listener.get().onConfigLoaded();
                }
            }
        });
    }
}
