package fr.beldelin.wear.watch.frameworkmobile.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import fr.beldelin.wear.watch.frameworkmobile.PhoneTests;
import fr.beldelin.wear.watch.racing.PhoneTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.gmail.GmailProvider;

/** The unread mail of the device's Google accounts, read from Gmail's provider, sent to the watch. */
@RunWith(PhoneTestRunner.class)
public class GmailSequenceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("wear.datalayer.dir", mFolder.newFolder("datalayer").getPath());
        PhoneTests.pairWatch();
    }

    /** "noperm" until the three Gmail permissions are granted; then inbox (else primary category) counts. */
    @Test
    public void sendsUnreadCountsOrNoperm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File data = mFolder.newFile("gmail.txt");
        Files.writeString(data.toPath(), "ann@gmail.com ^i 3 40\nann@gmail.com ^sq_ig_i_personal 1 20\n"
                + "ann@gmail.com ^t 9 9\nbob@gmail.com ^sq_ig_i_personal 2 10\n");
        System.setProperty("standin.gmail.data", data.getPath());
        Robolectric.setupContentProvider(GmailProvider.class, GmailProvider.AUTHORITY);
        for (String name : new String[]{"ann@gmail.com", "bob@gmail.com", "carl@gmail.com"}) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
        }
        shadowOf(AccountManager.get(app)).addAccount(new Account("dan@example.com", "com.example"));

        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        new GmailSequence(app).execute();
        assertEquals("noperm", PhoneTests.awaitWatchMessage("/phonegmail", 5000));

        for (File inbox : new File(System.getProperty("wear.datalayer.dir"), "inbox").listFiles()) {
            for (File message : inbox.listFiles()) {
                message.delete();
            }
        }
        shadowOf(app).grantPermissions("com.google.android.gm.permission.READ_CONTENT_PROVIDER");
        new GmailSequence(app).execute();
        assertEquals("5__ann@gmail.com__3__bob@gmail.com__2", PhoneTests.awaitWatchMessage("/phonegmail", 5000));
    }
}
