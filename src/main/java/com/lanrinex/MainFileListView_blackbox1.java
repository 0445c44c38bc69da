/*
 * Builds a four-tab FragmentTabHost and drives one sort-direction button that serves whichever tab
 * is active. Three tabs host MainFileListView_blackbox2, each given a "Fragment" argument of
 * "normal", "event" or "park", and the fourth hosts MainFileListView_blackbox5 with no arguments.
 * Selecting a tab stores its number (2 to 5) in the static flag_black, disables the other three
 * tab views, and posts a splashhandler that re-enables all four one second later. Clicking
 * btn_descend reads a 0/1 direction from SharedPreferences, flips it, calls FileList on a new
 * instance of the class matching flag_black, swaps the button artwork by device country, and saves
 * the flipped value. The static fields mTabHost, btn_descend and activity stay null until
 * onCreateView runs for the first time.
 */
package com.lanrinex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.talbelor.w350.utils.Logger;

import java.util.Locale;

/**
 * A support-library Fragment whose inflated view and tabs are built once and then kept in mView,
 * while its listeners are installed again on every onCreateView.
 */
public class MainFileListView_blackbox1 extends Fragment {

    /**
     * This is true until this instance has built its tab host once.
     */
    boolean mCheck = true;
    /**
     * Root view inflated on the first onCreateView and returned unchanged by every later call, so
     * the four tabs and their fragments are not rebuilt when the view is requested again.
     */
    View mView;
    /**
     * Static so other code can reach the button; it is assigned only while the tabs are being
     * built, but its click listener is replaced on every onCreateView.
     */
    public static Button btn_descend;
    /**
     * Direction value, 0 or 1, taken from the "save_edit" preference at the start of each click;
     * the in-memory value only carries the flipped result from the flip to the save, so the stored
     * preference is what really persists.
     */
    int up_down_flag = 0;
    int button_click_flag2 = 0;
    int button_click_flag3 = 0;
    int button_click_flag4 = 0;
    int button_click_flag5 = 0;
    /**
     * ISO country code of the current resources locale, refreshed on each click and compared
     * against "KR", "TW", "HK", "CN", "VN" and "JP" to choose the button drawable.
     */
    private String country;
    /**
     * Static handle on the tab host from the inflated layout; the tab-change listener and
     * splashhandler reach the tab views through it, by index 0 to 3.
     */
    static FragmentTabHost mTabHost;
    /**
     * Number of the last selected tab: 2 normal, 3 event, 4 park, 5 photo. It starts at 2 so a
     * click before any tab change targets the normal list; any other value would make a click do
     * nothing, because the click handler tests exactly these four values.
     */
    public static int flag_black = 2;
    /**
     * Set to this fragment on every onCreateView, so it refers to the latest instance that built
     * or returned its view.
     */
    static public MainFileListView_blackbox1 activity;
    TabHost tabHost;

    /**
     * Starts at 0 and is set to 1 on each tab change; nothing in this class sets it back to 0.
     */
    public static int flag_image_button = 0;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay even though it does nothing.
     */
    public MainFileListView_blackbox1() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the tabs on the first call only, then on every call installs a fresh tab-change
     * listener and button click listener, and returns the cached mView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("MainFileListView_blackbox1 onCreateView???");
        // Assigned before the mCheck test so repeat calls also refresh the static reference.
        activity = this;

