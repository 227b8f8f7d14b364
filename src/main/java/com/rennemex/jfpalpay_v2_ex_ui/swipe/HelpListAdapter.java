/*
 * Renders each question as a collapsible list row in a white vertical LinearLayout: the question
 * text, a 2px divider, then the answer. Tapping the row toggles the answer between VISIBLE and
 * GONE. The first row starts collapsed and all others start expanded.
 */
package com.rennemex.jfpalpay_v2_ex_ui.swipe;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.R;

import java.util.List;

public class HelpListAdapter extends BaseAdapter {

    private Context context;
    private List<String> questions;
    private List<String> answers;

    public HelpListAdapter(Context context,  List<String> questions, List<String> answers) {
        this.context = context;
        this.questions = questions;
        this.answers = answers;
    }

    @Override
    public int getCount() {
        // Rows are counted from questions alone, so answers needs at least as many entries or
        // getView throws IndexOutOfBoundsException.
        return questions.size();
    }

    @Override
    public Object getItem(int i) {
        return questions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        TextView questionView = new TextView(context);
        questionView.setPadding(20,30,30,30);
        questionView.setText(questions.get(pos));
        questionView.setTextSize(16);

        final TextView answerView = new TextView(context);
        answerView.setText(answers.get(pos));
        if(pos == 0){
            answerView.setVisibility(View.GONE);
        }
        answerView.setPadding(20,20,20,20);

        View splitLine = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        splitLine.setBackgroundResource(R.color.sdk_ui_color_text_gray2);
        splitLine.setLayoutParams(params);

        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundResource(R.color.sdk_ui_color_white);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE also removes the answer's space, so the row shrinks to the question and
                // divider.
                if(answerView.getVisibility() == View.GONE){
                    answerView.setVisibility(View.VISIBLE);
                }else{
                    answerView.setVisibility(View.GONE);
                }
            }
        });

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearParams.setMargins(0,10,0,10);
        layout.setLayoutParams(linearParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(questionView);
        layout.addView(splitLine);
        layout.addView(answerView);

        return layout;
    }
}
