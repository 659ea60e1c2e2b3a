/*
 * Exercises the wallet screen that a Dashboard opens for a freshly signed-up user: balances, loads
 * through the payment activity, amount checks, withdrawals to bank accounts and the transaction
 * list. openWallet runs first in each test because it sets userId, which every backend call puts
 * in its URL. The wallet fetches its balance when Constants.doAccountCall is set, and the flag is
 * cleared once the fetch is done. Tests therefore set the flag and wait for it to drop whenever
 * they need fresh figures. Limits are read from backendData rather than written into the tests.
 */
package com.velmenix.accountsfrag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.paytm.pgsdk.PaytmPGService;
import com.velmenix.AppTest;
import com.velmenix.Constants;
import com.velmenix.Dashboard;
import com.velmenix.HostActivity;
import com.velmenix.R;
import com.velmenix.jsonresponse.ServiceHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WalletTest extends AppTest {

    /**
     * Set by openWallet; backend and banks build their URLs from it, so it must be set before
     * either runs.
     */
    String userId;

    // the wallet of a new user, as the Dashboard's wallet entry opens it, once its balance has come
    ActivityController<HostActivity> openWallet(int loaded) throws Exception {
        userId = signUp("Wallet", false);
        // The load happens before the wallet opens, so the first fetch already includes it, and
        // zero skips it. The orderId combines the user id with nanoTime, so each load has its own
        // order.
        if (loaded > 0)
            backend(ServiceHandler.POST, "/loadMoney", "amount", String.valueOf(loaded), "orderId", userId + "-" + System.nanoTime());
        // Forces the fetch on the wallet's first resume; the wait below ends once the flag has
        // been cleared.
        Constants.doAccountCall = true;
        // The Dashboard is built without an intent; its bWallet entry starts the HostActivity that
        // shows the wallet.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        dashboard.findViewById(R.id.bWallet).performClick();
        ActivityController<HostActivity> wallet = Robolectric.buildActivity(HostActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        waitFor(() -> !Constants.doAccountCall);
        return wallet;
    }

    // the activity the screen started next, built and shown
    static <T extends Activity> T next(HostActivity wallet, Class<T> type) {
        // Checks the target class before building it, so a wrong screen fails with a clear
        // message. A missing intent throws NullPointerException.
        Intent intent = shadowOf(wallet).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Parameters come as alternating name and value pairs. For example,
     * ("amount","100","orderId","x") gives names {amount, orderId} and values {100, x}. A trailing
     * odd name is dropped by the integer division.
     */
    JSONObject backend(int method, String path, String... params) throws Exception {
        ServiceHandler sh = new ServiceHandler();
        String[] names = new String[params.length / 2], values = new String[params.length / 2];
        for (int i = 0; i < names.length; i++) {
            names[i] = params[2 * i];
            values[i] = params[2 * i + 1];
        }
        sh.setParameters(names, values);
        return new JSONObject(sh.serviceCall("https://api.carpool.example/api/v1/" + userId + path, method, null, null));
    }

    int balance() throws Exception {
        // The amount sits in data.balance.balance of the answer.
        return backend(ServiceHandler.GET, "/greenMoneyBalance").getJSONObject("data").getJSONObject("balance").getInt("balance");
    }

    int banks() throws Exception {
        ServiceHandler sh = new ServiceHandler();
        // Counts the user's stored bank accounts straight from the backend, independent of what
        // the screen shows.
        return new JSONObject(sh.serviceCall("http://api.example/api/v1/userBank/" + userId, ServiceHandler.GET, null, null))
                .getJSONObject("data").getJSONArray("bank").length();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void enter(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Null when the layout shows no error, so tests can assert that one field is flagged while
     * another is not.
     */
    static String error(Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    // the withdrawal screen for the amount, once it has the user's bank accounts
    WithdrawAndFuel openWithdraw(ActivityController<HostActivity> wallet, String amount) throws Exception {
        // The withdrawal screen is ready once its progress bar is GONE, which happens after its
        // bank list has loaded.
        enter(wallet.get(), R.id.e_withdraw_amt, amount);
        wallet.get().findViewById(R.id.b_withdraw).performClick();
        final WithdrawAndFuel withdraw = next(wallet.get(), WithdrawAndFuel.class);
        waitFor(() -> withdraw.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return withdraw;
    }

    /**
     * Every field except the IFSC gets a fixed valid value, so only the IFSC decides whether the
     * entry is accepted.
     */
    static void fillBank(WithdrawAndFuel withdraw, String ifsc) {
        withdraw.findViewById(R.id.floatingAdd).performClick();
        enter(withdraw, R.id.e_acc_num, "123456789012");
        enter(withdraw, R.id.e_bank_name, "State Bank");
        enter(withdraw, R.id.e_ifsc, ifsc);
        enter(withdraw, R.id.e_holder_name, "Wallet Tester");
        withdraw.findViewById(R.id.b_submit).performClick();
    }

    @Test
    public void balanceIsWhatTheBackendKeepsAndIsFetchedAgainWhenAsked() throws Exception {
        // With 500 loaded, the available amount is 500 less the backend's minBalance.
        ActivityController<HostActivity> wallet = openWallet(500);
        int minBalance = backendData().getJSONObject("walletLimits").getInt("minBalance");
        assertEquals("\u20b9 500", text(wallet.get(), R.id.e_curr_bal));
        assertEquals("Available amt \u20b9" + (500 - minBalance), text(wallet.get(), R.id.t_avail_amount));

        backend(ServiceHandler.POST, "/loadMoney", "amount", "100", "orderId", userId + "-more");
        // Without the flag, a resume must not fetch: the progress bar stays invisible although 100
        // more was loaded.
        wallet.pause().resume();
        assertEquals(View.INVISIBLE, wallet.get().findViewById(R.id.balanceProgressBar).getVisibility());
        // With the flag set, the next resume fetches and 500 plus 100 shows as 600.
        Constants.doAccountCall = true;
        wallet.pause().resume();
        waitFor(() -> text(wallet.get(), R.id.e_curr_bal).equals("\u20b9 600"));
    }

    @Test
    public void moneyIsLoadedOnlyWhenPaytmAnswersPaid() throws Exception {
        ActivityController<HostActivity> wallet = openWallet(0);
        // amount2 is the preset that button b2 puts into the payment intent's amount extra.
        int preset = backendData().getJSONObject("walletLimits").getJSONObject("paytmLoad").getInt("amount2");
        wallet.get().findViewById(R.id.b2).performClick();
        PaytmActivity unpaid = next(wallet.get(), PaytmActivity.class);
        assertEquals(String.valueOf(preset), unpaid.getIntent().getStringExtra("amount"));
        // This first payment is not paid, so the screen finishes with a failure toast and the
        // balance stays 0.
        waitFor(unpaid::isFinishing);
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, balance());

        // payNext makes the following payment answer paid, so the typed 250 is loaded this time.
        PaytmPGService.payNext();
        enter(wallet.get(), R.id.e_amount, "250");
        wallet.get().findViewById(R.id.b_add).performClick();
        PaytmActivity paid = next(wallet.get(), PaytmActivity.class);
        waitFor(paid::isFinishing);
        wallet.pause().resume();
        waitFor(() -> text(wallet.get(), R.id.e_curr_bal).equals("\u20b9 250"));
    }

    @Test
    public void loadAmountsOutsideTheLimitsAreRefused() throws Exception {
        ActivityController<HostActivity> wallet = openWallet(0);
        JSONObject limits = backendData().getJSONObject("walletLimits");
        // Each case pairs an input with the error it must raise: empty, non-numeric, one below
        // minLoad, and exactly maxLoad, which is refused too.
        String[][] cases = {{"", "Please enter valid amount"}, {"12a", "Please enter valid amount"},
                {String.valueOf(limits.getInt("minLoad") - 1), "Min limit \u20b9 " + limits.getInt("minLoad")},
                {String.valueOf(limits.getInt("maxLoad")), "Max limit \u20b9 " + limits.getInt("maxLoad")}};
        for (String[] c : cases) {
            enter(wallet.get(), R.id.e_amount, c[0]);
            wallet.get().findViewById(R.id.b_add).performClick();
            assertEquals(c[0], c[1], error(wallet.get(), R.id.amountTextLayout));
            // A refused amount must start no payment screen.
            assertNull(shadowOf(wallet.get()).getNextStartedActivity());
        }
    }

    @Test
    public void withdrawAndFuelAmountsAreCheckedAgainstTheAvailableAmount() throws Exception {
        ActivityController<HostActivity> wallet = openWallet(0);
        // With a zero balance, 50 is refused because the available amount is 0.
        String[][] cases = {{"", "Enter valid amount"}, {"0", "please enter valid amount"}, {"50", "available amt is \u20b90"}};
        for (String[] c : cases) {
            enter(wallet.get(), R.id.e_con_amt, c[0]);
            wallet.get().findViewById(R.id.b_fuel).performClick();
            assertEquals(c[0], c[1], error(wallet.get(), R.id.amtTextLayout));
        }
        assertNull(shadowOf(wallet.get()).getNextStartedActivity());

        // After loading 300 and fetching again, the available amount is 300 minus minBalance, and
        // withdrawing one more than that is refused.
        backend(ServiceHandler.POST, "/loadMoney", "amount", "300", "orderId", userId + "-1");
        Constants.doAccountCall = true;
        wallet.pause().resume();
        waitFor(() -> !Constants.doAccountCall);
        int available = 300 - backendData().getJSONObject("walletLimits").getInt("minBalance");
        enter(wallet.get(), R.id.e_withdraw_amt, String.valueOf(available + 1));
        wallet.get().findViewById(R.id.b_withdraw).performClick();
        assertEquals("please enter available amt or lesser ", error(wallet.get(), R.id.withdrawTextLayout));
        assertNull(shadowOf(wallet.get()).getNextStartedActivity());

        // The exact available amount is accepted. The fuel button passes it as amt with
        // fromWithdraw false, while the withdraw path sets it true.
        enter(wallet.get(), R.id.e_con_amt, String.valueOf(available));
        wallet.get().findViewById(R.id.b_fuel).performClick();
        Intent fuel = shadowOf(wallet.get()).getNextStartedActivity();
        assertEquals(String.valueOf(available), fuel.getStringExtra("amt"));
        assertFalse(fuel.getBooleanExtra("fromWithdraw", true));
    }

    @Test
    public void withdrawalGoesToANewBankAccountAndLowersTheBalance() throws Exception {
        ActivityController<HostActivity> wallet = openWallet(500);
        // Withdrawing 150 of 500 should leave 350.
        final WithdrawAndFuel withdraw = openWithdraw(wallet, "150");
        assertTrue(withdraw.getIntent().getBooleanExtra("fromWithdraw", false));
        fillBank(withdraw, "SBIN0001234");
        final ViewGroup list = (ViewGroup) withdraw.findViewById(R.id.container);
        // The new account appears as the container's single child once the backend has stored it.
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(texts(list).contains("IFSC - SBIN0001234"));

        // Tapping the card opens a confirming dialog; its submit sends the withdrawal and finishes
        // the screen.
        list.getChildAt(0).findViewById(R.id.cardBank).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_submit).performClick();
        waitFor(withdraw::isFinishing);
        assertEquals("Withdraw initiated successfully", ShadowToast.getTextOfLatestToast());
        wallet.pause().resume();
        waitFor(() -> text(wallet.get(), R.id.e_curr_bal).equals("\u20b9 350"));
    }

    @Test
    public void bankAccountWithAFieldMissingIsNotAddedAndAnAddedOneCanBeRemoved() throws Exception {
        ActivityController<HostActivity> wallet = openWallet(500);
        final WithdrawAndFuel withdraw = openWithdraw(wallet, "100");
        // An empty IFSC flags only its own field, the account number stays free of error, and
        // nothing reaches the backend.
        fillBank(withdraw, "");
        assertEquals("Mandatory field", error(withdraw, R.id.codeTextLayout));
        assertNull(error(withdraw, R.id.accountTextLayout));
        assertEquals(0, banks());

        fillBank(withdraw, "HDFC0CAGSBK"); // the last six of an IFSC may be letters
        final ViewGroup list = (ViewGroup) withdraw.findViewById(R.id.container);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(1, banks());
        // Delete asks for confirmation in a dialog. After submit the list reports Bank deleted and
        // the backend count returns to 0.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_submit).performClick();
        waitFor(() -> "Bank deleted".equals(snackbar(list)));
        assertEquals(0, banks());
    }

    @Test
    public void lastTransactionsAreListedNewestFirst() throws Exception {
        // Loads of 100 and then 200 give two rows, and 200, the newest, must come first.
        ActivityController<HostActivity> wallet = openWallet(100);
        backend(ServiceHandler.POST, "/loadMoney", "amount", "200", "orderId", userId + "-2");
        wallet.get().findViewById(R.id.b_transaction_history).performClick();
        // The list is read as a field of LastTenTransaction; its adapter stays null until the
        // transactions arrive.
        final ListView list = next(wallet.get(), LastTenTransaction.class).list;
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Only the end of each row, the type and amount, is compared.
        assertTrue(list.getAdapter().getItem(0).toString().endsWith("Load  \u20b9200"));
        assertTrue(list.getAdapter().getItem(1).toString().endsWith("Load  \u20b9100"));
    }
}
