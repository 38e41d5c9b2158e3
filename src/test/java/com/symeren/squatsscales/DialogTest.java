/*
 * Exercises MainActivity's dialog entry points under Robolectric. Each dialog is posted to the
 * main looper, so shown idles the looper before fetching the latest dialog, and press idles after
 * clicking so posted follow-up work runs. Answers from the yes/no and text listeners are collected
 * in answers in arrival order, which lets a test check both the values and their count. The tests
 * cover the exit list, the one-dialog-at-a-time rule, default and custom labels, typed and
 * auto-closed text, and the message dialog.
 */
package com.symeren.squatsscales;

import static com.symeren.squatsscales.MainActivityTest.idle;
import static com.symeren.squatsscales.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    /**
     * Shared by both listeners, and JUnit's fresh instance per test starts it empty.
     */
    final List<Object> answers = new ArrayList<Object>();

    final YesNoDialog.OnSelectListener yesNo = new YesNoDialog.OnSelectListener() {
        @Override
        public void onSelect(boolean yes) {
            answers.add(yes);
        }
    };

    final TextDialog.OnSelectListener text = new TextDialog.OnSelectListener() {
        @Override
        public void onSelect(String selected) {
            answers.add(selected);
        }
    };

    static AlertDialog shown() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void exitChoiceFinishesAndBackKeepsTheApp() {
        MainActivity activity = launch().get();
        activity.ShowCustomDialog(-1);
        AlertDialog dialog = shown();
        assertEquals("Select...", shadowOf(dialog).getTitle().toString());
        assertEquals("Exit the application", shadowOf(dialog).getItems()[0].toString());
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second list is opened because Back dismissed the first.
        activity.ShowCustomDialog(-1);
        dialog = shown();
        assertTrue(dialog.isShowing());
        // Tapping row 0 finishes the activity once the posted work runs.
        shadowOf(dialog).clickOnItem(0);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oneDialogAtATime() {
        MainActivity activity = launch().get();
        assertTrue(activity.YesNoDialog(0, "T", "M", yesNo));
        AlertDialog first = shown();
        // While the first dialog is open, every other kind of request is refused with false and no
        // new dialog appears.
        assertFalse(activity.YesNoDialog(0, "T", "M", yesNo));
        assertFalse(activity.TextDialog(0, "T", "M", "S", 0, text, null));
        assertFalse(activity.SelectDialog("S", new ArrayList<String>(Arrays.asList("a")), null, null));
        assertFalse(activity.MessageDialog(0, "T", "S", text));
        assertEquals(first, shown());

        // Answering frees the slot, so the next request is accepted.
        press(first, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.MessageDialog(0, "T", "S", text));
    }

    @Test
    public void yesNoAnswersAndDefaults() {
        MainActivity activity = launch().get();
        activity.YesNoDialog(android.R.drawable.ic_dialog_alert, "Title", "Sure?", yesNo);
        press(shown(), DialogInterface.BUTTON_POSITIVE);
        // This overload takes the title as a string resource id.
        activity.YesNoDialog(0, android.R.string.dialog_alert_title, "Sure?", yesNo);
        AlertDialog dialog = shown();
        assertEquals(activity.getString(android.R.string.dialog_alert_title), shadowOf(dialog).getTitle().toString());
        assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(android.R.string.yes), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(android.R.string.no), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The positive press on the first dialog gave true, and the negative press here gave
        // false.
        assertEquals(Arrays.asList((Object) true, false), answers);
    }

    @Test
    public void exitYesNoShowsMessageAndLabels() {
        MainActivity activity = launch().get();
        // Custom labels replace the platform's yes and no.
        activity.YesNoDialogEx(0, android.R.string.dialog_alert_title, "Exit?", "Exit", "Cancel", yesNo);
        AlertDialog dialog = shown();
        assertEquals("Exit?", shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void textDialogReturnsTheTypedTextOrClosesItself() {
        MainActivity activity = launch().get();
        activity.TextDialog(0, "Name", "start", "Type a name", 0, text, null);
        AlertDialog dialog = shown();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText("typed");
        // OK hands over the typed text, not the starting text.
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        activity.TextDialog(0, "Name", "start", "Type a name", 2, text, null);
        shown();
        // With autoclose 2 the delayed click falls at 2000 ms. Nothing is answered at 1900 ms, and
        // after 100 ms more the untouched starting text "start" arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(Arrays.asList((Object) "typed"), answers);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList((Object) "typed", "start"), answers);
    }

    @Test
    public void messageDialogShowsTheSummary() {
        MainActivity activity = launch().get();
        activity.MessageDialog(0, android.R.string.dialog_alert_title, "Saved.", text);
        AlertDialog dialog = shown();
        assertEquals("Saved.", shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(android.R.string.dialog_alert_title), shadowOf(dialog).getTitle().toString());
        // A message dialog has only OK, so the negative button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // OK answers with null.
        assertEquals(Arrays.asList((Object) null), answers);
        // The message dialog released the one-dialog slot once it was answered.
        assertTrue(activity.YesNoDialog(0, "T", "M", yesNo));
    }
}
