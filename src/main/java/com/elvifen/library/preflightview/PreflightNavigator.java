/*
 * Starts preflight screens from a given activity. Each goTo method picks a target class and a set
 * of NavigationDetails options. launchActivity turns those options into intent flags, starts the
 * target and then, if asked, finishes the caller. goToCollectionActivity builds its own intent
 * instead, always opening a new task and passing the publication id and orientation as extras.
 */
package com.elvifen.library.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elvifen.library.collectionview.CollectionActivity;

import java.util.Arrays;
import java.util.List;

public class PreflightNavigator {
    /**
     * Options are only tested for membership, so their order and any duplicates make no
     * difference.
     */
    public enum NavigationDetails {
        FINISH,
        FINISH_AND_REMOVE_TASK,
        CLEAR_TOP,
        NEW_TASK,
        ADJACENT
    }

    /**
     * With no options, the target is simply started on top of the caller, which stays open.
     */
    private static void launchActivity(
            Activity currentActivity,
            Class<?> goingToActivity,
            NavigationDetails... parameters) {

        Context applicationContext = currentActivity.getApplicationContext();
        Intent intent = new Intent(applicationContext, goingToActivity);
        // Every launch through this method suppresses the transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        List<NavigationDetails> detailsList = Arrays.asList(parameters);
        if (detailsList.contains(NavigationDetails.CLEAR_TOP)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if (detailsList.contains(NavigationDetails.NEW_TASK)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // ADJACENT takes effect only on Android N and later and is silently ignored on older
        // versions.
        if (detailsList.contains(NavigationDetails.ADJACENT) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }

        // The target is started before the caller finishes.
        currentActivity.startActivity(intent);

        if (detailsList.contains(NavigationDetails.FINISH) ||
                detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)) {
            // When both finish options are given, remove-task wins on Lollipop and later. Below
            // Lollipop, FINISH_AND_REMOVE_TASK falls back to a plain finish.
            if (detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                currentActivity.finishAndRemoveTask();
            } else {
                currentActivity.finish();
            }
        }
    }

    public static void goToLoginActivity(Activity currentActivity) {
        launchActivity(
                currentActivity,
                PreflightLoginActivity.class,
                NavigationDetails.CLEAR_TOP,
                NavigationDetails.FINISH);
    }

    public static void goToDrawerActivity(Activity currentActivity) {
        // A CollectionActivity caller has its task removed. In multi-window mode on N and later,
        // the drawer opens in a new task next to it.
        if (currentActivity instanceof CollectionActivity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && currentActivity.isInMultiWindowMode()) {
                launchActivity(
                        currentActivity,
                        PreflightDrawerActivity.class,
                        NavigationDetails.CLEAR_TOP,
                        NavigationDetails.FINISH_AND_REMOVE_TASK,
                        NavigationDetails.NEW_TASK,
                        NavigationDetails.ADJACENT);
            } else {
                launchActivity(
                        currentActivity,
                        PreflightDrawerActivity.class,
                        NavigationDetails.CLEAR_TOP,
                        NavigationDetails.FINISH_AND_REMOVE_TASK);
            }
        } else {
            // Any other caller is finished after the drawer is started over a cleared back stack.
            launchActivity(
                    currentActivity,
                    PreflightDrawerActivity.class,
                    NavigationDetails.CLEAR_TOP,
                    NavigationDetails.FINISH);

        }
    }

    /**
     * Only the no-animation flag is set, so the profile screen opens on top of the caller.
     */
    public static void goToProfileActivity(Activity currentActivity) {
        launchActivity(
                currentActivity,
                PreflightProfileActivity.class);
    }

    public static void goToCollectionActivity(
            Activity currentActivity,
            String publicationId,
            String orientation) {

        // NEW_TASK is always set, plus LAUNCH_ADJACENT on N and later. The extras keys match the
        // preference keys that PreflightModel clears when access is revoked.
        Intent intent = new Intent(currentActivity, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
        intent.putExtra("PreflightPublication", publicationId);
        intent.putExtra("PreflightOrientation", orientation);
        currentActivity.startActivity(intent);
    }
}
