/*
 * After a post or comment, this may send the user on to the review or introduction screen. The
 * flag is set only at the end, so the first call never opens anything. From the second call on, a
 * 2-in-10 draw opens whichever screen's flag is still false. When both are false, ran 0 picks
 * introduction and ran 1 picks review.
 */
package jp.co.lorrivia.cocol.app.helper;

import android.app.Activity;
import android.content.Intent;

import java.util.Random;

import jp.co.lorrivia.cocol.app.UserPreference;
import jp.co.lorrivia.cocol.app.introduction.IntroductionActivity;
import jp.co.lorrivia.cocol.app.review.ReviewActivity;

public class PostedAfterHelper {
    public static void JumpPage(Activity activity) {
        Intent intent;

        if (UserPreference.INSTANCE.isPostedOrCommented()) {
            int ran = new Random().nextInt(10);

            if (ran < 2 && (!UserPreference.INSTANCE.isReviewed() || !UserPreference.INSTANCE.isIntroduced())) {
                if (UserPreference.INSTANCE.isReviewed()) {
                    intent = new Intent(activity, IntroductionActivity.class);
                    activity.startActivity(intent);
                } else if (UserPreference.INSTANCE.isIntroduced()) {
                    intent = new Intent(activity, ReviewActivity.class);
                    activity.startActivity(intent);
                } else {
                    if (ran == 0) {
                        intent = new Intent(activity, IntroductionActivity.class);
                    } else {
                        intent = new Intent(activity, ReviewActivity.class);
                    }
                    activity.startActivity(intent);
                }
            }
        }

        // Set after the check, so it governs the next call, not this one.
        UserPreference.INSTANCE.setPostedOrCommented(true);
    }
}
