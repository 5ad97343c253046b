/*
 * Covers the avatar picker. The grid shows every avatar with the locked ones marked, and choosing
 * an unlocked one returns it to the caller. Choosing a locked one opens the intro dialog, whose
 * review and introduce buttons lead to unlocking. openWithAvatar must run first: it caches the
 * default avatars and starts the picker with a MessageParam holding the current avatar url. It
 * then waits until the unlocked ids have arrived.
 */
package jp.co.lorrivia.cocol.app.writemessage;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;

import java.util.List;

import jp.co.lorrivia.cocol.app.AppTestBase;
import jp.co.lorrivia.cocol.app.R;
import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.helper.AvatarManager;
import jp.co.lorrivia.cocol.app.introduction.IntroductionActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectAvatarTest extends AppTestBase {

    private SelectAvatarActivity select;
    private GridView grid;

    private void openWithAvatar(String avatarUrl) throws Exception {
        // A one-element array lets the callback set a flag that the lambda passed to waitFor can
        // read.
        final boolean[] cached = {false};
        AvatarManager.INSTANCE.cacheDefaultAvatar(() -> cached[0] = true);
        waitFor("the default avatars", () -> cached[0]);
        MessageParam param = new MessageParam();
        param.setAvatarURL(avatarUrl);
        select = start(SelectAvatarActivity.class, new Intent(app, SelectAvatarActivity.class).putExtra("MessageParam", param));
        waitFor("the unlocked avatars", () -> !((List<?>) get(select, "unlockIds")).isEmpty());
        grid = (GridView) select.findViewById(R.id.gridView);
    }

    @Test
    public void anUnlockedAvatarIsReturnedToTheCaller() throws Exception {
        signedInUser();
        openWithAvatar("avatarid:2");
        // Nine avatars; avatarid:2 checks position 1, because grid positions start at 0 and avatar
        // numbers at 1.
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals(1, grid.getCheckedItemPosition());
        // Position 0 (avatar 1) shows no lock, while position 6 (avatar 7) is locked for a user
        // who has not reviewed.
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.locked_image).getVisibility());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(6, null, grid).findViewById(R.id.locked_image).getVisibility());

        // Position 4 with id 5 is avatar 5; the picker finishes and returns 5 under avatarid.
        grid.performItemClick(null, 4, 5);
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertEquals(5, shadowOf(select).getResultIntent().getIntExtra("avatarid", 0));
    }

    @Test
    public void aLockedAvatarOffersAReviewThatUnlocksIt() throws Exception {
        String me = signedInUser();
        openWithAvatar(null);
        // Avatar 7 is locked, so the click opens the intro dialog fragment and the picker stays
        // open.
        grid.performItemClick(null, 6, 7);
        advance(10);
        DialogFragment dialog = (DialogFragment) select.getSupportFragmentManager().findFragmentByTag("intro");
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(select.isFinishing() == false);

        // The dialog's review button acts like the review screen's button: it opens the store
        // link, sets the reviewed flag and unlocks avatar 7 on the server.
        dialog.getView().findViewById(R.id.review_button).performClick();
        Intent store = shadowOf(select).getNextStartedActivity();
        assertEquals("market://details?id=jp.co.lorrivia.cocol.app", store.getDataString());
        assertTrue(UserPreference.INSTANCE.isReviewed());
        waitFor("the unlock", () -> server.unlocked.containsKey(me));
        assertTrue(http("GET", "avatars?user_id=" + me, null).contains("\"avatarNumber\":7"));

        // Back on the grid, the reviewed avatar can be chosen.
        select = start(SelectAvatarActivity.class, select.getIntent());
        waitFor("the unlocked avatars", () -> ((List<?>) get(select, "unlockIds")).contains(7));
        ((GridView) select.findViewById(R.id.gridView)).performItemClick(null, 6, 7);
        assertEquals(7, shadowOf(select).getResultIntent().getIntExtra("avatarid", 0));
    }

    @Test
    public void theDialogsIntroduceButtonOpensTheIntroduction() throws Exception {
        signedInUser();
        openWithAvatar(null);
        // Avatar 9 is locked as well and opens the same intro dialog.
        grid.performItemClick(null, 8, 9);
        advance(10);
        DialogFragment dialog = (DialogFragment) select.getSupportFragmentManager().findFragmentByTag("intro");
        dialog.getView().findViewById(R.id.introduce_button).performClick();
        assertEquals(IntroductionActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }
}
