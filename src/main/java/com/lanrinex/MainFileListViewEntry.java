/*
 * Builds the recordings screen as a FragmentTabHost with four tabs, held in this fragment's child
 * fragment manager. The first three tabs each create a MainFileListView and give it a Bundle whose
 * "Fragment" key is "normal", "event" or "park", which picks that tab's folder. The fourth shows
 * MainFileListViewPhoto with no arguments. Each tab is tagged by its localized title, so the tags
 * differ by language. After all four tabs are added, each title is shrunk to 11 dip.
 */
package com.lanrinex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

public class MainFileListViewEntry extends Fragment {

    /**
     * Static reference to the instance that last ran onCreateView.
     */
    public static MainFileListViewEntry activity;

    /**
     * Static, so every instance shares it, and it is replaced each time onCreateView runs.
     */
    static FragmentTabHost mTabHost;

    View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {
        activity = this;
        getActivity().setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        mView = inflater.inflate(R.layout.activity_filelistview1, container, false);

        mTabHost = (FragmentTabHost) mView.findViewById(android.R.id.tabhost);
        // setup must come before any addTab. getChildFragmentManager keeps the tab fragments as
        // children of this one, and tabcontent is the container each tab's fragment is placed in.
        mTabHost.setup(getContext(), getChildFragmentManager(), android.R.id.tabcontent);

        Intent normalIntent = new Intent().setClass(getContext(), MainFileListView.class);
        Intent eventIntent = new Intent().setClass(getContext(), MainFileListView.class);

        String normalStr = getResources().getString(R.string.tab_normal);
        String eventStr = getResources().getString(R.string.tab_event);
        String parkStr = getResources().getString(R.string.tab_park);
        String photoStr = getResources().getString(R.string.tab_photo);

        Bundle normalBundle = new Bundle();
        normalBundle.putString("Fragment", "normal");

        mTabHost.addTab(
                mTabHost.newTabSpec(normalStr).setIndicator(normalStr, ContextCompat.getDrawable(getContext(),android.R.drawable.ic_menu_agenda)).setContent(normalIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),MainFileListView.class, normalBundle);

        Bundle eventBundle = new Bundle();
        eventBundle.putString("Fragment", "event");

        mTabHost.addTab(
                mTabHost.newTabSpec(eventStr).setIndicator(eventStr, ContextCompat.getDrawable(getContext(),android.R.drawable.ic_menu_edit)).setContent(eventIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),MainFileListView.class, eventBundle);

        Intent parkIntent = new Intent().setClass(getContext(), MainFileListView.class);

        Bundle parkBundle = new Bundle();
        parkBundle.putString("Fragment", "park");
        mTabHost.addTab(
                mTabHost.newTabSpec(parkStr).setIndicator(parkStr, ContextCompat.getDrawable(getContext(),android.R.drawable.ic_menu_edit)).setContent(parkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),MainFileListView.class, parkBundle);

        Intent photoIntent = new Intent().setClass(getContext(), MainFileListViewPhoto.class);

        // Passing null as the arguments means MainFileListViewPhoto gets no Bundle from the tab
        // host.
        mTabHost.addTab(
                mTabHost.newTabSpec(photoStr).setIndicator(photoStr, ContextCompat.getDrawable(getContext(),android.R.drawable.ic_menu_edit)).setContent(photoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)),MainFileListViewPhoto.class, null);




        // The empty listener changes nothing; FragmentTabHost still swaps the tab fragments
        // itself.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            }
        });


        // Indices 0 to 3 match the four tabs added above. getChildAt returns null for an index
        // that does not exist, so removing a tab means changing these lines too.
        TextView tv0 = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        TextView tv1 = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        TextView tv2 = (TextView) mTabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        TextView tv3 = (TextView) mTabHost.getTabWidget().getChildAt(3).findViewById(android.R.id.title);

        tv0.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
    }

}
