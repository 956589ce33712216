/*
 * Shows each Question's text in a row inflated from the gz_item_question layout, reusing recycled
 * rows.
 */
package com.melrolor.sdk.api.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melrolor.sdk.api.util.ResourceUtils;

import java.util.List;

/**
 * List adapter for the FAQ: one row with the question title per question.
 */
public class QuestionAdapter extends BaseAdapter {
    private List<Question> questions;
    private LayoutInflater inflater;

    public QuestionAdapter(List<Question> questions, Context context) {
        this.questions = questions;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list reads as an empty one.
        return questions == null ? 0 : questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout's root must be a TextView, since the row is cast to one below.
            convertView = inflater.inflate(ResourceUtils.getLayoutId(inflater.getContext(), "gz_item_question"), parent, false);
        }
        ((TextView) convertView).setText(questions.get(position).getQuestion());
        return convertView;
    }
}
