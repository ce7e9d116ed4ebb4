/*
 * Tests the game hub and its item store, and holds helpers that other test classes use;
 * GameSingleTest uses OpenGame, List, Until and Text. Device readies permissions, storage, a
 * device id from a fixed ANDROID_ID, and a fresh copy of the battle song database. OpenGame adds a
 * login and starts GameActivity, and waits until the battle list (type 8) and the store list (type
 * 11) have rows. List finds a page's ListView by the fragment's list type, Shown checks the
 * topmost dialog's type, and Idle and Until drive the main looper in real time. Tests read
 * balances from the hub's text views and cross-check them with GlobalDefine's stored counts,
 * starting from a first visit's seed of 5 rubies and 1,000,000 coins.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.OttConnectTest.Login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;


import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.BattleItemData;
import net.nordalor.karaoke.db.KaraokeBattleSongDBHelper;
import net.nordalor.karaoke.ui.activity.GameActivity;
import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.dialog.ItemStoreDialog;
import net.nordalor.karaoke.ui.dialog.KcoinStoreDialog;
import net.nordalor.karaoke.ui.dialog.LackDialog;
import net.nordalor.karaoke.ui.dialog.MailboxDialog;
import net.nordalor.karaoke.ui.dialog.RubyStoreDialog;
import net.nordalor.karaoke.ui.dialog.SettingDialog;
import net.nordalor.karaoke.ui.fragment.BattleSongListFragment;
import net.nordalor.karaoke.util.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The game hub (GameActivity) and its item store; with the helpers the Game and Battle tests share. */
@RunWith(RobolectricTestRunner.class)
public class GameHubTest {
    @BeforeClass
    public static void Hosts() throws Exception {
        AppRunner.StartHosts();
    }

