/*
 * Robolectric tests of the money screens: balance, account history, deposits by card or mobile
 * payment, and withdrawals to a bank account or a connected payout account. Tests seed users,
 * drives and withdrawals through api calls to the test server, sign in, and drive activities by
 * clicks. They check both what the screens show and what the server records as balances, drives
 * and withdrawals. The helpers find the newest shown alert, tap chooser entries, and replay what
 * the card page reports through its JavaScript interface; cardPage must run right after
 * PayInActivity has started the card screen for a result.
 */
package dk.elvotia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dk.elvotia.helper.Global;

public class MoneyTest extends AppTest {

    /** Runs what the last tap left queued (ButterKnife re-enables clicks from the looper, for the next test too). */
    static void drawer(Activity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The last shown alert (loaders are ProgressDialogs), or null. */
    static AlertDialog alert() {
        // Every shown dialog is listed here, loaders included, so the list is walked from the end
        // and the first AlertDialog met is the newest; for a list [alert, progress] the alert is
        // returned.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        return null;
    }

    static String alertText(int id) {
        AlertDialog d = alert();
        // Null comes back both when no alert exists and when the newest one has been dismissed, so
        // a wait on its title passes only while the alert is on screen.
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(id);
        return t == null ? null : t.getText().toString();
    }

    /** Taps an entry of the chooser list that is showing. */
    static void choose(int which) {
        // The failure message shows the latest toast, which tells why no chooser appeared, for
        // example a rejected amount.
        assertNotNull("toast: " + ShadowToast.getTextOfLatestToast(), alert());
        ListView list = alert().getListView();
        // performItemClick needs a view for the entry, so the adapter builds one; the index serves
        // as both position and id.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }

    /** Runs the part of a web page (a JavaScript interface call) on another thread, as the WebView's bridge does. */
    static void host(Runnable part) throws InterruptedException {
        Thread t = new Thread(part);
        // Joining makes host return only after the callback has finished, so the test's later
        // steps see its effects.
        t.start();
        t.join();
    }

    static String withBank(String username) throws Exception {
        // Stores registration and account numbers on the profile through updateprofile, so the
        // user starts with bank details already set.
        api("type", "updateprofile", "data", "{\"id\":\"" + server.user(username).get("id") + "\",\"reg_no\":\"1234\",\"bank_no\":\"5678901\"}");
        return username;
    }

    /** A sender's delivery as the preview screen stores it before posting. */
    static String drive(String ownerId, String total) {
        // Towns are JSON strings keyed by an id with name and coordinates, and dates are a JSON
        // array string. The total is a plain string: "100" later shows in the history as - 100.00
        // kr.
        JsonObject d = new JsonObject();
        d.addProperty("drive_owner", ownerId);
        d.addProperty("from_town", "{\"1\":{\"name\":\"Aarhus\",\"latitude\":56.1567,\"longitude\":10.2108}}");
        d.addProperty("to_town", "{\"2\":{\"name\":\"Odense\",\"latitude\":55.3959,\"longitude\":10.3883}}");
        d.addProperty("drive_date", "[\"01-07-2025\"]");
        d.addProperty("items", "[]");
        d.addProperty("note", "Two boxes");
        d.addProperty("type", "orderddelivery");
        d.addProperty("total", total);
        d.addProperty("servicefee", "10");
        return d.toString();
    }

    @Test
    public void balanceFromTheDrawerOpensHistoryAndWithdrawal() throws Exception {
        // Bo has 125.5 on the server. Clearing the cached balance first checks that SaldoActivity
        // shows 0.00 kr when nothing is stored.
        signIn(newUser("Bo", "125.5"));
        Global.UpdateCurrentUserData(RuntimeEnvironment.getApplication(), "balance", "");
        assertEquals("0.00 kr", text(start(SaldoActivity.class), R.id.saldo_balnace));

        Activity home = start(DefaultActivity.class);
        // The home screen refreshes the cached user data; once the balance is there, the saldo
        // screen shows it with two decimals, so 125.5 becomes 125.50 kr.
        waitFor(() -> !Global.getCurrentUserData(home, "balance", false).isEmpty());
        drawer(home, R.id.nav_balance);
        Activity saldo = next(home);
        assertEquals("125.50 kr", text(saldo, R.id.saldo_balnace));
        screenshot(saldo, "balance");

        // Both buttons only start their target screens, which is checked by the class name of the
        // next started intent.
        saldo.findViewById(R.id.acchistory).performClick();
        assertEquals(AccountHistoryActivity.class.getName(), shadowOf(saldo).getNextStartedActivity().getComponent().getClassName());
        saldo.findViewById(R.id.withdraw).performClick();
        assertEquals(WithdrawActivity.class.getName(), shadowOf(saldo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyShowsDepositsPaymentsAndWithdrawals() throws Exception {
        String user = newUser("Cia", "300");
        String id = server.user(user).get("id");
        // Adds one 100 payment and one 50 bank withdrawal on top of Cia's 300 opening deposit,
        // before she signs in.
        api("type", "savedrive", "orderid", "", "trxid", "", "data", drive(id, "100"));
        api("type", "withdraw", "userid", id, "amount", "50", "withrawtype", "bank");
        signIn(user);
        Activity saldo = start(SaldoActivity.class);
        saldo.findViewById(R.id.acchistory).performClick();
        Activity history = next(saldo);
        RecyclerView list = history.findViewById(R.id.accounthistory);
        // Once the third row is bound, all three entries have loaded.
        waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);
        // Expected newest first: the withdrawal, then the payment, then the deposit. Outgoing
        // amounts start with - and incoming ones with +. The withdrawal uses the flags colour and
        // the others colorAccent.
        String[][] rows = {{"- 50.00 kr", "Withdrawal (bank)"}, {"- 100.00 kr", "Payment for delivery"}, {"+ 300.00 kr", "Deposit"}};
        int[] colours = {R.color.flags, R.color.colorAccent, R.color.colorAccent};
        for (int i = 0; i < 3; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView amount = row.findViewById(R.id.amount);
            assertEquals(rows[i][0], amount.getText().toString());
            assertEquals(history.getResources().getColor(colours[i]), amount.getCurrentTextColor());
            assertTrue(((TextView) row.findViewById(R.id.itemname)).getText().toString().startsWith(rows[i][1]));
            assertFalse(((TextView) row.findViewById(R.id.date)).getText().toString().isEmpty());
        }
        // The payment row hides its status label.
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.status).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.noitems).getVisibility());
        screenshot(history, "history");

        signIn(newUser("Dag", "0"));
        Activity empty = start(AccountHistoryActivity.class);
        // getGlobalVisibleRect is true only when part of the view is actually on screen, so this
        // waits until the empty-list message shows for a user with no entries.
        waitFor(() -> empty.findViewById(R.id.noitems).getGlobalVisibleRect(new Rect()));
        screenshot(empty, "history_empty");
    }

    @Test
    public void scrolledHistoryRowsKeepTheirStatus() throws Exception {
        String user = newUser("Cai", "300");
        String id = server.user(user).get("id");
        // Twelve withdrawals plus one payment overflow the screen, so scrolling reuses holders.
        for (int i = 0; i < 12; i++) api("type", "withdraw", "userid", id, "amount", "1", "withrawtype", "bank");
        api("type", "savedrive", "orderid", "", "trxid", "", "data", drive(id, "100"));
        signIn(user);
        RecyclerView list = start(AccountHistoryActivity.class).findViewById(R.id.accounthistory);
        waitFor(() -> list.getChildCount() > 0);
        // After each check the list scrolls 100 pixels, 20 times in all. Every attached row must
        // show its status exactly when it is not a payment, so a visibility set for one row must
        // not carry over into a reused holder.
        for (int step = 0; step < 20; step++, list.scrollBy(0, 100)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                boolean payment = ((TextView) row.findViewById(R.id.itemname)).getText().toString().startsWith("Payment");
                assertEquals(payment ? View.GONE : View.VISIBLE, row.findViewById(R.id.status).getVisibility());
            }
        }
    }

