// Stand-in for the device's home screen: starts TorleVo in Robolectric, opens the launcher entry
// named on the command line (RegisterActivity, PaymentActivity or SettingsActivity) and prints
// the texts that its screen shows. Not a test: it runs JUnit itself, for the Robolectric sandbox.
package com.torlevo.stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

public final class Launcher {

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: Launcher <ActivitySimpleName>");
            System.exit(2);
        }
        // System properties are the one state shared with the Robolectric sandbox
        System.setProperty("torlevo.launch", args[0]);
        Result result = new JUnitCore().run(Home.class);
        for (Failure failure : result.getFailures()) {
            Throwable e = failure.getException();
            System.err.println(e instanceof IllegalArgumentException ? e.getMessage() : failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside the sandbox, where the manifest's application is created first. */
    @RunWith(TorleVoTestRunner.class)
    public static class Home {
        @Test
        public void open() throws Exception {
            String name = System.getProperty("torlevo.launch");
            // The launcher entries, as a home screen finds them
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<String> entries = new ArrayList<>();
            for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0)) {
                entries.add(info.activityInfo.name);
            }
            String target = "com.torlevo.ui." + name;
            if (!entries.contains(target)) {
                throw new IllegalArgumentException(name + " is no launcher entry; entries: " + entries);
            }
            Intent intent = new Intent(main).setClassName(RuntimeEnvironment.getApplication(), target)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("== " + name + " ==");
            print(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog ==");
                print(dialog.getWindow().getDecorView());
            }
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                StringBuilder line = new StringBuilder();
                if (view instanceof EditText) {
                    line.append('[').append(hint(text)).append("] ");
                }
                line.append(text.getText());
                if (view instanceof CompoundButton) {
                    line.append(((CompoundButton) view).isChecked() ? " (on)" : " (off)");
                }
                if (line.toString().trim().length() > 0) {
                    System.out.println(line);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i));
                }
            }
        }

        /** An edit field's hint: its own, or the one its TextInputLayout shows. */
        private static CharSequence hint(TextView field) {
            if (field.getHint() != null) {
                return field.getHint();
            }
            for (ViewParent parent = field.getParent(); parent != null; parent = parent.getParent()) {
                if (parent instanceof TextInputLayout) {
                    return ((TextInputLayout) parent).getHint();
                }
            }
            return "";
        }
    }
}
