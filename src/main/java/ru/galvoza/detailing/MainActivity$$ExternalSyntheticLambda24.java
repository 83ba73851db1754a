/*
 * Click listener that keeps an activity, two layouts, a text view and a string array passed in at
 * construction, and hands them on to one activity method together with the clicked view.
 */
package ru.galvoza.detailing;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MainActivity$$ExternalSyntheticLambda24 implements View.OnClickListener {
    public final MainActivity f$0;
    public final LinearLayout f$1;
    public final TextView f$2;
    public final LinearLayout f$3;
    public final String[] f$4;

    public MainActivity$$ExternalSyntheticLambda24(MainActivity mainActivity, LinearLayout linearLayout, TextView textView, LinearLayout linearLayout2, String[] strArr) {
        this.f$0 = mainActivity;
        this.f$1 = linearLayout;
        this.f$2 = textView;
        this.f$3 = linearLayout2;
        this.f$4 = strArr;
    }

    @Override
    public final void onClick(View view) {
        // The captured values are passed in the same order they were given to the constructor.
        this.f$0._lambda$7$ru_galvoza_detailing_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
