/*
 * Builds the tab strip of the message screen from the groups held by MessageStore, one tab per
 * group type. onCreate fills a shared table mapping lowercase type names, and "new_" plus that
 * name, to drawable ids. onStart rebuilds every tab on each start, picking the "new_" icon when
 * the preference "<type>_newMess" is true. Each tab hosts PollTabActivity, FeedbackTabActivity or
 * ListTabActivity, which receive the group under the extra "com.valterix.tabs.tabElement". When
 * there are no groups, or anything throws while building, the activity finishes.
 */
package com.valterix.message.view;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.TabHost;

import com.valterix.crash.CrashReporter;
import com.valterix.message.store.MessageGroup;
import com.valterix.message.store.MessageStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CreateTabsActivity extends TabActivity {

    /**
     * Static, so the table is shared by all instances; repeated onCreate calls only overwrite the
     * same twelve keys with the same values.
     */
    private static HashMap<String, Integer> tabIcons = new HashMap<String, Integer>();
    List<MessageGroup> tabElements = new ArrayList<MessageGroup>();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        tabIcons.put("system", AppResources.DrawableRes.tab_system);
        tabIcons.put("world", AppResources.DrawableRes.tab_world);
        tabIcons.put("group", AppResources.DrawableRes.tab_group);
        tabIcons.put("friends", AppResources.DrawableRes.tab_friends);
        tabIcons.put("poll", AppResources.DrawableRes.tab_poll);
        tabIcons.put("feedback", AppResources.DrawableRes.tab_feedback);
        tabIcons.put("new_system", AppResources.DrawableRes.tab_system_new);
        tabIcons.put("new_world", AppResources.DrawableRes.tab_world_new);
        tabIcons.put("new_group", AppResources.DrawableRes.tab_group_new);
        tabIcons.put("new_friends", AppResources.DrawableRes.tab_friends_new);
        tabIcons.put("new_poll", AppResources.DrawableRes.tab_poll_new);
        tabIcons.put("new_feedback", AppResources.DrawableRes.tab_feedback_new);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("MyTabActivity", "onStart");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Reloaded on every start so the tabs reflect messages added or deleted while the screen
        // was hidden.
        tabElements = MessageStore.getGroups();

        TabHost tabHost = getTabHost();
        try {
            tabHost.setCurrentTab(0);
            // All tabs are cleared and re-added so no tab from an earlier start remains.
            tabHost.clearAllTabs();
            // Only the first group's type is checked: an empty list, or a first group with an
            // empty type, closes the screen instead of showing empty tabs.
            if (tabElements.size() > 0 && !tabElements.get(0).getType().equals("")) {
                for (MessageGroup te : tabElements) {

                    Integer iconId;

                    // The flag key uses the type as given, while the icon lookup lowercases it; a
                    // type "World" reads "World_newMess" but looks up "new_world".
                    if (settings.getBoolean(te.getType().concat("_newMess"), false)) {
                        iconId = tabIcons.get("new_".concat(te.getType().toLowerCase()));
                    } else {
                        iconId = tabIcons.get(te.getType().toLowerCase());
                    }
                    // A type with no icon of its own gets a tab without one.
                    Drawable icon = iconId == null ? null : getResources().getDrawable(iconId);

                    Intent intent;
                    // Poll, feedback and system tabs are added only when their group has at least
                    // one message; every other type gets a list tab even when empty.
                    if (te.getType().toLowerCase().equals("poll")) {
                        if (te.getMessages() != null && te.getMessages().size() != 0) {
                            intent = new Intent(this, PollTabActivity.class);
                            intent.putExtra("com.valterix.tabs.tabElement", te);
                            tabHost.addTab(tabHost
                                    .newTabSpec(te.getType())
                                    .setIndicator(te.getType(),
                                            icon)
                                    .setContent(intent));
                        }
                    } else if (te.getType().toLowerCase().equals("feedback")) {
                        if (te.getMessages() != null && te.getMessages().size() != 0) {
                            intent = new Intent(this, FeedbackTabActivity.class);
                            intent.putExtra("com.valterix.tabs.tabElement", te);
                            tabHost.addTab(tabHost
                                    .newTabSpec(te.getType())
                                    .setIndicator(te.getType(),
                                            icon)
                                    .setContent(intent));
                        }
                    } else if (te.getType().toLowerCase().equals("system")) {
                        if (te.getMessages() != null && te.getMessages().size() != 0) {
                            intent = new Intent(this, ListTabActivity.class);
                            intent.putExtra("com.valterix.tabs.tabElement", te);
                            tabHost.addTab(tabHost
                                    .newTabSpec(te.getType())
                                    .setIndicator(te.getType(),
                                            icon)
                                    .setContent(intent));
                        }
                    } else {
                        intent = new Intent(this, ListTabActivity.class);
                        intent.putExtra("com.valterix.tabs.tabElement", te);
                        tabHost.addTab(tabHost
                                .newTabSpec(te.getType())
                                .setIndicator(te.getType(),
                                        icon)
                                .setContent(intent));
                    }
                }
            } else {
                finish();
            }
        } catch (Throwable t) {
            CrashReporter.recordException(t);
            finish();
        }
    }

}
