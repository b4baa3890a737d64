/*
 * Fills a fixed set of ImageViews with icons of listed apps that are not installed, rotating which
 * ones appear over time, and builds an info list of the same apps plus one closing entry. init
 * must run first to supply the view ids and the link helper. countVisibleApps refreshes the
 * installed flag on the shared static APPS entries. Both showMoreApps and getAppInfos call it
 * before reading those flags. Static switch lookups map each entry's index to its package names,
 * title and description.
 */
package com.torvelor.turtlewalksinphone.moreapps;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.torvelor.turtlewalksinphone.Preferences;
import com.torvelor.turtlewalksinphone.R;

import java.util.ArrayList;

public class MoreAppsHelper {

    /**
     * Both stay null until init. showMoreApps reads viewIds.length and click handlers use
     * appLinks, so calling it earlier fails.
     */
    static DisplayHelper appLinks;
    static int[] viewIds;

    public static void init(Context ctx, int[] viewIds){
        MoreAppsHelper.viewIds = viewIds;
        appLinks = DisplayHelper.getInstance(ctx);
    }

    /**
     * Array order sets both display order and rotation order. Each index needs a case in the
     * lookup switches below, otherwise they return the literal string "null".
     */
    public static final MoreAppEntry[] APPS = new MoreAppEntry[]{
            new MoreAppEntry(204),
            new MoreAppEntry(0),
            new MoreAppEntry(3),
            new MoreAppEntry(200),
            new MoreAppEntry(4),
            new MoreAppEntry(6),
            new MoreAppEntry(1),
            new MoreAppEntry(5),

            new MoreAppEntry(7),
            new MoreAppEntry(202),
            new MoreAppEntry(203),
            new MoreAppEntry(8),
            new MoreAppEntry(201),
            new MoreAppEntry(9),
            new MoreAppEntry(10),
            new MoreAppEntry(11),
            new MoreAppEntry(12),
            new MoreAppEntry(14),
            new MoreAppEntry(15),
            new MoreAppEntry(16),
            new MoreAppEntry(17)
    };

    /**
     * Rebuilt on every showMoreApps call with the entries that got a visible view.
     */
    static ArrayList<MoreAppEntry> shownApps;

    /**
     * Returns one row per app that is not installed, plus a final fixed row with no package names.
     * Example: 21 entries with 3 installed give cnt 18 and an array of 19, with the closing row at
     * index 18.
     */
    public static AppInfo[] getAppInfos(Context ctx){
        int cnt = countVisibleApps(ctx);

        AppInfo[] infos = new AppInfo[cnt + 1];
        int k = 0;

        for(int i=0;i<APPS.length;i++){
            MoreAppEntry entry = APPS[i];

            // Reads the flags just set by countVisibleApps, so k ends at exactly cnt and the last
            // slot stays free for the closing row.
            if (!entry.installed){
                infos[k] = new AppInfo(
                        ctx.getResources().getIdentifier("apps_" + entry.iconIndex, "drawable", ctx.getPackageName()),
                        getTitleFor(entry.iconIndex),
                        getDescriptionFor(entry.iconIndex),
                        getPackageFor(entry.iconIndex),
                        getAltPackageFor(entry.iconIndex));

                k++;

                if (k > infos.length-1) break;
            }
        }

        infos[infos.length-1] = new AppInfo(R.drawable.j4f_logo, ctx.getResources().getString(R.string.moreApps_j4fapps_title) ,
                ctx.getResources().getString(R.string.moreApps_j4fapps_desc), null, null);

        return infos;
    }

    /**
     * Writes installed on every shared entry as a side effect and returns how many are not
     * installed. Callers depend on that side effect, not only on the count.
     */
    private static int countVisibleApps(Context ctx) {
        int cnt = 0;

        for(int i = 0;i < APPS.length; i ++ ){
            APPS[i].installed = DisplayHelper.isAppInstalled(getPackageFor(APPS[i].iconIndex), ctx);
            if (!APPS[i].installed) cnt ++;
        }
        return cnt;
    }

