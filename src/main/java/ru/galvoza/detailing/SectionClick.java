/*
 * Click listener that keeps an activity, two layouts, a text view and a string array passed in at
 * construction, and hands them on to one activity method together with the clicked view.
 */
package ru.galvoza.detailing;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SectionClick implements View.OnClickListener {
    public final MainActivity activity;
    public final LinearLayout bar;
    public final TextView title;
    public final LinearLayout content;
    public final String[] sections;

    public SectionClick(MainActivity activity, LinearLayout bar, TextView title, LinearLayout content, String[] sections) {
        this.activity = activity;
        this.bar = bar;
        this.title = title;
        this.content = content;
        this.sections = sections;
    }

    @Override
    public final void onClick(View view) {
        // The captured values are passed in the same order they were given to the constructor.
        this.activity.showSection(this.bar, this.title, this.content, this.sections, view);
    }
}
