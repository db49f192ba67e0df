/*
 * Tests the Setting screen reached from Home's Command tile: which rows each login gets, how row
 * dialogs are prefilled from the settings read, and how their commands are sent, waited on and
 * confirmed. A typical step is setting() to sign in and open the screen, tap() on a row label,
 * field() to edit the dialog, confirm() to press OK, then a wait for a toast and settle() for the
 * reload; call() reads back what was stored. PhoneBook, Clock and EditClock are driven on their
 * own, and their result intents are handed back to Setting with receiveResult. waitDialog() finds
 * the waiting-for-response dialog among every dialog shown, so a test can tell whether a command
 * was waited on at all.
 */
package com.yw.bbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.yw.bbt.activity.Clock;
import com.yw.bbt.activity.Command;
import com.yw.bbt.activity.DeviceInfo;
import com.yw.bbt.activity.EditClock;
import com.yw.bbt.activity.Password;
import com.yw.bbt.activity.PhoneBook;
import com.yw.bbt.activity.Setting;
import com.yw.bbt.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Setting reached through Home's Command tile; devices 1001 and 1002 get device logins. */
public class SettingTest extends Harness {

    @Override
    protected String data() {
        // Gives devices 1001 and 1002 the logins "156" and "71" with one shared password, so each
        // can sign in as a device.
        return super.data()
                .replace("\"id\":1001,", "\"id\":1001,\"loginName\":\"156\",\"password\":\"123456\",")
                .replace("\"id\":1002,", "\"id\":1002,\"loginName\":\"71\",\"password\":\"123456\",");
    }

    @Test
    public void rowsAndIconsFollowTheModelAndTheSettingsReadPrefillsTheDialogs() throws Exception {
        Setting setting = setting("156");
        // The row list and its order depend on the signed-in login; each rows() call also checks
        // that every row has an icon.
        assertEquals(strings(R.string.work_pattern, R.string.center_number, R.string.family_number,
                R.string.whitelist, R.string.phonebook, R.string.clock_remind, R.string.voice_monitoring,
                R.string.languageAndTimeZone, R.string.find_watch, R.string.shutdown, R.string.deviceinfo,
                R.string.change_password, R.string.Restore_factory_settings), rows(setting));
        tap(setting, R.string.center_number);
        // The center and family dialogs open prefilled from the settings read that setting()
        // waited for.
        assertEquals("111", field(0).getText().toString());
        tap(setting, R.string.family_number);
        // The family dialog's second field holds the second stored number.
        assertEquals("333", field(1).getText().toString());

        // Each further setting() call signs in again, here as "grandpa", "151" and "71", each with
        // its own row set.
        assertEquals(strings(R.string.upload_interval, R.string.SOS_num, R.string.shutdown,
                R.string.remote_reboot, R.string.continuous_positioning, R.string.deviceinfo,
                R.string.change_password), rows(setting("grandpa")));
        assertEquals(strings(R.string.work_pattern, R.string.center_number, R.string.deviceinfo,
                R.string.change_password, R.string.Restore_factory_settings), rows(setting("151")));
        assertEquals(strings(R.string.centernumber, R.string.family_number, R.string.work_pattern,
                R.string.callcenternumber, R.string.shutdown, R.string.deviceinfo, R.string.change_password,
                R.string.Restore_factory_settings), rows(setting("71")));
    }

    @Test
    public void centerAndFamilyNumbersWaitForTheDeviceThenReloadTheSettings() throws Exception {
        Setting setting = setting("156");
        tap(setting, R.string.center_number);
        field(0).setText("999");
        confirm();
        // Success is shown by toast once the device answers; settle() then waits for the following
        // request's loading dialog to close.
        waitFor(() -> ShadowToast.showedToast(setting.getString(R.string.commandsendsuccess)));
        settle();
        Dialog wait = waitDialog(setting);
        assertNotNull(wait);
        // The wait dialog appeared while the answer was awaited and is closed by now.
        assertFalse(wait.isShowing());
        assertEquals("999", call("GetDeviceSetInfo", "DeviceID=1001").getString("centerPhone"));
        tap(setting, R.string.center_number);
        assertEquals("999", field(0).getText().toString());

        // Model 156 has no third family field: the third number is sent empty, not "null".
        tap(setting, R.string.family_number);
        field(0).setText("777");
        // Clears earlier toasts so the wait below cannot pass on the first command's success
        // toast.
        ShadowToast.reset();
        confirm();
        waitFor(() -> ShadowToast.showedToast(setting.getString(R.string.commandsendsuccess)));
        settle();
        JSONObject stored = call("GetDeviceSetInfo", "DeviceID=1001");
        // The three stored numbers joined with commas: in "777,333," the third part is empty, the
        // value sent for the missing third field.
        assertEquals("777,333,", stored.getString("sos1") + "," + stored.getString("sos2") + ","
                + stored.getString("sos3"));
    }

