/*
 * Builds fragments by reflection from a class and adds, removes, shows, hides or pops them through
 * an activity's support fragment manager. Each add method creates the instance with
 * createFragment, attaches the optional arguments, optionally sets four animation resources, tags
 * the fragment and its back-stack entry with the same name, and commits. The add methods other
 * than the single-task one make that name unique by appending the current millisecond time to the
 * class name. The single-task variant uses the bare class name and first pops any earlier
 * back-stack entries for that class. getTopFragment relies on the shared tag to map the newest
 * back-stack entry back to its fragment.
 */
package com.mi.vtalk.business.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.mi.vtalk.log.VoipLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class FragmentNaviUtils {

    /**
     * Shorthand that always puts the fragment on the back stack; it returns null when the activity
     * is null or finishing, otherwise whatever the seven-argument overload returns.
     */
    public static Fragment addFragment(FragmentActivity fragmentActivity, int frameLayoutId, Class<?> fragmentItemClass,
            Bundle bundle, boolean isNeedAnim, boolean allowingStateLoss) {
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return null;
        }
        return addFragment(fragmentActivity, frameLayoutId, fragmentItemClass, bundle, true, isNeedAnim,
                allowingStateLoss);
    }

    /**
     * 仿singleTask的方式添加fragment
     */
    public static Fragment addFragmentJustLikeSingleTask(FragmentActivity fragmentActivity, int frameLayoutId,
                                                         Class<?> fragmentItemClass,
                                                         Bundle bundle, boolean isAddToBackStack, boolean isNeedAnim, boolean allowingStateLoss) {
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return null;
        }
        Fragment fragment = createFragment(fragmentItemClass);
        // The tag is the bare class name, so findFragmentByTag below only matches a fragment added
        // by this method. The prefix test on back-stack names also matches the timestamped names
        // that the other add methods give, since those start with the same class name.
        String tag = fragmentItemClass.getName();
        if (fragment == null) {
            return null;
        }

        // Arguments must be set before the fragment is added; a null bundle leaves the fragment
        // with no arguments.
        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (isNeedAnim) {
            // The four ids are the enter, exit, pop-enter and pop-exit animations, so popping
            // reuses the same pair as pushing.
            fragmentTransaction.setCustomAnimations(2130968592, 2130968593,
                    2130968592, 2130968593);
        }
        // Holds the back-stack names to pop; it stays empty when no fragment carries the bare tag,
        // and then nothing is popped.
        ArrayList<String> tagListShouldPop = new ArrayList<>();
        //如果已存在，则记录该记录及其上方的回退栈记录，稍后弹出
        if (fragmentActivity.getSupportFragmentManager().findFragmentByTag(tag) != null) {
            // index stays -1 when the tag is found in the manager but no back-stack name starts
            // with it; the collecting loop then runs down to 0 and gathers every entry.
            int index = -1;
            int size = fragmentActivity.getSupportFragmentManager().getBackStackEntryCount();
            // Scans from the newest entry downward and stops at the first match, so index is the
            // topmost entry for this class.
            for (int i = size - 1; i > -1; i--) {
                if (fragmentActivity.getSupportFragmentManager().getBackStackEntryAt(i).getName().startsWith(tag)) {
                    index = i;
                    break;
                }
            }
            VoipLog.v(" remove old fragment, index=" + index + ", size=" + size);
            // Collects names from the top down to index inclusive; for example, with size 5 and a
            // match at 2 it gathers the names at 4, 3 and 2.
            for (int i = size - 1; i > index - 1 && i > -1; i--) {
                tagListShouldPop.add(fragmentActivity.getSupportFragmentManager().getBackStackEntryAt(i).getName());
            }
        }

        // These pops run before the new fragment's transaction is committed, so the new fragment
        // ends up in place of the old entries. The names are popped in the order collected, newest
        // first.
        for (int i = 0; i < tagListShouldPop.size(); i++) {
            // With the inclusive flag each call removes the named entry and anything above it.
            // Because the names were collected newest first, each call removes what is then the
            // top entry.
            fragmentActivity.getSupportFragmentManager().popBackStackImmediate(tagListShouldPop.get(i),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        if (isAddToBackStack) {
            // The back-stack name equals the tag passed to add, which is what getTopFragment
            // depends on to find this fragment again.
            fragmentTransaction.addToBackStack(fragmentItemClass.getName());
        }

        fragmentTransaction.add(frameLayoutId, fragment, tag);

        // commit throws an IllegalStateException once the activity has saved its state;
        // commitAllowingStateLoss skips that check, and the transaction may then be lost if the
        // activity is restored.
        if (allowingStateLoss) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }

        return fragment;
    }

    public static Fragment addFragment(FragmentActivity fragmentActivity, int frameLayoutId, Class<?> fragmentItemClass,
                                       Bundle bundle, boolean isAddToBackStack, boolean isNeedAnim, boolean allowingStateLoss) {
        // Returns null without touching the manager when the activity is gone, and again below
        // when the class cannot be instantiated.
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return null;
        }
        Fragment fragment = createFragment(fragmentItemClass);
        // Appending the millisecond time lets several instances of one class coexist with distinct
        // tags and back-stack names, each being the class name followed by the digits of the
        // current time.
        String tag = fragmentItemClass.getName() + System.currentTimeMillis();
        if (fragment == null) {
            return null;
        }

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        if (fm == null) {
            VoipLog.e("Add fragment exception:" + fragmentActivity.getClass().getName() + " fragment name: " + fragmentItemClass.getName());
            return null;
        }
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (isNeedAnim) {
            fragmentTransaction.setCustomAnimations(2130968592, 2130968593,
                    2130968592, 2130968593);
        }
        if (isAddToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }

        // Adding rather than replacing keeps any fragment already in the container underneath the
        // new one.
        fragmentTransaction.add(frameLayoutId, fragment, tag);

        if (allowingStateLoss) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }

        return fragment;
    }

    public static Fragment addFragmentWithUpAndDownAnimation(FragmentActivity fragmentActivity, int frameLayoutId, Class<?> fragmentItemClass,
            Bundle bundle, boolean isAddToBackStack, boolean isNeedAnim, boolean allowingStateLoss) {
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return null;
        }
        Fragment fragment = createFragment(fragmentItemClass);
        String tag = fragmentItemClass.getName() + System.currentTimeMillis();
        if (fragment == null) {
            return null;
        }

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        if (fm == null) {
            VoipLog.e("Add fragment exception:" + fragmentActivity.getClass().getName() + " fragment name: " + fragmentItemClass.getName());
            return null;
        }
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Same flow as addFragment; only this animation pair differs.
        if (isNeedAnim) {
            fragmentTransaction.setCustomAnimations(2130968594, 2130968591,
                    2130968594, 2130968591);
        }
        if (isAddToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }

        fragmentTransaction.add(frameLayoutId, fragment, tag);

        if (allowingStateLoss) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
        return fragment;
    }

    public static Fragment addFragmentWithFadeInOutAnimation(FragmentActivity fragmentActivity, int frameLayoutId, Class<?> fragmentItemClass,
                                                             Bundle bundle, boolean isAddToBackStack, boolean isNeedAnim, boolean allowingStateLoss) {
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            VoipLog.e("addFragmentWithUpDownAnimation but fragmentActivity is null");
            return null;
        }
        Fragment fragment = createFragment(fragmentItemClass);
        String tag = fragmentItemClass.getName() + System.currentTimeMillis();
        if (fragment == null) {
            return null;
        }

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Same flow as addFragment with its own animation pair; here the manager is used without a
        // null check.
        if (isNeedAnim) {
            fragmentTransaction.setCustomAnimations(2130968587, 2130968588, 2130968587,
                    2130968588);
        }
        if (isAddToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }

        fragmentTransaction.add(frameLayoutId, fragment, tag);

        if (allowingStateLoss) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
        return fragment;
    }

    public static Fragment addFragmentByImage(FragmentActivity fragmentActivity, int frameLayoutId, Class<?> fragmentItemClass,
            Bundle bundle, boolean isAddToBackStack, boolean isNeedAnim, boolean allowingStateLoss) {
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return null;
        }
        Fragment fragment = createFragment(fragmentItemClass);
        String tag = fragmentItemClass.getName() + System.currentTimeMillis();
        if (fragment == null) {
            return null;
        }

        if (bundle != null) {
            fragment.setArguments(bundle);
        }

        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // Same flow as addFragment with its own animation pair.
        if (isNeedAnim) {
            fragmentTransaction.setCustomAnimations(2130968579,
                    2130968580, 2130968579, 2130968580);
        }
        if (isAddToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }

        fragmentTransaction.add(frameLayoutId, fragment, tag);

        if (allowingStateLoss) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
        return fragment;
    }

    public static void removeFragment(FragmentActivity fragmentActivity, Fragment fragment,
            boolean isNeedRightToLeftAnim,boolean allowingStateLoss) {
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            return;
        }
        if (fragment == null) {
            return;
        }

        FragmentManager fm = fragmentActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        if (isNeedRightToLeftAnim) {
            // An enter id of 0 means no animation; only the exit and pop-exit slots animate,
            // because a removal has no entering fragment.
            fragmentTransaction.setCustomAnimations(0, 2130968593, 0, 2130968593);
        }
        // Removal runs in its own transaction and does not touch the back stack, so any entry that
        // added this fragment stays there.
        fragmentTransaction.remove(fragment);
        if(allowingStateLoss == true) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            fragmentTransaction.commit();
        }
    }

    public static void popFragmentFromStack(FragmentActivity activity) {
        if (activity != null && activity.getSupportFragmentManager() != null) {
            // popBackStack is asynchronous: the top entry is removed when the manager next runs
            // its pending operations, not before this method returns.
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    public static void showFragment(Fragment fragment, FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // There are no null or finishing checks, so the caller must pass a live activity and a
        // fragment already added to its manager.
        ft.show(fragment);
        ft.commit();
    }

    public static void hideFragment(Fragment fragment, FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Same preconditions as showFragment; hiding keeps the fragment added and only makes its
        // view invisible.
        ft.hide(fragment);
        ft.commit();
    }

    public static void popAllFragmentFromStack(FragmentActivity activity) {
        // A null name with the inclusive flag pops every back-stack entry, and does so
        // synchronously.
        activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    private static Fragment createFragment(Class<?> fragmentItemClass) {
        Fragment fragment = null;
        try {
            // getConstructor finds only a public no-argument constructor; a class without one, an
            // abstract class, or one whose constructor throws all end in the catch.
            Constructor<?> constructor = fragmentItemClass.getConstructor();
            Object object = constructor.newInstance();
            // A non-Fragment instance is turned into an exception, so every failure path ends with
            // a printed stack trace and a null return.
            if (object instanceof Fragment)
                fragment = (Fragment)object;
            else
                throw new Exception();
        } catch (Exception e) {
            e.printStackTrace();
            fragment = null;
        }

        return fragment;
    }
    
    public static Fragment getTopFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Looks up only the newest back-stack entry; returns null when the stack is empty, the
        // entry has no name, or no fragment carries that name as its tag.
        if (fm.getBackStackEntryCount() > 0) {
            String name = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
            if (!TextUtils.isEmpty(name)) {
                Fragment fragment = fm.findFragmentByTag(name);
                if (fragment != null) {
                    return fragment;
                }
            }
        }
        return null;
    }
}