        // The tab host is built once per instance, on its first onCreateView; when the tab is
        // shown again, the same view is returned. mCheck is set to false only after all four tabs
        // and their title sizes are in place.
        if (mCheck) {
            // Changes the host activity's theme; it runs before the inflate so that views inflated
            // afterwards from the activity context can pick up the new theme.
            getActivity().setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            mView = inflater.inflate(R.layout.activity_filelistviewblackbox1, container, false);
            // Looked up only on the first build; later calls reuse this static reference, which
            // still points into the cached mView.
            btn_descend = (Button) mView.findViewById(R.id.btn_descend);

            mTabHost = (FragmentTabHost) mView.findViewById(android.R.id.tabhost);
            // setup must run before any addTab; using the child fragment manager nests the tab
            // fragments under this one, and android.R.id.tabcontent is the container they are
            // placed in.
            mTabHost.setup(getContext(), getChildFragmentManager(), android.R.id.tabcontent);

            // These titles double as the tab tags passed to newTabSpec, and onTabChanged compares
            // tabId against the same strings, so the four resources must resolve to distinct text
            // or the first matching branch wins.
            String str_normal = getResources().getString(R.string.tab_normal);
            String str_event = getResources().getString(R.string.tab_event);
            String str_park = getResources().getString(R.string.tab_park);
            String str_photo = getResources().getString(R.string.tab_photo);

            // Passed as the arguments of the tab's fragment, so the MainFileListView_blackbox2 in
            // this tab receives "Fragment" = "normal".
            Bundle blackbox_normal = new Bundle();
            blackbox_normal.putString("Fragment", "normal");
            Intent normalIntent = new Intent().setClass(getContext(), MainFileListView_blackbox2.class);
            // Tab index 0. FragmentTabHost.addTab replaces the spec's content with its own empty
            // view, so the fragment class and bundle, not the Intent, decide what the tab shows.
            mTabHost.addTab(mTabHost.newTabSpec(str_normal)
                            .setIndicator(str_normal, ContextCompat.getDrawable(getContext(),android.R.drawable.ic_menu_agenda))
                            .setContent(normalIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),
                    MainFileListView_blackbox2.class, blackbox_normal
            );

            // The same class as the normal tab, told apart only by the "event" argument.
            Bundle blackbox_event = new Bundle();
            blackbox_event.putString("Fragment", "event");
            Intent eventIntent = new Intent().setClass(getContext(), MainFileListView_blackbox2.class);
            // Tab index 1; this tab and the next two use the ic_menu_edit icon, while the first
            // uses ic_menu_agenda.
            mTabHost.addTab(mTabHost.newTabSpec(str_event)
                            .setIndicator(str_event, ContextCompat.getDrawable(getContext(),android.R.drawable.ic_menu_edit))
                            .setContent(eventIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),
                    MainFileListView_blackbox2.class, blackbox_event
            );

            // Same class again, told apart by the "park" argument.
            Bundle blackbox_park = new Bundle();
            blackbox_park.putString("Fragment", "park");
            Intent parkIntent = new Intent().setClass(getContext(), MainFileListView_blackbox2.class);
            // Tab index 2.
            mTabHost.addTab(mTabHost.newTabSpec(str_park)
                            .setIndicator(str_park, ContextCompat.getDrawable(getContext(),android.R.drawable.ic_menu_edit))
                            .setContent(parkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),
                    MainFileListView_blackbox2.class, blackbox_park
            );

            // The photo tab hosts a different class, and its addTab passes null arguments, so that
            // fragment receives no "Fragment" key.
            Intent photoIntent = new Intent().setClass(getContext(), MainFileListView_blackbox5.class);
            // Tab index 3, the last; the index order set by these four addTab calls is relied on
            // by getChildAt here, by onTabChanged and by splashhandler.
            mTabHost.addTab(mTabHost.newTabSpec(str_photo)
                            .setIndicator(str_photo, ContextCompat.getDrawable(getContext(),android.R.drawable.ic_menu_edit))
                            .setContent(photoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),
                    MainFileListView_blackbox5.class, null
            );

            // Child indexes follow addTab order: 0 normal, 1 event, 2 park, 3 photo. Reordering
            // the tabs means updating every hard-coded index in this class.
            TextView textView1 = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
            TextView textView2 = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
            TextView textView3 = (TextView) mTabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
            TextView textView4 = (TextView) mTabHost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);

