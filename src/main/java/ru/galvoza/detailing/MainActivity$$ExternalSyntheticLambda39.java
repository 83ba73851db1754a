/*
 * Runnable that keeps an activity, four edit texts, a boolean and a preferences object from
 * construction, and calls one activity method with them when run. The flag sits between the third
 * and fourth edit text in both the field list and the call.
 */
package ru.galvoza.detailing;

import android.content.SharedPreferences;
import android.widget.EditText;

public final class MainActivity$$ExternalSyntheticLambda39 implements Runnable {
    public final MainActivity f$0;
    public final EditText f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final boolean f$4;
    public final EditText f$5;
    public final SharedPreferences f$6;

    public MainActivity$$ExternalSyntheticLambda39(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, boolean z, EditText editText4, SharedPreferences sharedPreferences) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = z;
        this.f$5 = editText4;
        this.f$6 = sharedPreferences;
    }

    @Override
    public final void run() {
        // Each run reuses the same captured references, so it sees the views' current contents
        // rather than copies.
        this.f$0._lambda$33$ru_galvoza_detailing_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