    @Test
    public void errorCodesShowTheirToastAndNoWaitDialog() throws Exception {
        // Login "155" gets the offline answer to its command, which ends in a toast before any
        // wait dialog.
        Setting setting = setting("155");
        tap(setting, R.string.center_number);
        confirm();
        waitFor(() -> ShadowToast.showedToast(setting.getString(R.string.device_offline)));
        assertNull(waitDialog(setting));

        String[] codes = {"-1", "-3", "-4", "-5"};
        int[] toasts = {R.string.device_notexist, R.string.command_send_failed, R.string.command_invalid,
                R.string.commandsave};
        // Calls onResponse directly with each send-command code; codes[i] pairs with toasts[i].
        for (int i = 0; i < codes.length; i++) {
            setting.onResponse("SendCommandByAPP", 1, codes[i]);
            assertEquals(setting.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // A GetResponse state of 2002 gives the no-result toast, and state 1 gives the data-error
        // toast.
        setting.onResponse("GetResponse", 2, "{\"state\":2002}");
        assertEquals(setting.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
        setting.onResponse("GetResponse", 2, "{\"state\":1}");
        assertEquals(setting.getString(R.string.getdataerror), ShadowToast.getTextOfLatestToast());
        assertNull(waitDialog(setting));
    }

    @Test
    public void unansweredCommandTimesOutAfterThreePolls() throws Exception {
        Setting setting = setting("71");
        tap(setting, R.string.centernumber);
        field(0).setText("999");
        confirm();
        // The larger limit lets the waiting run to its end; the main looper is then idled so the
        // wait dialog's closing is processed.
        waitFor(() -> ShadowToast.showedToast(setting.getString(R.string.commandsendtimeout)), 30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waitDialog(setting).isShowing());
        assertFalse(ShadowToast.showedToast(setting.getString(R.string.commandsendsuccess)));
    }

    @Test
    public void intervalFieldsSendNothingWhenTheyHoldNoNumber() throws Exception {
        Setting grandpa = setting("grandpa");
        tap(grandpa, R.string.upload_interval);
        // "5#" and "30*" hold characters other than digits; confirming either must show no toast
        // and open no wait dialog.
        field(0).setText("5#");
        confirm();
        Setting car = setting("151");
        tap(car, R.string.work_pattern);
        // The work-pattern dialog has a spinner; item 2 is chosen before the interval field is
        // filled.
        views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Spinner.class).get(0)
                .setSelection(2);
        field(0).setText("30*");
        confirm();
        assertNull(waitDialog(grandpa));
        assertNull(waitDialog(car));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shutdownIsSentWithoutWaiting() throws Exception {
        Setting setting = setting("grandpa");
        tap(setting, R.string.shutdown);
        confirm();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // settle() gives any reply time to come in, so a count still at one shows that nothing
        // followed the "sending" toast.
        settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(setting.getString(R.string.commandsending), ShadowToast.getTextOfLatestToast());
        assertNull(waitDialog(setting));
    }

    @Test
    public void phoneBookIsEditedAndSentAsPhb() throws Exception {
        Setting setting = setting("156");
        tap(setting, R.string.phonebook);
        Intent intent = next(setting);
        // The stored phone book reaches PhoneBook as the "dhb" extra in name:number form.
        assertEquals("Mum:444", intent.getStringExtra("dhb"));
        PhoneBook book = open(intent);
        List<EditText> edits = views(book.findViewById(R.id.linearLayout_rows), EditText.class);
        // Twenty fields read in pairs, name then number, with the stored entry in the first pair.
        assertEquals(20, edits.size());
        assertEquals("Mum", edits.get(0).getText().toString());
        assertEquals("444", edits.get(1).getText().toString());
        edits.get(2).setText("Dad");
        edits.get(3).setText("555");
        book.findViewById(R.id.button_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
        Intent result = shadowOf(book).getResultIntent();
        // Only filled pairs are joined into the result, so the eight empty pairs leave no trace.
        assertEquals("Mum:444,Dad:555", result.getStringExtra("dhbs"));

        // Handing the result back to Setting sends it, and the stored settings then show it under
        // "dhb".
        shadowOf(setting).receiveResult(intent, Activity.RESULT_OK, result);
        waitFor(() -> ShadowToast.showedToast(setting.getString(R.string.commandsendsuccess)));
        assertEquals("Mum:444,Dad:555", call("GetDeviceSetInfo", "DeviceID=1001").getString("dhb"));
    }

    @Test
    public void customAlarmIsAddedThroughEditClockAndSentAsRemind() throws Exception {
        Setting setting = setting("156");
        tap(setting, R.string.clock_remind);
        Intent intent = next(setting);
        assertEquals("07:00-1", intent.getStringExtra("clock"));
        assertEquals(1, intent.getIntExtra("type", 0));
        Clock clock = open(intent);
        clock.findViewById(R.id.button_add).performClick();
        // The add button offers a list; choosing item 2 starts EditClock with the type as the
        // string "2".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        Intent edit = next(clock);
        assertEquals("2", edit.getStringExtra("type"));
        EditClock editClock = open(edit);
        editClock.findViewById(R.id.cb_mon).performClick();
        editClock.findViewById(R.id.cb_wed).performClick();
        editClock.findViewById(R.id.btn_submit).performClick();
        shadowOf(clock).receiveResult(edit, Activity.RESULT_OK, shadowOf(editClock).getResultIntent());
        clock.findViewById(R.id.button_save).performClick();
        Intent result = shadowOf(clock).getResultIntent();
        // The new entry is appended after the existing one; in "08:00-2-0101000" the
        // seven-character tail has its second and fourth marks set after Mon and Wed were ticked.
        assertEquals("07:00-1,08:00-2-0101000", result.getStringExtra("data"));

        shadowOf(setting).receiveResult(intent, Activity.RESULT_OK, result);
        waitFor(() -> ShadowToast.showedToast(setting.getString(R.string.commandsendsuccess)));
        assertEquals("07:00-1,08:00-2-0101000",
                call("GetDeviceSetInfo", "DeviceID=1001").getString("remind"));
        settle();
        tap(setting, R.string.clock_remind);
        // After settle() the reloaded settings hold the new list, which the next Clock intent
        // carries.
        assertEquals("07:00-1,08:00-2-0101000", next(setting).getStringExtra("clock"));
    }

    @Test
    public void clockLongPressRemovesAnEntryAndPhoneBookKeepsAFullList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Clock clock = open(new Intent(app, Clock.class).putExtra("clock", "07:00-1,08:30-0")
                .putExtra("type", 1));
        ListView list = clock.findViewById(R.id.listView);
        // The long-click listener is called directly for position 0; confirming removes that
        // entry, leaving only "08:30-0".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirm();
        clock.findViewById(R.id.button_save).performClick();
        assertEquals("08:30-0", shadowOf(clock).getResultIntent().getStringExtra("data"));

        PhoneBook book = open(new Intent(app, PhoneBook.class).putExtra("dhb", "a:1,b:2"));
        book.findViewById(R.id.button_save).performClick();
        // Saving an unedited book returns the same string it was given.
        assertEquals("a:1,b:2", shadowOf(book).getResultIntent().getStringExtra("dhbs"));
    }

    @Test
    public void callCenterDialsTheStoredNumberAndRowsOpenTheirScreens() throws Exception {
        Setting setting = setting("71");
        tap(setting, R.string.callcenternumber);
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming an empty number opens a new dialog that is showing and starts no call.
        confirm();
        assertNotSame(empty, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(setting).getNextStartedActivity());
        field(0).setText("12345");
        confirm();
        // Confirming a number stores it in UserPrefs and starts an ACTION_CALL intent with a tel:
        // URI.
        assertEquals("12345", UserPrefs.getInstance(setting).getCallCenterNumber());
        Intent call = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:12345", call.getDataString());

        tap(setting, R.string.deviceinfo);
        assertEquals(DeviceInfo.class.getName(), next(setting).getComponent().getClassName());
        tap(setting, R.string.change_password);
        assertEquals(Password.class.getName(), next(setting).getComponent().getClassName());
        for (int button : new int[]{R.id.button_list, R.id.button_send}) {
            setting.findViewById(button).performClick();
            assertEquals(Command.class.getName(), next(setting).getComponent().getClassName());
        }
    }

    /** Signs in, taps Home's Command tile and waits for the settings read. */
    private Setting setting(String login) throws Exception {
        Setting setting = open(openTile(signIn(login), R.string.Command));
        settle();
        // Drains every activity already recorded as started from the Setting screen, so later
        // reads begin with those a test starts itself.
        while (shadowOf(setting).getNextStartedActivity() != null) {
            // Home's permission request
        }
        return setting;
    }

    /** Waits until the latest dialog (a request's loading dialog) is closed. */
    private static void settle() {
        // Relies on a dialog having been shown, since getLatestDialog() is otherwise null.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The row labels, each checked to have an icon. */
    private static List<String> rows(Setting setting) {
        ListView list = setting.findViewById(R.id.listView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through the adapter instead of read from the list's
            // children, so rows count even if the ListView has not laid them out.
            View row = list.getAdapter().getView(i, null, list);
            assertNotNull(((ImageView) row.findViewById(R.id.iv1)).getDrawable());
            labels.add(((TextView) row.findViewById(R.id.textView_name)).getText().toString());
        }
        return labels;
    }

    private static void tap(Setting setting, int label) {
        ListView list = setting.findViewById(R.id.listView);
        int position = rows(setting).indexOf(setting.getString(label));
        if (position < 0) {
            fail("no row " + setting.getString(label));
        }
        // Clicks with a freshly built row view at the label's position, then idles the main looper
        // so the dialog or activity start posted by the click exists before the test reads it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK click posted, such as the request or a next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The index-th text field of the latest alert dialog. */
    private static EditText field(int index) {
        // Fields are counted in depth-first order across the dialog's whole view tree.
        return views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class)
                .get(index);
    }

    private static Dialog waitDialog(Context context) {
        // Searches every dialog shown during the test, closed ones included, so a test can see
        // both that the wait dialog appeared and that it closed; null means it never appeared.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView tip = dialog.findViewById(R.id.tipTextView);
            if (tip != null && tip.getText().toString().equals(
                    context.getString(R.string.commandsendwaitresponse))) {
                return dialog;
            }
        }
        return null;
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root is added before its descendants, so results follow the view tree's depth-first
        // order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