            // Sized in dip rather than sp, so the titles keep 11 dip whatever the user's
            // font-scale setting is.
            textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            textView4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);

            // Cleared only after every step above has completed, so if anything before it throws,
            // the next onCreateView tries the whole build again.
            mCheck = false;
        }

        // Set outside the mCheck block, so each onCreateView replaces the previous listener with a
        // new one.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                                             @Override
                                             public void onTabChanged(String tabId) {

                                                 // Re-read on each change because tabId is the tag
                                                 // given to newTabSpec, which was these same title
                                                 // strings.
                                                 final String str_normal = getResources().getString(R.string.tab_normal);
                                                 final String str_event = getResources().getString(R.string.tab_event);
                                                 final String str_park = getResources().getString(R.string.tab_park);
                                                 final String str_photo = getResources().getString(R.string.tab_photo);

                                                 // Set on every tab change, whichever tab is chosen.
                                                 flag_image_button = 1;

                                                 // Each branch disables the three tabs that were not
                                                 // chosen and leaves the chosen one alone. Example:
                                                 // picking event (index 1) disables 0, 2 and 3, and
                                                 // for one second only the event tab can be touched
                                                 // until splashhandler re-enables all four.
                                                 if (tabId.equals(str_normal)) {

                                                     mTabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(1).setClickable(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(2).setClickable(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(3).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(3).setClickable(false);

                                                     // A Handler built with no arguments uses the current
                                                     // thread's looper; this listener runs on the UI
                                                     // thread, so the re-enable also runs there, 1000 ms
                                                     // later.
                                                     Handler handler = new Handler();
                                                     handler.postDelayed(new splashhandler(), 1000);
                                                     // Recorded after the delay is posted; a btn_descend
                                                     // click from now on sorts the normal list.
                                                     flag_black = 2;

                                                 } else if (tabId.equals(str_event)) {

                                                     // Event was chosen, so tabs 0, 2 and 3 are locked.
                                                     mTabHost.getTabWidget().getChildTabViewAt(0).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(0).setClickable(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(2).setClickable(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(3).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(3).setClickable(false);

                                                     Handler handler = new Handler();
                                                     handler.postDelayed(new splashhandler(), 1000);
                                                     // 3 routes the next btn_descend click to the "event"
                                                     // list.
                                                     flag_black = 3;

                                                  } else if (tabId.equals(str_park)) {

                                                     // Park was chosen, so tabs 0, 1 and 3 are locked.
                                                     mTabHost.getTabWidget().getChildTabViewAt(0).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(0).setClickable(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(1).setClickable(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(3).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(3).setClickable(false);

                                                     Handler handler = new Handler();
                                                     handler.postDelayed(new splashhandler(), 1000);
                                                     // 4 routes the next btn_descend click to the "park"
                                                     // list.
                                                     flag_black = 4;

                                                 } else if (tabId.equals(str_photo)) {

                                                     // Photo was chosen, so tabs 0, 1 and 2 are locked.
                                                     mTabHost.getTabWidget().getChildTabViewAt(0).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(0).setClickable(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(1).setClickable(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);
                                                     mTabHost.getTabWidget().getChildTabViewAt(2).setClickable(false);

                                                     Handler handler = new Handler();
                                                     handler.postDelayed(new splashhandler(), 1000);
                                                     // 5 routes the next btn_descend click to the
                                                     // MainFileListView_blackbox5 branch.
                                                     flag_black = 5;

                                                 }

                                             }
                                         }
        );
        // Replaced on every onCreateView, like the tab listener. It toggles the shared direction
        // and applies it to the list named by flag_black.
        btn_descend.setOnClickListener(new Button.OnClickListener()

                                       {
                                           @Override
                                           public void onClick(View v) {

                                               // The locale is read on each click, so a language
                                               // change takes effect the next time the button is
                                               // pressed.
                                               Locale language = getResources().getConfiguration().locale;
                                               country = language.getCountry();
                                               // Both the preference file and the key are named
                                               // "save_edit", and getInt defaults to 0 when the key
                                               // is absent. One key serves all four tabs, so
                                               // flipping the direction on one tab also flips what
                                               // the next tab's click starts from.
                                               SharedPreferences prefs = getActivity().getSharedPreferences("save_edit", Activity.MODE_PRIVATE);
                                               if (prefs != null)
                                                   up_down_flag = prefs.getInt("save_edit", 0);

                                               // At most one of the four following ifs runs per
                                               // click, because flag_black holds a single value and
                                               // none of the branches changes it.
                                               if (flag_black == 2) {

                                                   // A new MainFileListView_blackbox2 is created on
                                                   // each click, and FileList is called on it with the
                                                   // direction and the list name.
                                                   MainFileListView_blackbox2 mainFileListView_blackbox2 = new MainFileListView_blackbox2();

                                                   // Worked example: stored 0, so FileList(1, "normal")
                                                   // runs, up_down_flag becomes 1, the button shows the
                                                   // "down" drawable and 1 is saved; the next click
                                                   // reads 1, runs FileList(0, "normal"), shows "up"
                                                   // and saves 0.
                                                   if (up_down_flag == 0) {

                                                       // The literal 1 is passed, so it does not matter
                                                       // that up_down_flag is updated only after this call.
                                                       mainFileListView_blackbox2.FileList(1, "normal");
                                                       up_down_flag = 1;
                                                       // KR gets the plain drawable and every other country
                                                       // first gets the _eng one; the later ifs for
                                                       // TW/HK/CN, VN and JP then overwrite it. For "JP",
                                                       // updown_down_eng is set first and then replaced by
                                                       // updown_down_ja.
                                                       if (country.equals("KR")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down);
                                                       } else {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_eng);
                                                       }
                                                       if (country.equals("TW") || country.equals("HK") || country.equals("CN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_chn);
                                                       }
                                                       if (country.equals("VN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_viet);
                                                       }
                                                       if (country.equals("JP")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_ja);                    }

                                                       // commit writes synchronously and its boolean result
                                                       // is ignored; the saved value is the new direction,
                                                       // which the next click reads back at its start.
                                                       SharedPreferences prefs_save = getActivity().getSharedPreferences("save_edit", Activity.MODE_PRIVATE);
                                                       if (prefs_save != null) {
                                                           SharedPreferences.Editor ed = prefs_save.edit();
                                                           ed.putInt("save_edit", up_down_flag);
                                                           ed.commit();
                                                       }

                                                   } else {
                                                       // Stored value was non-zero, so the direction goes
                                                       // back to 0, the list is reloaded with 0 and the
                                                       // "up" artwork is shown.
                                                       up_down_flag = 0;
                                                       mainFileListView_blackbox2.FileList(0, "normal");
                                                       // Same country precedence as above, using the "up"
                                                       // drawables.
                                                       if (country.equals("KR")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up);
                                                       } else {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_eng);                    }
                                                       if (country.equals("TW") || country.equals("HK") || country.equals("CN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_chn);
                                                       }
                                                       if (country.equals("VN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_viet);
                                                       }
                                                       if (country.equals("JP")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_ja);
                                                       }

                                                       // Saves 0 so the next click starts from the other
                                                       // direction.
                                                       SharedPreferences prefs_save = getActivity().getSharedPreferences("save_edit", Activity.MODE_PRIVATE);
                                                       if (prefs_save != null) {
                                                           SharedPreferences.Editor ed = prefs_save.edit();
                                                           ed.putInt("save_edit", up_down_flag);
                                                           ed.commit();
                                                       }
                                                   }
                                               }

                                               // Same toggle as the normal branch, applied to the
                                               // "event" list.
                                               if (flag_black == 3) {

                                                   // A new instance is created per click, as in the
                                                   // normal branch.
                                                   MainFileListView_blackbox2 mainFileListView_blackbox2 = new MainFileListView_blackbox2();

                                                   if (up_down_flag == 0) {

                                                       // 0 was stored, so the event list is reloaded with 1
                                                       // and 1 is saved below.
                                                       mainFileListView_blackbox2.FileList(1, "event");
                                                       up_down_flag = 1;
                                                       // KR keeps the plain drawable, others default to
                                                       // _eng, and the later ifs override it for TW/HK/CN,
                                                       // VN and JP.
                                                       if (country.equals("KR")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down);
                                                       } else {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_eng);                    }
                                                       if (country.equals("TW") || country.equals("HK") || country.equals("CN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_chn);
                                                       }
                                                       if (country.equals("VN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_viet);
                                                       }
                                                       if (country.equals("JP")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_ja);                    }

                                                       // Persists 1 under the shared "save_edit" key.
                                                       SharedPreferences prefs_save = getActivity().getSharedPreferences("save_edit", Activity.MODE_PRIVATE);
                                                       if (prefs_save != null) {
                                                           SharedPreferences.Editor ed = prefs_save.edit();
                                                           ed.putInt("save_edit", up_down_flag);
                                                           ed.commit();
                                                       }

                                                   } else {
                                                       // Toggles back to 0 for the event list.
                                                       up_down_flag = 0;
                                                       mainFileListView_blackbox2.FileList(0, "event");
                                                       if (country.equals("KR")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up);
                                                       } else {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_eng);                    }
                                                       if (country.equals("TW") || country.equals("HK") || country.equals("CN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_chn);
                                                       }
                                                       if (country.equals("VN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_viet);
                                                       }
                                                       if (country.equals("JP")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_ja);
                                                       }

                                                       // Persists 0 under the shared key.
                                                       SharedPreferences prefs_save = getActivity().getSharedPreferences("save_edit", Activity.MODE_PRIVATE);
                                                       if (prefs_save != null) {
                                                           SharedPreferences.Editor ed = prefs_save.edit();
                                                           ed.putInt("save_edit", up_down_flag);
                                                           ed.commit();
                                                       }
                                                   }
                                               }

                                               // Same toggle, applied to the "park" list.
                                               if (flag_black == 4) {

                                                   MainFileListView_blackbox2 mainFileListView_blackbox2 = new MainFileListView_blackbox2();

                                                   if (up_down_flag == 0) {

                                                       // 0 was stored, so the park list is reloaded with 1.
                                                       mainFileListView_blackbox2.FileList(1, "park");
                                                       up_down_flag = 1;
                                                       // Country precedence as in the other branches.
                                                       if (country.equals("KR")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down);
                                                       } else {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_eng);                    }
                                                       if (country.equals("TW") || country.equals("HK") || country.equals("CN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_chn);
                                                       }
                                                       if (country.equals("VN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_viet);
                                                       }
                                                       if (country.equals("JP")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_ja);                    }

                                                       // Persists 1.
                                                       SharedPreferences prefs_save = getActivity().getSharedPreferences("save_edit", Activity.MODE_PRIVATE);
                                                       if (prefs_save != null) {
                                                           SharedPreferences.Editor ed = prefs_save.edit();
                                                           ed.putInt("save_edit", up_down_flag);
                                                           ed.commit();
                                                       }

                                                   } else {
                                                       // Toggles back to 0 for the park list.
                                                       up_down_flag = 0;
                                                       mainFileListView_blackbox2.FileList(0, "park");
                                                       if (country.equals("KR")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up);
                                                       } else {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_eng);                    }
                                                       if (country.equals("TW") || country.equals("HK") || country.equals("CN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_chn);
                                                       }
                                                       if (country.equals("VN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_viet);
                                                       }
                                                       if (country.equals("JP")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_ja);
                                                       }

                                                       // Persists 0.
                                                       SharedPreferences prefs_save = getActivity().getSharedPreferences("save_edit", Activity.MODE_PRIVATE);
                                                       if (prefs_save != null) {
                                                           SharedPreferences.Editor ed = prefs_save.edit();
                                                           ed.putInt("save_edit", up_down_flag);
                                                           ed.commit();
                                                       }
                                                   }
                                               }

                                               // The photo tab uses MainFileListView_blackbox5,
                                               // whose FileList takes only the direction and no
                                               // list name.
                                               if (flag_black == 5) {
                                                   MainFileListView_blackbox5 mainFileListView_blackbox5 = new MainFileListView_blackbox5();

                                                   if (up_down_flag == 0) {

                                                       // 0 was stored, so the photo list is reloaded with
                                                       // 1; the artwork and save steps below match the
                                                       // other branches.
                                                       mainFileListView_blackbox5.FileList(1);
                                                       up_down_flag = 1;
                                                       if (country.equals("KR")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down);
                                                       } else {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_eng);
                                                       }
                                                       if (country.equals("TW") || country.equals("HK") || country.equals("CN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_chn);
                                                       }
                                                       if (country.equals("VN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_viet);
                                                       }
                                                       if (country.equals("JP")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_down_ja);                    }

                                                       // Persists 1 under the same key the other tabs use.
                                                       SharedPreferences prefs_save = getActivity().getSharedPreferences("save_edit", Activity.MODE_PRIVATE);
                                                       if (prefs_save != null) {
                                                           SharedPreferences.Editor ed = prefs_save.edit();
                                                           ed.putInt("save_edit", up_down_flag);
                                                           ed.commit();
                                                       }

                                                   } else {
                                                       // Toggles back to 0 for the photo list.
                                                       up_down_flag = 0;
                                                       mainFileListView_blackbox5.FileList(0);
                                                       if (country.equals("KR")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up);
                                                       } else {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_eng);
                                                       }
                                                       if (country.equals("TW") || country.equals("HK") || country.equals("CN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_chn);
                                                       }
                                                       if (country.equals("VN")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_viet);
                                                       }
                                                       if (country.equals("JP")) {
                                                           btn_descend.setBackgroundResource(R.drawable.updown_up_ja);
                                                       }

                                                       // Persists 0.
                                                       SharedPreferences prefs_save = getActivity().getSharedPreferences("save_edit", Activity.MODE_PRIVATE);
                                                       if (prefs_save != null) {
                                                           SharedPreferences.Editor ed = prefs_save.edit();
                                                           ed.putInt("save_edit", up_down_flag);
                                                           ed.commit();
                                                       }
                                                   }
                                               }
                                           }
                                       }

        );

        // After the first call this is the same view object every time, already holding the built
        // tabs.
        return mView;
    }

    // Re-enables every tab after the delayed switch
    class splashhandler implements Runnable {
        /**
         * Re-enables tabs 0 to 3 by index, including the one that was never disabled; it uses the
         * static mTabHost, so it acts on whatever tab host that field refers to when it runs.
         */
        public void run() {
            mTabHost.getTabWidget().getChildTabViewAt(1).setEnabled(true);
            mTabHost.getTabWidget().getChildTabViewAt(1).setClickable(true);
            mTabHost.getTabWidget().getChildTabViewAt(2).setEnabled(true);
            mTabHost.getTabWidget().getChildTabViewAt(2).setClickable(true);
            mTabHost.getTabWidget().getChildTabViewAt(3).setEnabled(true);
            mTabHost.getTabWidget().getChildTabViewAt(3).setClickable(true);
            mTabHost.getTabWidget().getChildTabViewAt(0).setEnabled(true);
            mTabHost.getTabWidget().getChildTabViewAt(0).setClickable(true);
        }
    }
}
