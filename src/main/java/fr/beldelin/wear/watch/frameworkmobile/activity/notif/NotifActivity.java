/*
 * Shows a full-screen promotion page opened from a notification and sends the user to the Play
 * Store listing of the package named in the intent. onCreate reads the extras and drops out early
 * on a bad namespace. It derives an event suffix from the namespace, logs an open event, fills the
 * text and the optional image, and wires the buttons. Skip only closes the page; next and discover
 * log a click event and then open the store.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.notif;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.GlideApp;
import fr.beldelin.wear.watch.frameworkmobile.R;

import java.util.regex.Pattern;

/**
 * Activité présentée quand l'utilisateur appuie sur une notification envoyée depuis le mobile
 */
public class NotifActivity extends AppCompatActivity {

    private static final String TAG = "NotifActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // reçoit le nom à afficher, le namespace de la montre à acheter, le nom de l'image à afficher,
        // l'indicateur de message alternatif et l'id utilisé pour les statistiques.
        Intent intent = getIntent();
        // isbis selects the alternative description string and is false when the extra is absent;
        // the string extras are null when missing.
        boolean isbis = intent.getBooleanExtra("isbis", false);
        String name = intent.getStringExtra("name");
        String notifIdForLog = intent.getStringExtra("notifIdForLog");
        final String namespace = intent.getStringExtra("namespace");
        String image = intent.getStringExtra("image");

        // sécurité
        if (namespace == null || "".equals(namespace) || !namespace.startsWith("fr.beldelin.wear.watch.")) {
            // This check runs before any view is inflated or any event is logged, so a rejected
            // intent only closes the activity.
            finish();
            return;
        }

        // extrait le dernier élément du namespace
        String logEventTemp = namespace;
        // split takes a regular expression, so the dot is quoted; an unquoted "." would match
        // every character. Example: "fr.beldelin.wear.watch.face" gives ["fr", "beldelin", "wear",
        // "watch", "face"] and logEvent "face".
        String[] parts = namespace.split(Pattern.quote("."));
        if (parts.length > 0) {
            logEventTemp = parts[parts.length-1];
        }
        // Copied to a final local so that the anonymous click listener below can capture it.
        final String logEvent = logEventTemp;

        Logger.d(TAG, "onCreate: notifIdForLog = " + notifIdForLog);
        Logger.d(TAG, "onCreate: isbis = " + isbis);
        Logger.d(TAG, "onCreate: image = " + image);
        Logger.d(TAG, "onCreate: name = " + name);
        Logger.d(TAG, "onCreate: namespace = " + namespace);

        // passe en mode plein écran
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The decor view flags set just before inflating let the layout extend under the status
        // bar, which changeStatusBarColor then makes transparent.
        setContentView(R.layout.activity_notif);

        // log ouverture
        Firebase.getInstance().logEvent("notifact" + notifIdForLog, "open_" + logEvent);

        ImageView preview = findViewById(R.id.preview);
        Button close = findViewById(R.id.btn_skip);
        Button next = findViewById(R.id.btn_next);
        Button discover = findViewById(R.id.btn_discover);
        TextView desc = findViewById(R.id.desc);

        if (isbis) {
            desc.setText(getResources().getString(R.string.slide_notif_descbis, name));
        } else {
            desc.setText(getResources().getString(R.string.slide_notif_desc, name));
        }

        // si on reçoit une image à afficher, on la charge dans l'image view, sinon on la cache
        if (image != null && image.length() > 0) {
            // The image extra is a path inside the default Firebase Storage bucket; Glide resolves
            // the reference and loads it into the view asynchronously.
            StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(image);
            GlideApp.with(this).load(storageReference).into(preview);
            preview.setVisibility(View.VISIBLE);
        } else {
            preview.setVisibility(View.GONE);
        }

        changeStatusBarColor();

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event name joins the prefix with the notification id, so id "12" gives
                // "notifact12"; a missing id is concatenated as "null".
                Firebase.getInstance().logEvent("notifact" + notifIdForLog, "click_" + logEvent);

                try {
                    // setPackage limits the view intent to the Play Store app; if it cannot be
                    // resolved, startActivity throws and the catch shows a toast instead.
                    String url = "https://play.google.com/store/apps/details?id=" + namespace;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url + "&referrer=utm_source%3Dnotif%26utm_medium%3Dapp"));
                    i.setPackage("com.android.vending");
                    startActivity(i);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
                }
                // Runs after both success and failure, so the page always closes after a click.
                finish();
            }
        };

        // Both buttons share one listener, so they log the same click event and open the same
        // listing.
        next.setOnClickListener(clickListener);
        discover.setOnClickListener(clickListener);
    }

    /**
     * Rend la barre de status transparente
     */
    private void changeStatusBarColor() {
        Window window = getWindow();
        // The window must draw the system bar backgrounds for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

}
