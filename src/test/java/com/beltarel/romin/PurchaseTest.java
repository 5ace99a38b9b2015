/*
 * Tests buying heart refills and VIP or VVIP plans from the charging menu, and the plan check that
 * home runs, against a store whose paid state each test sets with setStorePaid and BillingService.
 * Each test opens home for a stored user with open, walks to a plan row with plan, and clicks
 * offers. It then reads users, PAYMENT_DETAILS and PREMIUM_USERS in the database and the latest
 * toast or alert dialog. storeHolds records a purchase in the store up front, which the
 * already-owned and remaining-time cases need.
 */
package com.beltarel.romin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.beltarel.romin.fragments.ChargingFragment;
import com.beltarel.romin.fragments.HomeFragment;
import com.beltarel.romin.model.PaymentData;
import com.beltarel.romin.model.PlaceData;
import com.beltarel.romin.model.UserData;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;

/** Jobs 25-27: the charging menu, heart refills, VIP / VVIP plans, the plan check on home, the remaining screens. */
public class PurchaseTest extends RominTestBase {
    /**
     * One hour in milliseconds, used to back-date purchase times.
     */
    private static final long HOUR = 3600 * 1000L;

    private HomeFragmentActivity open(UserData user) {
        // The user is written using the value signIn returns, and home is then opened fresh for
        // it.
        db().child("users").child(user.getUid()).setValue(signIn(user));
        closeHome();
        return home();
    }

    /** My profile -> refill hearts -> the charging menu -> the given plan row. */
    private HomeFragmentActivity plan(HomeFragmentActivity activity, int row) {
        // The path is the my-profile tab, then refill hearts, then the plan row, with idle after
        // each click.
        click(activity, R.id.login_btn);
        click(activity, R.id.refill_hearts_layout);
        return click(activity, row);
    }

    /**
     * Returns the activity so that clicks can be chained, as in click(click(a, x), y).
     */
    private static HomeFragmentActivity click(HomeFragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        return activity;
    }

    private static UserData stored(String uid) {
        return read(db().child("users").child(uid)).getValue(UserData.class);
    }

    private static DataSnapshot payments(String uid) {
        return read(db().child("PAYMENT_DETAILS").child(uid));
    }

    /** The store holds a purchase made earlier on this device, paid for by this test. */
    private void storeHolds(String sku, String type) {
        setStorePaid(true);
        // Buys the sku with the given type and payload u1 while the store is paid, so the store
        // reports it as held later.
        new BillingService(app).buy(sku, type, "u1");
    }

