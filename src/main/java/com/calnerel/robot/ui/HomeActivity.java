/*
 * Builds the home screen as a FragmentTabHost with three tabs, which show the control, help and
 * feedback fragments in the tab content area.
 */
package com.calnerel.robot.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;

import com.calnerel.robot.R;
import com.calnerel.robot.base.BaseActivity;
import com.calnerel.robot.ui.fragment.FeedBackFragment;
import com.calnerel.robot.ui.fragment.MainFragment;
import com.calnerel.robot.ui.fragment.QuestionFragment;

/**
 * 首页：控制、帮助、意见反馈三个标签
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        FragmentTabHost tabHost = findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, because adding a tab needs the fragment manager
        // and content container that setup supplies.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        // These tag strings name each tab's fragment, and the tests look fragments up by the same
        // tags.
        tabHost.addTab(tabHost.newTabSpec("control").setIndicator(getString(R.string.tab_control)), MainFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("help").setIndicator(getString(R.string.tab_help)), QuestionFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("feedback").setIndicator(getString(R.string.tab_feedback)), FeedBackFragment.class, null);
    }
}
