package com.talvoria.mi8.start.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.huawei.hms.update.d.UpdateWizardImpl;
import com.talvoria.mi8.R;
import com.talvoria.mi8.start.Phone;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Example (J38): an activity runs the mobile-services update wizard. The user agrees to update; the check asks
 * the download site (stubs/server), whose package is newer than none installed, and the wizard downloads it with
 * its progress dialog.
 * Prints each status the wizard reports and each dialog's text.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateWizardExample {
    private File downloaded;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateWizardImpl wizard = new UpdateWizardImpl(activity, new com.huawei.hms.update.a.a() {
            @Override
            public void a(int status, int progress, int total) {
                System.out.println("status " + status + " (" + progress + "/" + total + ")");
            }

            @Override
            public void a(File updatePackage) {
                System.out.println("package: " + updatePackage + ", " + updatePackage.length() + " bytes");
                downloaded = updatePackage;
            }
        });

        wizard.a();
        show();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(100);
        show();
        Phone.waitFor(() -> downloaded != null, 10000);
        show();
    }

    private static void show() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView progress = dialog.findViewById(R.id.hms_message_text);
        System.out.println("dialog: " + (progress != null ? progress.getText() : shadowOf(dialog).getMessage()));
    }
}
