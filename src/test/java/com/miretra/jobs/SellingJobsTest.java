/*
 * Drives the posting flow end to end through real activities under Robolectric, then checks what
 * lands in LocalBackend's store. Each test starts the app, usually logs in through SellerSteps,
 * walks the Sell tab's category rows into PostAdActivity and fills its ViewPager stages; the
 * quick-post test instead launches NewPostAdActivity directly. The private helpers chain screen
 * hops: a click opens a screen, AppHost.follow fetches it, and SellerSteps.returnResult hands its
 * result back to the opener. Idles and waitFor polls sit after each hop so that posted work has
 * run before the next lookup or assertion.
 */
package com.miretra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.AfterPostActivity;
import com.miretra.activities.CameraTakePhotosActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.activities.NewPostAdActivity;
import com.miretra.activities.PostAdActivity;
import com.miretra.standin.BackendStore;
import com.miretra.standin.LocalBackend;
import com.miretra.utils.PhotosPostAdManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Posting items: the Sell tab's form with the checks it makes before publishing, and the
 * quick photo post. Drawn with native graphics, as the start command draws, so the photos
 * are decoded for real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {PlacesGeocoderShadow.class, BackgroundFilterShadow.class})
public class SellingJobsTest {

    // Runs before every test. It grants camera and storage up front for the photo steps. The
    // Lisbon entry is registered here because chooseLisbon types "Lisb" and clicks the "Lisbon,
    // Portugal" suggestion.
    @Before
    public void setUp() throws Exception {
        SellerSteps.freshProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The latitude given here, 38.7223, is what postsACarFromTheSellTab reads back from the
        // stored item, within 0.001.
        PlacesGeocoderShadow.addPlace("Lisbon, Portugal", "Lisbon", "PT", 38.7223, -9.1393);
    }