    @Test
    public void depositByMobilePayOpensTheStore() throws Exception {
        signIn(newUser("Dan", "0"));
        // A deposit extra of 149.6 is expected to show as 150, with no decimals.
        Global.currentdrive.setdepositExtra(149.6);
        PayInActivity payin = start(PayInActivity.class);
        assertEquals("150", text(payin, R.id.summary_total_price));
        payin.findViewById(R.id.visa).performClick();
        // Choosing card, then the mobile option, must swap the icons: the mobile icon shows its
        // selected drawable and the card icon shows visa_icon2, whereas a selected card shows
        // visa_icon, as the card test checks.
        payin.findViewById(R.id.mobilepay).performClick();
        assertEquals(R.drawable.mobile_pay, shadowOf(((ImageView) payin.findViewById(R.id.mobilepay)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.visa_icon2, shadowOf(((ImageView) payin.findViewById(R.id.visa)).getDrawable()).getCreatedFromResId());
        screenshot(payin, "deposit");
        payin.findViewById(R.id.depositbtn).performClick();
        Intent store = shadowOf(payin).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=dk.danskebank.mobilepay", store.getDataString());
    }

    /** The card page's own answer: its script hands pid and err to HTMLOUT.resultCallback. */
    static String[] pageAnswer(String url) throws Exception {
        // The \A delimiter makes Scanner return the whole page as a single token.
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        // The page embeds its result as two script variables, and the non-greedy groups capture
        // the two quoted values.
        Matcher m = Pattern.compile("var pid = \"(.*?)\"; var err = \"(.*?)\";").matcher(page);
        assertTrue(m.find());
        return new String[]{m.group(1), m.group(2)};
    }

    /** Opens the card page the deposit started; the page answers (paidPid: the test plays a paid page) and its result goes back. */
    private static void cardPage(PayInActivity payin, String paidPid) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(payin).getNextStartedActivityForResult();
        // Request code 456 marks the card payment launch. The plain started-activity queue holds
        // the same intent, and reading it removes it from that queue too.
        assertEquals(456, started.requestCode);
        assertEquals(started.intent, shadowOf(payin).getNextStartedActivity());
        // The screen is only created before its WebView is read, so the URL loaded during creation
        // can be checked before the rest of the lifecycle runs.
        ActivityController<CreditcardPaymentActivity> created = Robolectric.buildActivity(CreditcardPaymentActivity.class, started.intent).create();
        WebView web = created.get().findViewById(R.id.webView1);
        String url = shadowOf(web).getLastLoadedUrl();
        CreditcardPaymentActivity card = created.start().resume().visible().get();
        // The amount in the URL is the rounded deposit: an extra of 150.0 gives amount=150.
        assertEquals(Global.SERVER_URL + "ccpayment/cc.php?amount=150", url);
        // Without paidPid the page's own answer is used; with it, the test passes that pid and an
        // empty error.
        String[] answer = paidPid == null ? pageAnswer(url) : new String[]{paidPid, ""};
        CreditcardPaymentActivity.CCScriptInterface js = (CreditcardPaymentActivity.CCScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT");
        host(() -> js.resultCallback(answer[0], answer[1]));
        waitFor(card::isFinishing);
        // Delivers the card screen's result code and data to PayInActivity as its onActivityResult
        // would receive them.
        shadowOf(payin).receiveResult(started.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
    }

    @Test
    public void cardDepositUnpaidAlertsAndPaidPostsTheDrive() throws Exception {
        String user = newUser("Eva", "50");
        String id = signIn(user);
        // The searchdriver request type and the saved drivedata preference set up the case where a
        // paid deposit goes on to post the sender's drive.
        Global.currentdrive.setApirequesttype("searchdriver");
        Global.currentdrive.setdepositExtra(150.0);
        Global.saveToPreference(RuntimeEnvironment.getApplication(), "drivedata", drive(id, "200"), "drivedata");
        PayInActivity payin = start(PayInActivity.class);
        payin.findViewById(R.id.visa).performClick();
        assertEquals(R.drawable.visa_icon, shadowOf(((ImageView) payin.findViewById(R.id.visa)).getDrawable()).getCreatedFromResId());
        payin.findViewById(R.id.depositbtn).performClick();
        // First attempt with the page's own answer: it must raise the alert titled with
        // R.string.alert and leave the 50 balance untouched.
        cardPage(payin, null);
        waitFor(() -> payin.getString(R.string.alert).equals(alertText(androidx.appcompat.R.id.alertTitle)));
        assertEquals("50.00", server.user(user).get("balance"));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        payin.findViewById(R.id.depositbtn).performClick();
        // Second attempt with a paid pid: 50 on balance plus the 150 deposit covers the 200 drive
        // total. The balance must end at 0.00 both on the server and in the cached user data, and
        // a 200.00 drive owned by Eva must be stored.
        cardPage(payin, "ch_" + unique("paid"));
        Activity thanks = next(payin);
        assertEquals(payin.getString(R.string.successposteddrive), text(thanks, R.id.thanks_wecometxt));
        screenshot(thanks, "deposit-posted");
        assertEquals("0.00", server.user(user).get("balance"));
        assertEquals("0.00", Global.getCurrentUserData(thanks, "balance", false));
        boolean posted = false;
        // Any stored drive with this owner and total counts as posted.
        for (Map<String, String> d : server.drives.values()) posted |= d.get("drive_owner").equals(id) && d.get("total").equals("200.00");
        assertTrue(posted);
    }

    @Test
    public void creditcardDepositLoadsTheCardPage() throws Exception {
        signIn(newUser("Esther", "0"));
        ActivityController<CreditcardDepositActivity> created = Robolectric.buildActivity(CreditcardDepositActivity.class).create();
        WebView web = created.get().findViewById(R.id.webView1);
        // The deposit screen loads cc.php with no amount parameter.
        assertEquals(Global.SERVER_URL + "ccpayment/cc.php", shadowOf(web).getLastLoadedUrl());
        CreditcardDepositActivity deposit = created.start().resume().visible().get();
        String[] answer = pageAnswer(Global.SERVER_URL + "ccpayment/cc.php");
        CreditcardDepositActivity.CCScriptInterface js = (CreditcardDepositActivity.CCScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT");
        host(() -> js.resultCallback(answer[0], answer[1]));
        // Unlike the card payment screen, this one stays open after the page answers.
        assertFalse(deposit.isFinishing());
        leaveAndListen(created, web);
    }

    /** The user leaves a screen that polls its page: the dead page is polled no more. */
    static void leaveAndListen(ActivityController<?> screen, WebView web) {
        // After destroy the WebView is pointed at about:blank and the main looper is run five
        // seconds ahead; polling still scheduled by the screen would load another URL, so the last
        // URL must remain about:blank.
        screen.pause().stop().destroy();
        web.loadUrl("about:blank");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withdrawByBankAsksForBankDetailsFirst() throws Exception {
        String user = newUser("Finn", "100");
        signIn(user);
        Activity saldo = start(SaldoActivity.class);
        saldo.findViewById(R.id.withdraw).performClick();
        // Built from the intent SaldoActivity started, under a controller so it can be paused and
        // resumed after the bank details screen closes.
        ActivityController<WithdrawActivity> controller = Robolectric.buildActivity(WithdrawActivity.class, shadowOf(saldo).getNextStartedActivity()).setup();
        WithdrawActivity withdraw = controller.get();
        // Finn has no bank details, so the withdraw screen first opens the account information
        // screen.
        Activity info = next(withdraw);
        assertTrue(info instanceof AcountInformationActivity);
        type(info, R.id.etxtBankRegNo, "1234");
        type(info, R.id.etxtBankAccNo, "5678901");
        info.findViewById(R.id.info_btn_txt).performClick();
        waitFor(info::isFinishing);
        // Pausing and resuming makes the withdraw screen show the details just saved, starting
        // with the registration number.
        controller.pause().resume();
        assertEquals("1234", text(withdraw, R.id.etxtCardRegNo));

        type(withdraw, R.id.etxtWithrawAmount, "30");
        withdraw.findViewById(R.id.withdrawbtn).performClick();
        // Entry 0 of the method chooser is bank transfer and entry 1 the connected account.
        choose(0);
        Activity thanks = next(withdraw);
        assertEquals(withdraw.getString(R.string.banktrasnfertxt), text(thanks, R.id.thanks_wecometxt));
        screenshot(thanks, "withdraw-bank");
        Map<String, String> w = server.withdrawals.get(server.withdrawals.size() - 1);
        // The server records the method, the amount and the account, which is the registration and
        // account numbers joined by a space; 100 minus 30 leaves 70.00.
        assertEquals("bank 30.00 1234 5678901", w.get("method") + " " + w.get("amount") + " " + w.get("account"));
        assertEquals("70.00", server.user(user).get("balance"));
        // The thank-you button leads back to the balance screen, which shows the new amount.
        thanks.findViewById(R.id.thanks_goto).performClick();
        assertEquals("70.00 kr", text(next(thanks), R.id.saldo_balnace));
    }

    @Test
    public void withdrawChecksTheAmount() throws Exception {
        String user = withBank(newUser("Gro", "50"));
        signIn(user);
        WithdrawActivity withdraw = start(WithdrawActivity.class);
        // Amounts and expected toasts pair by index: "" and "." give getwithdrawtxt3, 60 (above
        // the 50 balance) gives getwithdrawtxt1, 19 gives getwithdrawtxt3, and 30 gives
        // getwithdrawtxt2.
        int[] messages = {R.string.getwithdrawtxt3, R.string.getwithdrawtxt3, R.string.getwithdrawtxt1, R.string.getwithdrawtxt3, R.string.getwithdrawtxt2};
        String[] amounts = {"", ".", "60", "19", "30"};
        for (int i = 0; i < amounts.length; i++) {
            // Only before the last case is the cached balance cleared, which is what makes the
            // otherwise acceptable 30 fail.
            if (i == 4) Global.UpdateCurrentUserData(withdraw, "balance", "");
            // Runs the looper four seconds ahead before each attempt, so work queued by the
            // previous click has finished before the next click.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
            type(withdraw, R.id.etxtWithrawAmount, amounts[i]);
            withdraw.findViewById(R.id.withdrawbtn).performClick();
            assertEquals(withdraw.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // No chooser was ever shown, and the server balance stays at 50.00.
        assertNull(alert());
        assertEquals("50.00", server.user(user).get("balance"));
    }

    @Test
    public void withdrawByStripeConnectsTheAccountThenShowsTheDashboard() throws Exception {
        String user = withBank(newUser("Hans", "100"));
        signIn(user);
        // Built under a controller so it can be resumed after the connect screen finishes.
        ActivityController<WithdrawActivity> controller = Robolectric.buildActivity(WithdrawActivity.class).setup();
        WithdrawActivity withdraw = controller.get();
        type(withdraw, R.id.etxtWithrawAmount, "30");
        withdraw.findViewById(R.id.withdrawbtn).performClick();
        choose(1);
        Activity connect = next(withdraw);
        assertTrue(connect instanceof WebViewActivity);
        WebView web = connect.findViewById(R.id.webView);
        // The connect screen loads the payout provider's OAuth authorize page.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://connect.stripe.com/express/oauth/authorize?response_type=code&client_id="));
        // Stripe's part: the user agrees and Stripe redirects back with a code.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://parcel-app.example/?code=ac_" + unique("code"));
        // After the redirect carrying a code, success shows as the congratulations alert; the
        // server then holds an acct_ account id, and the same id is cached locally.
        waitFor(() -> connect.getString(R.string.congratulations).equals(alertText(androidx.appcompat.R.id.alertTitle)));
        String account = server.user(user).get("stripe_bank_no");
        assertTrue(account.startsWith("acct_"));
        assertEquals(account, Global.getCurrentUserData(connect, "stripe_bank_no", false));
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(connect::isFinishing);

        // On resume the withdraw screen finds the stored account and relabels its connect button;
        // the button then opens the dashboard, whose URL carries the account id.
        controller.pause().resume();
        assertEquals(withdraw.getString(R.string.view_stripe_transaction), text(withdraw, R.id.btnStripeConnect));
        screenshot(withdraw, "withdraw-stripe");
        withdraw.findViewById(R.id.btnStripeConnect).performClick();
        Activity dashboard = next(withdraw);
        assertEquals(Global.SERVER_URL + "stripe/dashboard?account=" + account,
                shadowOf((WebView) dashboard.findViewById(R.id.webView)).getLastLoadedUrl());

        // A second withdrawal through entry 1 now goes straight to the thank-you screen and is
        // recorded against the connected account.
        withdraw.findViewById(R.id.withdrawbtn).performClick();
        choose(1);
        assertTrue(next(withdraw) instanceof ThankYouActivity);
        Map<String, String> w = server.withdrawals.get(server.withdrawals.size() - 1);
        assertEquals("stripe " + account, w.get("method") + " " + w.get("account"));
    }
}