    /** The device as the app's start leaves it: permissions, storage, device id, the game song DB copied from the bundle. */
    static Application Device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner.PrepareDevice();
        // a device has its ANDROID_ID, from which the app makes its device id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Runs after ANDROID_ID is set, so the device id is made from that fixed value.
        KaraokeDefine.GenerateDeviceUUID(app);
        // The helper's instance is closed before CopyDB writes the database file, so later use
        // opens the fresh copy rather than an instance left from an earlier test.
        KaraokeBattleSongDBHelper.CloseInstance();
        Utils.CopyDB(app, KaraokeBattleSongDBHelper.DATABASE_NAME, GlobalDefine.GetDatabaseDirectory(app) + File.separator + KaraokeBattleSongDBHelper.DATABASE_NAME);
        // Starting the ads count at 0 gives every test the same ads state.
        GlobalDefine.SetAdsPlayCount(0);
        return app;
    }

    /** Opens the game hub as HomeActivity's game button does, logged in with a valid ticket. */
    static GameActivity OpenGame(AppRunner runner) throws Exception {
        Application app = Device();
        Login(app, "0811111111", "ticket1234");
        GlobalDefine.SetCurrentSongMode(1);
        GameActivity game = runner.Start(new Intent(app, GameActivity.class));
        // Both lists must have child views because tests click rows through getChildAt, which only
        // sees rows that have been laid out.
        Until("game lists filled", () -> List(game, 8).getChildCount() > 0 && List(game, 11).getChildCount() > 0, Duration.ofSeconds(10));
        return game;
    }

    /** The list of one hub page: 8 battle, 9 single, 10 ranking, 11 item store. */
    static ListView List(GameActivity game, int listType) {
        // Only a fragment with a view counts. A matching fragment whose view is not yet created is
        // skipped, and if nothing matches, the test fails with the requested type in the message.
        for (Fragment fragment : game.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BattleSongListFragment && ((BattleSongListFragment) fragment).GetListType() == listType && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.listview_fragment_song_list);
            }
        }
        throw new AssertionError("no list of type " + listType);
    }

    static String Text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String Text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The dialog on top, of the given type. */
    static <T extends Dialog> T Shown(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message names the dialog actually on top, so a wrong dialog fails readably. A dialog
        // of the right type that has been dismissed also fails, because isShowing is checked.
        assertTrue("expected " + type.getSimpleName() + ", shown: " + dialog, type.isInstance(dialog) && dialog.isShowing());
        return type.cast(dialog);
    }

    static void Idle(long millis) throws InterruptedException {
        // The duration is measured in wall-clock time. Each round moves the looper's clock 50 ms
        // and sleeps 10 ms, so background threads get real time while simulated time runs up to
        // five times faster. The do-while runs at least one round, even for 0 ms.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    static void Until(String what, BooleanSupplier done, Duration timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout.toMillis();
        // The condition is checked before every round, so one that is already true returns without
        // idling. The wall-clock timeout is tested only after a false result.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void hubShowsBalancesTabsStoresMailboxAndSettings() throws Exception {
        GameActivity game = OpenGame(new AppRunner());
        Context app = game.getApplicationContext();
        // a first visit seeds the game points: 5 rubies (full), 1,000,000 coins
        assertEquals("0811111111", Text(game, R.id.text_activity_game_profile_nickname));
        assertEquals("5", Text(game, R.id.text_game_myinfo_heart_count));
        assertEquals("MAX", Text(game, R.id.text_game_myinfo_heart_remain_time));
        assertEquals("1000000", Text(game, R.id.text_game_myinfo_kcoin));

        game.findViewById(R.id.layout_activity_game_tab_store).performClick();
        // The store tab selects page 3 of the pager, and the store list offers 8 items.
        assertEquals(3, ((ViewPager) game.findViewById(R.id.view_pager_activity_home)).getCurrentItem());
        assertEquals(8, List(game, 11).getAdapter().getCount());

        // ruby store: 1,000 coins buy a ruby
        game.findViewById(R.id.layout_activity_game_ruby).performClick();
        Shown(RubyStoreDialog.class).findViewById(R.id.btn_dialog_store_bycoin).performClick();
        assertEquals("6", Text(game, R.id.text_game_myinfo_heart_count));
        assertEquals("999000", Text(game, R.id.text_game_myinfo_kcoin));
        Shown(RubyStoreDialog.class).findViewById(R.id.btn_dialog_ruby_store_cancel).performClick();

        // coin store: the free charge adds 10,000; the paid ones are not offered yet
        game.findViewById(R.id.layout_activity_game_kcoin).performClick();
        KcoinStoreDialog coins = Shown(KcoinStoreDialog.class);
        // The first paid option only shows the coming-soon toast and leaves 999,000 coins. The
        // free charge then gives 999,000 + 10,000 = 1,009,000.
        coins.findViewById(R.id.btn_dialog_kcoin_charge_option1).performClick();
        assertEquals(game.getString(R.string.fragment_battle_song_list_service_coming_soon), ShadowToast.getTextOfLatestToast());
        coins.findViewById(R.id.btn_dialog_kcoin_charge_option_free).performClick();
        assertEquals("1009000", Text(game, R.id.text_game_myinfo_kcoin));
        coins.findViewById(R.id.btn_dialog_kcoin_store_cancel).performClick();

        game.findViewById(R.id.img_activity_game_mailbox).performClick();
        // The mailbox is expected to hold two messages.
        assertEquals(2, ((ListView) Shown(MailboxDialog.class).findViewById(R.id.lv_messagebox)).getAdapter().getCount());
        Shown(MailboxDialog.class).findViewById(R.id.btn_dialog_mailbox_cancel).performClick();

        // settings: item counts, and the reset back to the starting points
        game.findViewById(R.id.layout_activity_game_info_setting).performClick();
        SettingDialog settings = Shown(SettingDialog.class);
        assertEquals("5", Text(settings, R.id.tv_battle_item_value_star));
        // The reset returns rubies to 5 but coins to 10,000, not to the first visit's 1,000,000.
        // The stored count is checked as well as the label.
        settings.findViewById(R.id.btn_dialog_setting_reset).performClick();
        assertEquals("5", Text(game, R.id.text_game_myinfo_heart_count));
        assertEquals("10000", Text(game, R.id.text_game_myinfo_kcoin));
        assertEquals(10000, GlobalDefine.GetKcoinCnt(app));
    }

    @Test
    public void gameButtonNeedsALogin() throws Exception {
        Application app = Device();
        GlobalDefine.SetLogout(app);
        GlobalDefine.ClearSavedLoginData(app);
        AppRunner runner = new AppRunner();
        HomeActivity home = runner.Start(new Intent(app, HomeActivity.class));
        home.findViewById(R.id.floating_btn_activity_home).performClick();
        // The short idle gives the click time to post its toast before it is read.
        Idle(200);
        assertEquals(home.getString(R.string.toast_msg_need_login), ShadowToast.getTextOfLatestToast());
        // The loop drains every intent the application started, so a GameActivity start anywhere
        // in the queue fails the test.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNotEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void itemStoreBuysWithCoinsAndRubies() throws Exception {
        GameActivity game = OpenGame(new AppRunner());
        Context app = game.getApplicationContext();
        game.findViewById(R.id.layout_activity_game_tab_store).performClick();

        // the store's items are priced in coins: the star costs 500
        List(game, 11).getChildAt(0).performClick();
        ItemStoreDialog star = Shown(ItemStoreDialog.class);
        assertEquals("X 500", Text(star, R.id.tv_dialog_item_store_price_value));
        // Each click buys one star and keeps the dialog open: two stars at 500 each take 1,000,000
        // to 999,000 and the 5 stars to 7. The dialog's owned-count line updates to 7 as well.
        star.findViewById(R.id.btn_dialog_item_store_buy).performClick();
        star.findViewById(R.id.btn_dialog_item_store_buy).performClick();
        assertEquals("999000", Text(game, R.id.text_game_myinfo_kcoin));
        assertEquals(999000, GlobalDefine.GetKcoinCnt(app));
        assertEquals(7, GlobalDefine.GetBattleItemStarCnt(app));
        assertEquals(String.format(game.getString(R.string.battle_item_have), 7), Text(star, R.id.tv_dialog_item_store_my_item_value));
        star.findViewById(R.id.btn_dialog_item_store_cancel).performClick();

        // a ruby-priced item; with 6 rubies (one bought with coins) a 2-ruby price leaves 4
        // and starts the half-hour refill countdown
        game.findViewById(R.id.layout_activity_game_ruby).performClick();
        // The coin-bought ruby takes coins from 999,000 to 998,000 and rubies from 5 to 6. The
        // 2-ruby UFO then leaves 4 rubies and adds one UFO to the starting count, for 6.
        Shown(RubyStoreDialog.class).findViewById(R.id.btn_dialog_store_bycoin).performClick();
        Shown(RubyStoreDialog.class).dismiss();
        // Calling OnBattleItem directly opens the item dialog for a ruby-priced item, a price type
        // that the store list's rows do not offer.
        game.OnBattleItem(new BattleItemData(BattleItemData.BATTLE_ITEM_CODE_UFO, R.drawable.img_store_list_ufo, game.getString(R.string.battle_item_ufo),
                game.getString(R.string.battle_item_desc_ufo), BattleItemData.BATTLE_ITEM_PRICE_TYPE_RUBY, 2));
        Shown(ItemStoreDialog.class).findViewById(R.id.btn_dialog_item_store_buy).performClick();
        assertEquals("4", Text(game, R.id.text_game_myinfo_heart_count));
        assertEquals(4, GlobalDefine.GetRubyCnt(app));
        assertEquals(6, GlobalDefine.GetBattleItemUfoCnt(app));
        assertEquals(998000, GlobalDefine.GetKcoinCnt(app));
        // Idle(1500) allows at most about 150 rounds of 50 ms, or up to 7.5 s of looper time. A
        // half-hour countdown therefore still reads 29 and some seconds.
        Idle(1500);
        assertTrue(Text(game, R.id.text_game_myinfo_heart_remain_time), Text(game, R.id.text_game_myinfo_heart_remain_time).startsWith("29:"));
    }

    @Test
    public void itemStoreRefusesWhenTheBalanceIsShort() throws Exception {
        GameActivity game = OpenGame(new AppRunner());
        Context app = game.getApplicationContext();
        // With 499 coins, buying the row-1 item brings up the coin lack dialog. Neither the
        // balance nor that item's count of 5 changes.
        GlobalDefine.SetKcoinCnt(app, 499);
        game.findViewById(R.id.layout_activity_game_tab_store).performClick();
        List(game, 11).getChildAt(1).performClick();
        Shown(ItemStoreDialog.class).findViewById(R.id.btn_dialog_item_store_buy).performClick();
        LackDialog lack = Shown(LackDialog.class);
        assertEquals(game.getString(R.string.lack_dialog_title_kcoin), Text(lack, R.id.tv_dialog_lack_item_title));
        assertEquals(499, GlobalDefine.GetKcoinCnt(app));
        assertEquals(5, GlobalDefine.GetBattleItemRemoveCnt(app));
        lack.findViewById(R.id.iv_dialog_lack_ok).performClick();

        // three rubies for a four-ruby item: the lack dialog's OK leads to the ruby store
        GlobalDefine.SetRubyCnt(app, 3);
        game.OnBattleItem(new BattleItemData(BattleItemData.BATTLE_ITEM_CODE_LOCK, R.drawable.img_store_list_lock, game.getString(R.string.battle_item_lock),
                game.getString(R.string.battle_item_desc_lock), BattleItemData.BATTLE_ITEM_PRICE_TYPE_RUBY, 4));
        Shown(ItemStoreDialog.class).findViewById(R.id.btn_dialog_item_store_buy).performClick();
        lack = Shown(LackDialog.class);
        assertEquals(game.getString(R.string.lack_dialog_title_ruby), Text(lack, R.id.tv_dialog_lack_item_title));
        assertEquals(3, GlobalDefine.GetRubyCnt(app));
        assertEquals(5, GlobalDefine.GetBattleItemLockCnt(app));
        lack.findViewById(R.id.iv_dialog_lack_ok).performClick();
        assertFalse(lack.isShowing());
        Shown(RubyStoreDialog.class);
    }
}
