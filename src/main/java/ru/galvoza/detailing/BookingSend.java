/*
 * Runnable that keeps an activity, four edit texts, a boolean and a preferences object from
 * construction, and calls one activity method with them when run. The flag sits between the third
 * and fourth edit text in both the field list and the call.
 */
package ru.galvoza.detailing;

import android.content.SharedPreferences;
import android.widget.EditText;

public final class BookingSend implements Runnable {
    public final MainActivity activity;
    public final EditText name;
    public final EditText phone;
    public final EditText car;
    public final boolean callback;
    public final EditText comment;
    public final SharedPreferences prefs;

    public BookingSend(MainActivity activity, EditText name, EditText phone, EditText car, boolean callback, EditText comment, SharedPreferences prefs) {
        this.activity = activity;
        this.name = name;
        this.phone = phone;
        this.car = car;
        this.callback = callback;
        this.comment = comment;
        this.prefs = prefs;
    }

    @Override
    public final void run() {
        // Each run reuses the same captured references, so it sees the views' current contents
        // rather than copies.
        this.activity.sendBooking(this.name, this.phone, this.car, this.callback, this.comment, this.prefs);
    }
}
