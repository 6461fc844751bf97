/*
 * Shows fixed help text, stored as an HTML string resource, rendered into a single TextView.
 */
package com.calnerel.robot.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnerel.robot.R;

/**
 * @desc 问题帮助
 */
public class QuestionFragment extends Fragment {
    private TextView textView;

    public QuestionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.view_question, container, false);
        textView = v.findViewById(R.id.question_text);
        // Html.fromHtml turns the markup into styled text; it is set once, when the view is
        // created.
        textView.setText(Html.fromHtml(textView.getContext().getString(R.string.question_text)));
        return v;
    }
}