    /** A car with a photo, brand, model and attributes, posted from the Sell tab. */
    @Test
    public void postsACarFromTheSellTab() throws Exception {
        MainActivityWithFooter home = SellerSteps.startApp();
        // The returned user's idNum is compared with the stored item's sellerId at the end.
        BackendStore.StoredUser seller = SellerSteps.logIn(home, "+351910000001");
        PostAdActivity post = openFormIn(home, "Vehicles", "Cars");

        // Stage 1: a picture taken with the camera.
        post.findViewById(R.id.btn_take_pic).performClick();
        // AppHost.follow gives the activity that the given one started. Every screen opened by a
        // click is fetched this way.
        Activity camera = AppHost.follow(post);
        ViewGroup cameraView = (ViewGroup) ((CameraTakePhotosActivity) camera).getSupportFragmentManager()
                .findFragmentByTag("Camera").getView();
        // The camera fragment's child at index 1 is clicked to take the picture. The wait then
        // polls for up to 10000 ms until the photo manager counts exactly one image.
        cameraView.getChildAt(1).performClick();
        assertTrue(AppHost.waitFor(() -> PhotosPostAdManager.getInstance().getImagesCount() == 1, 10000));
        camera.findViewById(R.id.done_btn).performClick();
        // The camera's result is handed back to the form before the title stage is filled.
        SellerSteps.returnResult(camera);

        // Stages 2 and 3: title and price.
        next(post, 1, R.id.title_edit_text, "Toyota Corolla 2015");
        // Pager index 0 is the photo stage, so the title and price sit at indices 1 and 2.
        next(post, 2, R.id.edit_text_price, "9500");

        // Stage 4: description, brand and model, then each attribute's selector in turn.
        View last = stage(post, 3);
        ((EditText) last.findViewById(R.id.item_description)).setText("One owner, always in a garage");
        // Row 0 of the attribute list opens the brand selector. The later rows are answered in the
        // order the form opens their screens.
        RecyclerView attributes = last.findViewById(R.id.verticals_listview);
        attributes.getChildAt(0).performClick();
        Activity brands = AppHost.follow(post);
        SellerSteps.clickListItem((ListView) brands.findViewById(R.id.carbrand_listview), "Toyota");
        Activity models = AppHost.follow(brands);
        SellerSteps.clickListItem((ListView) models.findViewById(R.id.carmodel_listview), "Corolla");
        // Two returnResult calls, one per selector screen opened above (models, then brands),
        // carry the chosen model back to the form.
        SellerSteps.returnResult(SellerSteps.returnResult(models));
        // The form opens one screen per remaining attribute: Year and kilometres are typed, while
        // fuel and gearbox are picked. The calls must keep this order, because each follow takes
        // whatever screen the form has just started.
        type(AppHost.follow(post), "2015");
        type(AppHost.follow(post), "120000");
        pick(AppHost.follow(post), "Diesel");
        pick(AppHost.follow(post), "Manual");
        // The attribute rows' texts alternate label and chosen value. The labels are kept exactly
        // as the app shows them.
        assertEquals("[M71Y2E, Toyota Corolla, Year, 2015, ML5343, 120000, Fuel, Diesel, Gearbox, Manual]",
                AppHost.texts(attributes).toString());
        chooseLisbon(post, last);

        // Next on the last stage publishes; being logged in, the form goes straight to
        // AfterPostActivity.
        last.findViewById(R.id.btn_next).performClick();
        Activity after = AppHost.follow(post);
        assertTrue(after instanceof AfterPostActivity);
        // Polls for up to 20 s, since the item reaches the store after the screen change.
        assertTrue(AppHost.waitFor(() -> LocalBackend.store().items().size() == 1, 20000));
        BackendStore.StoredItem item = LocalBackend.store().items().get(0);
        assertEquals(seller.idNum, item.sellerId);
        assertEquals("Toyota Corolla 2015", item.title);
        assertEquals("9500", item.price);
        assertEquals("One owner, always in a garage", item.description);
        // 15 is the taxonomy the Vehicles > Cars route ends on.
        assertEquals(15, item.taxonomyId);
        assertEquals(1, item.photos.size());
        assertEquals(Long.valueOf(10), item.brandId);
        assertEquals(Long.valueOf(11), item.modelId);
        // Copying into a TreeMap orders the fields by key, so the string comparison does not
        // depend on the map's iteration order.
        assertEquals("{field1=2015, field2=120000, field3=Diesel, field4=Manual}",
                new java.util.TreeMap<>(item.fields).toString());
        assertEquals(38.7223, item.latitude, 0.001);

        // Done goes home, where the nearby search lists the car; the profile lists it as mine.
        after.findViewById(R.id.btn_done).performClick();
        // Kept final so the waitFor lambdas below can read it.
        final Activity main = AppHost.follow(after);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(main).contains("Toyota Corolla 2015"), 20000));
        // Switching to the profile tab keeps the same activity, so the same main is polled again.
        SellerSteps.selectTab(main, R.id.action_profile);
        assertTrue(AppHost.waitFor(() -> AppHost.texts(main).contains("Toyota Corolla 2015"), 20000));
    }

    /**
     * The form's checks: a title under 3 characters, a missing price, and a form without place or
     * the category's mandatory attributes each keep the user on the stage; nothing is posted.
     */
    @Test
    public void formRefusesShortTitleMissingPriceAndPlace() throws Exception {
        MainActivityWithFooter home = SellerSteps.startApp();
        SellerSteps.logIn(home, "+351910000002");
        PostAdActivity post = openFormIn(home, "Vehicles", "Cars");
        // Posting without pictures moves past the photo stage; the 200 ms idle lets the pager
        // settle on stage 1.
        post.findViewById(R.id.btn_offer_without_pics).performClick();
        AppHost.idle(200);

        // "ab" has 2 characters, one short of the minimum of 3, so the pager stays at 1.
        // String.valueOf turns the CharSequence error into a String that can be compared.
        next(post, 1, R.id.title_edit_text, "ab");
        ViewPager pager = post.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(post.getString(R.string.MHLAKI),
                String.valueOf(((EditText) stage(post, 1).findViewById(R.id.title_edit_text)).getError()));
        next(post, 1, R.id.title_edit_text, "Fiat Punto");
        assertEquals(2, pager.getCurrentItem());

        // An empty price keeps the pager at 2 and sets the price field's error.
        next(post, 2, R.id.edit_text_price, "");
        assertEquals(2, pager.getCurrentItem());
        assertEquals(post.getString(R.string.MYCA14),
                String.valueOf(((EditText) stage(post, 2).findViewById(R.id.edit_text_price)).getError()));
        next(post, 2, R.id.edit_text_price, "1500");
        assertEquals(3, pager.getCurrentItem());

        View last = stage(post, 3);
        // With no place and none of the required attributes, Next is refused: the status text and
        // a toast report it, and the pager stays at index 3.
        last.findViewById(R.id.btn_next).performClick();
        AppHost.idle(300);
        assertEquals(3, pager.getCurrentItem());
        assertEquals(post.getString(R.string.MHOCZZ), ((TextView) last.findViewById(R.id.location_status_text)).getText().toString());
        // The refusal names the attributes still missing (their labels from verticals.json).
        assertEquals(post.getString(R.string.MPDSYV).replace(":1", "Year, ML5343"), ShadowToast.getTextOfLatestToast());

        // With the place chosen, the year and kilometres still missing keep the form open.
        chooseLisbon(post, last);
        // Second try, now with Lisbon chosen; the attributes still missing keep the form on stage
        // 3.
        last.findViewById(R.id.btn_next).performClick();
        AppHost.idle(300);
        assertEquals(3, pager.getCurrentItem());
        // No started activity means neither the login nor the after-post screen was opened.
        assertNull(shadowOf(post).peekNextStartedActivity());
        assertTrue(LocalBackend.store().items().isEmpty());
    }

    /** A price with cents (the field takes decimals) passes its stage like a whole one. */
    @Test
    public void priceWithCentsPassesItsStage() throws Exception {
        MainActivityWithFooter home = SellerSteps.startApp();
        SellerSteps.logIn(home, "+351910000002");
        PostAdActivity post = openFormIn(home, "Home", "Furniture", "Sofas");
        post.findViewById(R.id.btn_offer_without_pics).performClick();
        AppHost.idle(200);
        next(post, 1, R.id.title_edit_text, "Grey corner sofa");
        // "249.50" passes the same check as "250" does in the visitor test, reaching index 3.
        next(post, 2, R.id.edit_text_price, "249.50");
        assertEquals(3, ((ViewPager) post.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /**
     * For a visitor: publishing opens the sign-in first (Account Kit by e-mail), and once the
     * login completes the item is published under the new account.
     */
    @Test
    public void publishingAsAVisitorSignsInFirst() throws Exception {
        MainActivityWithFooter home = SellerSteps.startApp();
        // No logIn call here, so the form is filled as a visitor.
        PostAdActivity post = openFormIn(home, "Home", "Furniture", "Sofas");
        post.findViewById(R.id.btn_offer_without_pics).performClick();
        AppHost.idle(200);
        next(post, 1, R.id.title_edit_text, "Grey corner sofa");
        next(post, 2, R.id.edit_text_price, "250");
        View last = stage(post, 3);
        chooseLisbon(post, last);
        last.findViewById(R.id.btn_next).performClick();
        // Publishing as a visitor starts the login screen instead of posting, as the empty store
        // below confirms.
        Activity login = AppHost.follow(post);
        assertTrue(login instanceof MiretraLoginActivity);
        assertTrue(LocalBackend.store().items().isEmpty());

        // The login choices live in a dialog's window, so the button is looked up under that
        // window's decor view, not under the activity's content.
        View dialog = ((MiretraLoginActivity) login).getLoginDialog().getDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.email_button_account_kit).performClick();
        Activity accountKit = AppHost.follow(login);
        // The e-mail screen's form is the first child of its content view. Its child 0 takes the
        // address and child 1 submits it.
        ViewGroup form = (ViewGroup) ((ViewGroup) accountKit.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("carla@example.com");
        form.getChildAt(1).performClick();
        // Returning the result to the login screen completes the login; the pending item is then
        // published under the new account.
        SellerSteps.returnResult(accountKit);

        assertTrue(AppHost.waitFor(() -> LocalBackend.store().items().size() == 1, 20000));
        BackendStore.StoredItem item = LocalBackend.store().items().get(0);
        assertEquals("Grey corner sofa", item.title);
        // The item's seller must be the account created for the e-mail typed above.
        assertEquals(LocalBackend.store().findUserByEmailOrPhone("carla@example.com").idNum, item.sellerId);
        assertTrue(item.photos.isEmpty());
        assertTrue(login.isFinishing());
        // Following the form now gives the after-post screen, which is opened once the login has
        // finished.
        assertTrue(AppHost.follow(post) instanceof AfterPostActivity);
    }

    /** One photo posted at once, then its price and title added on the congrats screen. */
    @Test
    public void quickPostsAPhotoThenAddsPriceAndTitle() throws Exception {
        MainActivityWithFooter home = SellerSteps.startApp();
        BackendStore.StoredUser seller = SellerSteps.logIn(home, "+351910000003");
        // The quick post opens straight on its camera fragment, with no category or stages.
        NewPostAdActivity quick = AppHost.launch(NewPostAdActivity.class, new Intent(home, NewPostAdActivity.class));
        ViewGroup cameraView = (ViewGroup) quick.getSupportFragmentManager().findFragmentByTag("Camera").getView();
        // Clicking child 1 takes one photo. That alone creates the item, with no title or price
        // yet.
        cameraView.getChildAt(1).performClick();
        assertTrue(AppHost.waitFor(() -> LocalBackend.store().items().size() == 1, 20000));
        BackendStore.StoredItem item = LocalBackend.store().items().get(0);
        assertEquals(seller.idNum, item.sellerId);
        assertEquals(1, item.photos.size());

        View congrats = quick.findViewById(R.id.congrats_frame);
        // Waits for up to 10 s until the congrats frame holds its done button.
        AppHost.waitFor(() -> congrats.findViewById(R.id.done_btn) != null, 10000);
        ((EditText) congrats.findViewById(R.id.postad_price)).setText("45");
        ((EditText) congrats.findViewById(R.id.postad_title)).setText("Desk lamp");
        congrats.findViewById(R.id.done_btn).performClick();
        // The wait watches the same item object read from the store earlier, so it ends once its
        // title field becomes "Desk lamp".
        assertTrue(AppHost.waitFor(() -> "Desk lamp".equals(item.title), 20000));
        assertEquals("45", item.price);
        // The wait's result is not checked; the assertion on the next line checks the finishing
        // state itself.
        AppHost.waitFor(quick::isFinishing, 10000);
        assertTrue(quick.isFinishing());
    }

    /** The Sell tab's category route: the rows down to the category, which opens the form. */
    private static PostAdActivity openFormIn(MainActivityWithFooter home, String... path) {
        // The Sell tab is selected first, so the start-with-category button exists in home's
        // views.
        SellerSteps.selectTab(home, R.id.action_sell);
        home.findViewById(R.id.btn_start_with_category).performClick();
        AppHost.idle(200);
        RecyclerView categories = home.findViewById(R.id.postad_taxonomies_list);
        // Each name is clicked on the same list, one per level, for example "Vehicles" then
        // "Cars". The last click starts the form, which follow then returns.
        for (String category : path) {
            SellerSteps.clickRow(categories, category);
        }
        return (PostAdActivity) AppHost.follow(home);
    }

    /** Types into a stage's field and presses its next button. */
    private static void next(PostAdActivity post, int stage, int field, String text) {
        ((EditText) stage(post, stage).findViewById(field)).setText(text);
        // The stage's view is fetched again rather than reused, and its Next button is pressed.
        // The 300 ms idle lets the pager change page or show the field error.
        stage(post, stage).findViewById(R.id.btn_next).performClick();
        AppHost.idle(300);
    }

    // Gives the view of the pager page at index, asking the adapter for that page's fragment. The
    // tests use 0 to 3 for the photo, title, price and last stages.
    private static View stage(PostAdActivity post, int index) {
        ViewPager pager = post.findViewById(R.id.viewpager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** An attribute typed in its input screen. */
    private static void type(Activity input, String text) {
        ((EditText) input.findViewById(R.id.user_input)).setText(text);
        // The done button is pressed and the screen idled before the result is returned to the
        // form.
        input.findViewById(R.id.done_btn).performClick();
        AppHost.idle(200);
        SellerSteps.returnResult(input);
    }

    /** An attribute picked from its list screen. */
    private static void pick(Activity list, String value) {
        // The value is picked by its text in the screen's list, and the screen's result is
        // returned to the form.
        SellerSteps.clickListItem((ListView) list.findViewById(R.id.verticals_listview), value);
        SellerSteps.returnResult(list);
    }

    /** The manual place: "Lisb" typed in the place search, then its suggestion. */
    private static void chooseLisbon(FragmentActivity post, View last) throws Exception {
        // The manual location button opens the place search as a separate activity.
        last.findViewById(R.id.location_manual).performClick();
        Activity places = AppHost.follow(post);
        ((EditText) places.findViewById(R.id.edit_text_location)).setText("Lisb");
        // Suggestions may arrive after the typing, so the list is polled for up to 10 s until it
        // has at least one row.
        RecyclerView suggestions = places.findViewById(R.id.list_locations_autocomplete);
        AppHost.waitFor(() -> suggestions.getAdapter().getItemCount() > 0, 10000);
        SellerSteps.clickRow(suggestions, "Lisbon, Portugal");
        // The places screen finishes after a pick; its result is returned only then, so the form
        // receives the place.
        AppHost.waitFor(places::isFinishing, 10000);
        SellerSteps.returnResult(places);
    }
}
