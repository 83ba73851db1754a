/*
 * The app's one screen, built in code. Network calls run on worker threads and show their result
 * in `note`, the message line of the section on screen.
 */
package ru.galvoza.detailing;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Attachments picked so far. onActivityResult appends to it on the UI thread, and sendBooking
     * later removes only what it managed to send, so picks from several chooser visits add up
     * until a send succeeds.
     */
    final List<Uri> media = new ArrayList<>();
    SharedPreferences prefs;
    /**
     * The three section buttons, in the order booking, chat, cabinet. Other methods switch
     * sections by clicking a child by index: 1 opens the chat and 2 rebuilds the cabinet.
     */
    LinearLayout bar;
    /**
     * Reassigned each time a section is built. Worker results read this field only when their
     * UI-thread task runs, so they land in whichever section is on screen at that moment.
     */
    TextView note;

    @Override protected void onCreate(Bundle state) {
        // The private preferences file holds the session under "token", where an empty or missing
        // value means signed out, and the id of the last master message seen under "lastMaster".
        super.onCreate(state); prefs = getSharedPreferences("galvoza_native", MODE_PRIVATE);
        // The root stacks the brand image, the bar, the title and a scroll view. Only `content`,
        // inside the scroll view, is emptied and rebuilt when the section changes.
        LinearLayout root = new LinearLayout(this), content = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); content.setOrientation(LinearLayout.VERTICAL); root.setPadding(24, 24, 24, 24);
        ImageView brand = new ImageView(this); brand.setImageResource(R.drawable.brand); root.addView(brand);
        String[] sections = {"Запись", "Чат", "Кабинет"}; bar = new LinearLayout(this); TextView title = new TextView(this); title.setTextSize(22);
        // With width 0 and weight 1, the three buttons split the bar width equally. Every button
        // shares one SectionClick setup with the same bar, title, content and labels.
        for (String section : sections) { Button button = new Button(this); button.setText(section); button.setOnClickListener(new SectionClick(this, bar, title, content, sections)); bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); }
        root.addView(bar); root.addView(title); ScrollView scroll = new ScrollView(this); scroll.addView(content); root.addView(scroll); setContentView(root);
        // Scheduling happens only on a fresh start (no saved state) and only when a token is
        // stored.
        if (state == null && !prefs.getString("token", "").isEmpty()) schedule();
        // The click goes through SectionClick to showSection, so the first section is built the
        // same way a tap would build it. A true "chat" extra opens index 1, and anything else
        // opens index 0.
        bar.getChildAt(getIntent().getBooleanExtra("chat", false) ? 1 : 0).performClick();
    }
    // ReplyJob's notification reaches a running activity here.
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (intent.getBooleanExtra("chat", false)) bar.getChildAt(1).performClick(); }

    void showSection(LinearLayout bar, TextView title, LinearLayout content, String[] sections, View clicked) {
        // The clicked button is marked selected at full opacity, and the others are dimmed to
        // 0.55.
        for (int i = 0; i < bar.getChildCount(); i++) { View button = bar.getChildAt(i); button.setSelected(button == clicked); button.setAlpha(button == clicked ? 1f : .55f); }
        int index = bar.indexOfChild(clicked); title.setText(sections[index]); content.removeAllViews();
        // Indexes 0 and 1 pick booking and chat. Any other index builds the cabinet.
        if (index == 0) booking(content); else if (index == 1) chat(content); else cabinet(content);
    }

    void booking(LinearLayout content) {
        // The helpers append views in call order, so the order of these calls is the order on
        // screen.
        EditText name = field(content, "Имя"), phone = field(content, "Телефон"), car = field(content, "Автомобиль");
        CheckBox callback = new CheckBox(this); callback.setText("Перезвоните мне"); content.addView(callback);
        EditText comment = field(content, "Какие работы нужны");
        button(content, "Прикрепить фото и видео", v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"}).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 1));
        // The checkbox state is read on the UI thread when the button is clicked. The edit texts
        // are read later, on the worker thread, inside sendBooking.
        button(content, "Отправить заявку", v -> new Thread(new BookingSend(this, name, phone, car, callback.isChecked(), comment, prefs)).start());
        note = text(content, "");
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        // Other request codes, a cancelled chooser and a missing result all leave `media` and the
        // note unchanged.
        if (request != 1 || result != RESULT_OK || data == null) return;
        // A multiple pick comes back as ClipData, and a single pick comes back in getData. The
        // same file picked twice is added twice.
        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) media.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) media.add(data.getData());
        // The count is the running total. For example, picking 1 file and then 2 files shows
        // "Вложений: 3".
        note.setText("Вложений: " + media.size());
    }
    // Runs on a worker thread; attachments that went out are dropped.
    void sendBooking(EditText name, EditText phone, EditText car, boolean callback, EditText comment, SharedPreferences prefs) {
        // The copy fixes which attachments this send covers. On failure it is cleared, so the
        // later removeAll drops nothing and the files stay for another try.
        List<Uri> sent = new ArrayList<>(media); String shown;
        try { JSONObject fields = new JSONObject().put("name", value(name)).put("phone", value(phone)).put("car", value(car)).put("callback", callback).put("comment", value(comment));
            // When signed out the token is the empty string. opt gives null for a missing id, so a
            // reply without one reads "Заявка №null отправлена.", while {"id":5} reads "Заявка №5
            // отправлена.".
            JSONObject reply = Api.booking(this, fields, sent, prefs.getString("token", "")); shown = "Заявка №" + reply.opt("id") + " отправлена."; }
        catch (Exception e) { sent.clear(); shown = e.getMessage(); }
        // The effectively final copy of `shown` is what the lambda needs. Changes to `media`
        // happen on the UI thread, the same thread onActivityResult adds on.
        String message = shown; runOnUiThread(() -> { media.removeAll(sent); note.setText(message); });
    }

    void chat(LinearLayout content) {
        String token = prefs.getString("token", ""); LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); content.addView(list);
        // When signed out no request is made, and this hint stays as the only text.
        note = text(content, token.isEmpty() ? "Войдите в кабинет, чтобы видеть чат." : "Загрузка…");
        if (!token.isEmpty()) new Thread(() -> { String shown = ""; List<String> lines = new ArrayList<>();
            // A reply without a "messages" array gives null, which the loop condition treats as no
            // messages.
            try { JSONArray messages = Api.call("/api/chat", token, null, null).optJSONArray("messages"); String lastMaster = null;
                // Any role other than "master" is shown as the client's own message.
                for (int i = 0; messages != null && i < messages.length(); i++) { JSONObject m = messages.getJSONObject(i); boolean master = "master".equals(m.optString("role"));
                    // After the loop, lastMaster holds the id of the last master message in array
                    // order.
                    lines.add((master ? "Мастер: " : "Вы: ") + m.optString("text")); if (master) lastMaster = m.optString("id"); }
                // ReplyJob does not notify of a master message already seen here.
                if (lastMaster != null) prefs.edit().putString("lastMaster", lastMaster).apply();
                // When there are messages, `shown` stays empty, so the "Загрузка…" note is
                // cleared.
                if (lines.isEmpty()) shown = "Сообщений пока нет."; }
            catch (Exception e) { shown = e.getMessage(); }
            // The message lines go into `list`, which sits above the note.
            String message = shown; runOnUiThread(() -> { for (String line : lines) text(list, line); note.setText(message); }); }).start();
    }

    void cabinet(LinearLayout content) {
        if (prefs.getString("token", "").isEmpty()) {
            // The name field is sent on login as well as on registration.
            EditText phone = field(content, "Телефон"), password = field(content, "Пароль"), name = field(content, "Имя (для регистрации)");
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Both buttons share sign and differ only in the request path.
            button(content, "Войти", v -> sign("/api/login", phone, password, name)); button(content, "Зарегистрироваться", v -> sign("/api/register", phone, password, name));
        } else {
            button(content, "Проверить уведомления", v -> { if (!ReplyJob.post(this, true)) note.setText("Уведомления выключены в настройках."); });
            // Sign-out removes the token and cancels job 1, the id that schedule uses, then clicks
            // the cabinet button so it rebuilds as the sign-in form.
            button(content, "Выйти", v -> { prefs.edit().remove("token").apply(); getSystemService(JobScheduler.class).cancel(1); bar.getChildAt(2).performClick(); });
        }
        note = text(content, "");
    }
    void sign(String path, EditText phone, EditText password, EditText name) {
        new Thread(() -> { String shown = null;
            try { JSONObject json = new JSONObject().put("phone", value(phone)).put("password", value(password)).put("name", value(name));
                // getString throws when the reply has no "token", and that error's message is what
                // the note shows.
                prefs.edit().putString("token", Api.call(path, null, "application/json", Api.bytes(json.toString())).getString("token")).apply(); }
            catch (Exception e) { shown = e.getMessage(); }
            // A null message means success: the reply job is scheduled and the cabinet is rebuilt
            // in its signed-in form. On failure the form stays filled in for another try.
            String message = shown; runOnUiThread(() -> { if (message != null) note.setText(message); else { schedule(); bar.getChildAt(2).performClick(); } }); }).start();
    }
    // ReplyJob checks the chat every 15 minutes or so while the client is signed in.
    void schedule() {
        // Notifications need this runtime permission only from API 33. Scheduling goes ahead
        // whether or not it is granted.
        String notify = "android.permission.POST_NOTIFICATIONS"; if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(notify) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[] {notify}, 2);
        // 15 * 60 * 1000 is 900000 ms. Scheduling id 1 again replaces the existing job instead of
        // adding a second one.
        getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(1, new ComponentName(this, ReplyJob.class)).setPeriodic(15 * 60 * 1000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    EditText field(LinearLayout content, String hint) { EditText field = new EditText(this); field.setHint(hint); content.addView(field); return field; }
    void button(LinearLayout content, String label, View.OnClickListener listener) { Button button = new Button(this); button.setText(label); button.setOnClickListener(listener); content.addView(button); }
    TextView text(LinearLayout content, String text) { TextView view = new TextView(this); view.setText(text); content.addView(view); return view; }
    /**
     * Returns the field's current text, read at the moment of the call.
     */
    static String value(EditText field) { return field.getText().toString(); }
}