    /**
     * Loads a stored start index and timestamp so the visible set advances over time. It then
     * fills the views in order from that index, wrapping past the end of APPS and skipping
     * installed apps.
     */
    public static void showMoreApps(final Activity activity) {
        long changeTime = Preferences.getOtherGamesRotationTime(activity);

        // Long.MIN_VALUE means no rotation has been stamped yet; stamping now starts the first
        // two-minute period.
        if (changeTime == Long.MIN_VALUE){
            changeTime = System.currentTimeMillis();
            Preferences.markOtherGamesRotation(activity);
        }

        int startAppIndex = Preferences.getOtherGamesRotationIndex(activity);

        // rotate the shown apps every two minutes
        final long NEXT_APPS_SHOW_DELAY = 2 * 60 * 1000;
        if (System.currentTimeMillis() - changeTime > NEXT_APPS_SHOW_DELAY){
            // Advances by one less than the view count, so when no app is skipped the last app of
            // the previous set appears first. Example with 4 views and 21 apps: 0 becomes 3, while
            // 18 becomes 21 and resets to 0.
            startAppIndex += viewIds.length - 1;

            if (startAppIndex > APPS.length-1) startAppIndex = 0;
            Preferences.setOtherGamesRotationIndex(activity, startAppIndex);
            Preferences.markOtherGamesRotation(activity);
        }

        countVisibleApps(activity);

        shownApps = new ArrayList<MoreAppEntry>();

        int k = 0;

        for(int i = 0;i<viewIds.length;i++){
            final ImageView imgView = activity.findViewById(viewIds[i]);

            // All views are hidden first, so any view left unfilled stays invisible, for example
            // when fewer apps are missing than there are views.
            imgView.setVisibility(View.INVISIBLE);
        }

        // At most one pass over APPS, so each entry is considered once even when few views get
        // filled.
        for(int i = 0;i<APPS.length;i++){

            if (k >= viewIds.length) break;

            // Wraps the cursor, since the stored start index can point anywhere in the array.
            if (startAppIndex > APPS.length - 1){
                startAppIndex = 0;
            }

            MoreAppEntry entry = APPS[startAppIndex];
            startAppIndex++;

            if (!entry.installed) {

                final MoreAppEntry current = entry;

                final ImageView imgView = activity.findViewById(viewIds[k]);

                // A missing view still uses up slot k below, so that slot is skipped rather than
                // given to the next app.
                if (imgView != null) {
                    shownApps.add(entry);
                    final int iconResId = entry.getIconResId(activity);
                    imgView.setImageResource(iconResId);
                    imgView.setVisibility(View.VISIBLE);

                    imgView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Package names are looked up from the captured
                                            // entry's index at click time, and both the primary
                                            // and the alternate name are passed to openApp.
                                            appLinks.openApp(activity, getPackageFor(current.iconIndex), getAltPackageFor(current.iconIndex));
                                        }
                                    });

                    entry.viewId = viewIds[k];
                }
                k++;
            }
        }
    }

    /**
     * Maps an entry index to the package that is checked for installation and opened on click;
     * unknown indexes give the string "null".
     */
    private final static String getPackageFor(int i){

        switch (i){
            case 0: return "com.just4fun.mouseonscreen";
            case 1: return "com.just4fun.snakeonscreen";
            case 3: return "com.just4fun.antsonscreen";
            case 4: return "com.just4fun.spiderinphone";

            case 200: return "com.torvelor.bunnyinphone";
            case 201: return "com.torvelor.catwalksinphone";
            case 202: return "com.just4fun.fishinphone";
            case 203: return "com.torvelor.crocodileinphone";
            case 204: return "com.torvelor.cockroachesinphone";

            case 5: return "com.usefullapps.megazoomcamera";
            case 6: return "com.just4fun.firephonescreen";
            case 7: return "com.jut4fun.geckoinphone";
            case 8: return "com.just4fun.virtualcola";
            case 9: return "com.just4fun.simplevoicechanger";

            case 10: return "com.just4fun.buginphone";
            case 11: return "com.just4fun.lizardinphone";
            case 12: return "com.just4fun.butterflyinphone";

            case 14: return "com.just4fun.frogwalkingonscreen";
            case 15: return "com.just4fun.ladybuginphone";
            case 16: return "com.just4fun.snailinphone";
            case 17: return "com.just4fun.flyinphone";
        }

        return "null";
    }

    /**
     * Passed to openApp together with the primary package; for several indexes it equals the
     * primary.
     */
    private final static String getAltPackageFor(int i){

        switch (i){
            case 0: return "com.sam.mouseonscreen";
            case 1: return "com.just4fun.snakeonscreen";
            case 3: return "com.just4fun.earthworminphone";
            case 4: return "com.sam.spiderinphone";

            case 200: return "com.torvelor.bunnyinphone";
            case 201: return "com.torvelor.catwalksinphone";
            case 202: return "com.just4fun.fishinphone";
            case 203: return "com.torvelor.crocodileinphone";
            case 204: return "com.torvelor.cockroachesinphone";

            case 5: return "com.sam.megazoomcamera";
            case 6: return "com.sam.firephonescreen";
            case 7: return "com.jut4fun.geckoinphone";
            case 8: return "com.sam.virtualcola";
            case 9: return "com.sam.simplevoicechanger";

            case 10: return "com.sam.buginphone";
            case 11: return "com.sam.lizardinphone";
            case 12: return "com.just4fun.butterflyinphone";

            case 14: return "com.just4fun.frogwalkingonscreen";
            case 15: return "com.just4fun.ladybuginphone";
            case 16: return "com.just4fun.snailinphone";
            case 17: return "com.sam.flyinphone";
        }

        return "null";
    }

    /**
     * Title used in getAppInfos; indexes without a case, such as 2 or 13, give "null".
     */
    private final static String getTitleFor(int i){

        switch (i){
            case 0: return "Mouse on Screen Scary Joke";
            case 1: return "Snake On Screen Hissing Joke";

            case 200: return "Bunny in Phone cute joke";
            case 201: return "Cat walks in phone cute joke";
            case 202: return "Fish in Phone Aquarium Joke";
            case 203: return "Crocodile in Phone Big Joke";
            case 204: return "Cockroaches in Phone Ugly Joke";

            case 3: return "Ants on screen funny joke";
            case 4: return "Spider in phone funny joke";

            case 5: return "Mega Zoom Camera";
            case 6: return "Fire Phone Screen effect";
            case 7: return "Gecko in Phone scary joke";
            case 8: return "Virtual Cola drinking";
            case 9: return "Easy Voice Changer";

            case 10: return "Bug in Phone funny joke";
            case 11: return "Lizard in phone funny joke";
            case 12: return "Butterfly in Phone lovely joke";

            case 14: return "Frog walking on screen joke";
            case 15: return "Ladybug in Phone Funny joke";
            case 16: return "Snail in Phone best joke";
            case 17: return "Fly in phone funny joke";
        }

        return "null";
    }

    /**
     * Description paired with the title in getAppInfos, keyed by the same indexes and with the
     * same "null" default.
     */
    private final static String getDescriptionFor(int i){

        switch (i){
            case 0: return "Realistic effect of mouse on the screen. Scare all of your friends!";
            case 1: return "A snake is crawling on the screen of your phone.";

            case 200: return "A bunny is hopping on the screen of your phone. Realistic animation.";
            case 201: return "Cute cat walking and meowing on the screen of your phone. Realistic animation.";
            case 202: return "A golden fish swimming in your phone. Realistic simulation.";
            case 203: return "A giant crocodile walking on the screen of your phone.";
            case 204: return "Disgusting cockroaches are walking on your phone's screen. Realistic animation.";

            case 3: return "Very realistic Ants walks on the screen of your phone.";
            case 4: return "Frightful spider walking on the screen of your phone!";

            case 5: return "Take a photo even with x50 zoom. Download to check you zoom level.";
            case 6: return "Fire simulator on the screen of your phone.";
            case 7: return "Gecko is walking on the screen of your phone.";
            case 8: return "Drink a virtual Cola using your mobile phone or a tablet";
            case 9: return "Change your voice into voice of child, alien, robot or cyborg.";

            case 10: return "Throw animated bugs on the screen of your mate's phone.";
            case 11: return "Crawling lizard on the screen of your phone.";
            case 12: return "A butterfly is flying on the screen of your phone.";

            case 14: return "A green frog walks on the screen of your phone";
            case 15: return "Ladybug walking on the screen of your phone - cool effect!";
            case 16: return "A snail is crawling on the screen of your phone.";
            case 17: return "Flies walking on the screen of your phone or tablet.";
        }

        return "null";
    }
}