    private static String text(HomeFragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void heartRefillIsGrantedOnlyWhenPaidAndIsConsumed() {
        HomeFragmentActivity activity = plan(open(user("u1", "Ann", 1, "01/01/1990")), R.id.heart_refill_plan_layout);
        int hearts = stored("u1").getNumberOfHeartsRemaining();
        click(activity, R.id.offer2_layout);
        // Unpaid, the store cancels: the toast reports it, and neither hearts nor payments change.
        assertEquals("Purchase failed User canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(hearts, stored("u1").getNumberOfHeartsRemaining());
        assertEquals(0, payments("u1").getChildrenCount());

        setStorePaid(true);
        click(activity, R.id.offer2_layout);
        // A paid offer2 adds 50 hearts and one PAYMENT_DETAILS child with the heart_refill_50
        // product.
        assertEquals(hearts + 50, stored("u1").getNumberOfHeartsRemaining());
        assertEquals("heart_refill_50", payments("u1").getChildren().iterator().next().getValue(PaymentData.class).getProductId());
        assertEquals("50 hearts have been added.", dialogMessage());

        // Consumed: buying it again goes to the store again, which answers unpaid.
        click(click(activity, R.id.heart_refill_plan_layout), R.id.offer2_layout);
        assertEquals(hearts + 50, stored("u1").getNumberOfHeartsRemaining());
        assertEquals(1, payments("u1").getChildrenCount());
    }

    @Test
    public void refillPaidEarlierButNotConsumedIsConsumedWhenTheStoreAnswersAlreadyOwned() {
        HomeFragmentActivity activity = plan(open(user("u1", "Ann", 1, "01/01/1990")), R.id.heart_refill_plan_layout);
        int hearts = stored("u1").getNumberOfHeartsRemaining();
        storeHolds("heart_refill_20", "inapp");
        click(activity, R.id.offer1_layout); // unpaid, the store answers 7: item already owned
        // The owned refill is granted and recorded as if just bought, then consumed, so buying it
        // again adds nothing.
        assertEquals(hearts + 20, stored("u1").getNumberOfHeartsRemaining());
        assertEquals("heart_refill_20", payments("u1").getChildren().iterator().next().getValue(PaymentData.class).getProductId());
        click(click(activity, R.id.heart_refill_plan_layout), R.id.offer1_layout);
        assertEquals(hearts + 20, stored("u1").getNumberOfHeartsRemaining());
    }

    @Test
    public void vipPlanIsGrantedOnlyWhenPaidAndThenReportedAsAlreadySubscribed() {
        HomeFragmentActivity activity = plan(open(user("u1", "Ann", 1, "01/01/1990")), R.id.vip_plan_layout);
        int hearts = stored("u1").getNumberOfHeartsRemaining();
        click(activity, R.id.offer2_layout);
        // Unpaid there is no plan: the premium type stays NORMAL and no PREMIUM_USERS entry
        // appears.
        assertEquals(UserData.PREMIUMTYPE.NORMAL.ordinal(), stored("u1").getPremiumType());
        assertNull(read(db().child("PREMIUM_USERS").child("u1")).getValue());

        setStorePaid(true);
        click(activity, R.id.offer2_layout);
        // A paid offer2 is the 3-month VIP: premium type VIP3, 15 extra hearts, and
        // PREMIUM_USERS/u1/<sku> holding the payment's purchase time.
        assertEquals(UserData.PREMIUMTYPE.VIP3.ordinal(), stored("u1").getPremiumType());
        assertEquals(hearts + 15, stored("u1").getNumberOfHeartsRemaining());
        PaymentData payment = payments("u1").getChildren().iterator().next().getValue(PaymentData.class);
        assertEquals("romin_vip_3_month", payment.getProductId());
        assertEquals(payment.getPurchaseTime(), (long) read(db().child("PREMIUM_USERS").child("u1").child("romin_vip_3_month")).getValue(Long.class));
        assertEquals("You now have Romin VIP for 3 month(s).", dialogMessage());

        // The already-subscribed message gives the purchase date as dd/MM/yyyy in the default
        // locale.
        String already = "You already have Romin VIP for 3 month(s), bought on " + new SimpleDateFormat("dd/MM/yyyy").format(payment.getPurchaseTime()) + ".";
        click(activity, R.id.vip_plan_layout); // opening the plans again
        assertEquals(already, dialogMessage());
        // Reset so that the next check sees the dialog caused by the store's answer, not the one
        // just shown.
        ShadowAlertDialog.reset();
        click(activity, R.id.offer2_layout); // the store answers 7: already owned
        assertEquals(already, dialogMessage());
        // The screen stays on ChargingFragment, and no second payment is written.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ChargingFragment);
        assertEquals(1, payments("u1").getChildrenCount());
    }

    @Test
    public void vvipPlanIsGrantedOnlyWhenPaid() {
        HomeFragmentActivity activity = plan(open(user("u1", "Ann", 1, "01/01/1990")), R.id.vvip_plan_layout);
        // content_layout is the VVIP offer row; unpaid, clicking it changes nothing.
        click(activity, R.id.content_layout);
        assertEquals(UserData.PREMIUMTYPE.NORMAL.ordinal(), stored("u1").getPremiumType());
        assertEquals(0, payments("u1").getChildrenCount());

        setStorePaid(true);
        click(activity, R.id.content_layout);
        assertEquals(UserData.PREMIUMTYPE.VVIP.ordinal(), stored("u1").getPremiumType());
        PaymentData payment = payments("u1").getChildren().iterator().next().getValue(PaymentData.class);
        assertEquals("romin_vvip_1_month", payment.getProductId());
        assertEquals(payment.getPurchaseTime(), (long) read(db().child("PREMIUM_USERS").child("u1").child("romin_vvip_1_month")).getValue(Long.class));
        assertEquals("You now have Romin VVIP for 1 month(s).", dialogMessage());
    }

    @Test
    public void homeDropsAPlanTheStoreDoesNotHoldAndKeepsAHeldOne() {
        UserData user = user("u1", "Ann", 1, "01/01/1990");
        user.setPremiumType(UserData.PREMIUMTYPE.VIP1.ordinal());
        // VIP1 is stored but the store holds no VIP1 purchase, so opening home through logo_layout
        // resets the plan to NORMAL.
        HomeFragmentActivity activity = click(open(user), R.id.logo_layout);
        assertEquals(UserData.PREMIUMTYPE.NORMAL.ordinal(), stored("u1").getPremiumType());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof HomeFragment);

        user.setPremiumType(UserData.PREMIUMTYPE.VVIP.ordinal());
        storeHolds("romin_vvip_1_month", "subs");
        // A held VVIP bought 50 hours ago: that is 2 days and 2 hours, and the expected 27 days
        // fits a 30-day month with the partial day dropped.
        db().child("PREMIUM_USERS").child("u1").child("romin_vvip_1_month").setValue(System.currentTimeMillis() - 50 * HOUR);
        activity = click(open(user), R.id.logo_layout);
        assertEquals(UserData.PREMIUMTYPE.VVIP.ordinal(), stored("u1").getPremiumType());
        assertEquals("27 days left", text(activity, R.id.days_left_tv));
    }

    @Test
    public void remainingVipShowsDaysLeftStartMonthPlacesAndHearts() {
        UserData user = user("u1", "Ann", 1, "01/01/1990");
        user.setPremiumType(UserData.PREMIUMTYPE.VIP3.ordinal());
        storeHolds("romin_vip_3_month", "subs");
        // Bought 36 hours back: 90 days minus 1.5 gives 88 whole days left for the 3-month plan,
        // by the same count.
        long bought = System.currentTimeMillis() - 36 * HOUR;
        db().child("PREMIUM_USERS").child("u1").child("romin_vip_3_month").setValue(bought);
        db().child("users_locations").child("u1").setValue(Arrays.asList(new PlaceData("Home", "1 Main St", 1, 2, "p1"),
                new PlaceData("Work", "2 Main St", 3, 4, "p2")));
        HomeFragmentActivity activity = click(open(user), R.id.logo_layout);
        assertEquals("88 days left", text(activity, R.id.days_left_tv));
        // The start month is the purchase month's full name in the default locale.
        assertEquals("Started in " + new SimpleDateFormat("MMMM").format(bought), text(activity, R.id.started_month_tv));
        assertEquals("D-2", text(activity, R.id.month_benefits_tv));
        // Two saved places against the VIP limit of 3.
        assertEquals("2/3", text(activity, R.id.location_rate_tv));
        // The double heart rate shows the stored hearts capped at 15, out of 15.
        assertEquals(Math.min(15, stored("u1").getNumberOfHeartsRemaining()) + "/15", text(activity, R.id.double_heart_rate_tv));
    }
}
