// The app's jobs through its screen and ReplyJob, against stubs/Studio.java on a free loopback port
// that `lumina.site` points at; what the stub prints tells what it stored.
package ru.galvoza.detailing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.JobScheduler;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/**
 * All tests share one Studio process started once for the class, so registered phones and the
 * booking counter carry over between tests. That is why each test signs up with its own phone
 * number.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The stub's standard input, where master replies are written.
     */
    static Writer studio;
    /**
     * Every line the stub prints, in order. line() consumes lines from this queue, so a line is
     * read at most once.
     */
    static final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @BeforeClass public static void stub() throws Exception {
        // Port "0" lets the stub pick a free port. The source file path is relative to the working
        // directory, and the stub's errors go to this JVM's error stream.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Studio.java", "0").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The hook stops the stub when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy)); studio = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // This thread drains the stub's output into `printed` until the stream closes.
        new Thread(() -> { try { for (String line; (line = out.readLine()) != null;) printed.add(line); } catch (Exception ignored) {} }).start();
        System.setProperty("lumina.site", "http://127.0.0.1:" + line("listening on ").substring(13));
    }
    static String line(String prefix) throws InterruptedException {
        // Each poll waits up to 30 s. Lines that do not match are discarded, so a later call can
        // no longer find them.
        for (String line; (line = printed.poll(30, TimeUnit.SECONDS)) != null;) if (line.startsWith(prefix)) return line;
        // The error names the prefix that never appeared.
        throw new AssertionError(prefix);
    }
    // The master's reply, typed on the stub's standard input; returns the message's id.
    static String master(String phone, String text) throws Exception { studio.write(phone + " " + text + "\n"); studio.flush(); return line("master ").split(" ")[1]; }

    /**
     * setup runs the activity through its start-up lifecycle. Each call replaces `activity` with a
     * new instance.
     */
    void open(Intent intent) { controller = Robolectric.buildActivity(MainActivity.class, intent); activity = controller.setup().get(); }
    // The first view whose text starts with `text` or whose hint is `text`; a null `text` prints all.
    TextView find(String text) { return find(activity.getWindow().getDecorView(), text); }
    static TextView find(View view, String text) {
        // Buttons, edit texts and checkboxes are TextViews too, so all of them can match. A
        // missing hint becomes the string "null".
        if (view instanceof TextView) { TextView shown = (TextView) view; String hint = String.valueOf(shown.getHint());
            if (text == null) System.out.println(shown.getText() + (shown.getHint() == null ? "" : "[" + hint + "]")); else if (shown.getText().toString().startsWith(text) || text.equals(hint)) return shown; }
        // The search is depth-first in child order and returns the first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) { TextView found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }
    void type(String hint, String value) { find(hint).setText(value); }
    /**
     * Throws NullPointerException when no view matches.
     */
    void click(String text) { find(text).performClick(); }
    // Lets the worker threads and the main looper run until `done` holds.
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1500 rounds of 20 ms, about 30 s. Each round idles the main looper so that
        // posted runOnUiThread tasks run.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        // A condition still false after the last round fails the test.
        assertTrue(done.getAsBoolean());
    }
    void await(String text) throws InterruptedException { await(() -> find(text) != null); }
    /**
     * Call this only while signed out: it relies on the cabinet showing the sign-in form.
     */
    void sign(String button, String phone, String password) { click("Кабинет"); type("Телефон", phone); type("Пароль", password); type("Имя (для регистрации)", "Анна"); click(button); }
    /**
     * The test waits for "Выйти" because that button appears only once the cabinet has rebuilt in
     * its signed-in form.
     */
    void signedUp(String phone) throws InterruptedException { open(new Intent()); sign("Зарегистрироваться", phone, "secret"); await("Выйти"); }

    @Test public void startsWithThemeBrandAndSectionBar() {
        open(new Intent()); assertEquals(R.style.AppTheme, activity.getThemeResId());
        // The decor content's first child is the root. Its children are, in order, the brand
        // image, the bar and the title.
        LinearLayout root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0), bar = (LinearLayout) root.getChildAt(1);
        assertEquals(R.drawable.brand, shadowOf(((ImageView) root.getChildAt(0)).getDrawable()).getCreatedFromResId());
        TextView title = (TextView) root.getChildAt(2); assertEquals("Запись", title.getText().toString()); assertTrue(bar.getChildAt(0).isSelected());
        click("Кабинет"); assertEquals("Кабинет", title.getText().toString()); assertTrue(bar.getChildAt(2).isSelected()); assertFalse(bar.getChildAt(0).isSelected());
    }

    // Attachments, typed by the Uri's `type` parameter.
    public static final class Files extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return uri.getQueryParameter("type"); }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
    void book(int size, String... types) throws Exception {
        // The provider is registered under the authority "files", which the URIs below use.
        open(new Intent()); Robolectric.setupContentProvider(Files.class, "files");
        // The phone field is left empty.
        type("Имя", "Анна"); type("Автомобиль", "Kia Rio"); click("Перезвоните мне"); type("Какие работы нужны", "Полировка");
        if (types.length > 0) { click("Прикрепить фото и видео"); ClipData chosen = null; Intent result = new Intent();
            // The first URI creates the ClipData, and each later URI is added to it as an item.
            for (int i = 0; i < types.length; i++) { Uri uri = Uri.parse("content://files/" + i + "?type=" + types[i]); if (chosen == null) chosen = ClipData.newRawUri("", uri); else chosen.addItem(new ClipData.Item(uri));
                // Each attachment's content is `size` zero bytes.
                shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[size])); }
            // This feeds RESULT_OK back for the chooser intent the activity started, then waits
            // for the attachment count.
            result.setClipData(chosen); shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result); await("Вложений: " + types.length); }
        click("Отправить заявку");
    }
    @Test public void bookingReachesStudioAsJsonOrMultipart() throws Exception {
        // line("booking ") reads the record the stub prints for each booking it stores. The record
        // holds its file count and the booking JSON.
        book(0); await("Заявка №"); String stored = line("booking ");
        assertTrue(stored, stored.contains("files 0") && stored.contains("\"car\":\"Kia Rio\"") && stored.contains("\"callback\":true"));
        book(2000, "image/jpeg", "video/quicktime"); await("Заявка №"); stored = line("booking ");
        assertTrue(stored, stored.contains("files 2") && stored.contains("\"comment\":\"Полировка\""));
    }
    @Test public void refusedAttachmentsShowApiMessageAndSendNothing() throws Exception {
        // Both refused bookings must fail before the stub records anything, which the next
        // assertion checks.
        book(10, "application/pdf"); await("Выберите JPG"); book(7000000, "video/mp4", "video/mp4"); await("Общий размер");
        assertTrue(printed.stream().noneMatch(line -> line.startsWith("booking ")));
    }

    @Test public void registerSignsInAndSchedulesRepliesUntilSignOut() throws Exception {
        // Sign-up must both store a token and schedule job 1.
        signedUp("+7901"); JobScheduler jobs = activity.getSystemService(JobScheduler.class); assertFalse(activity.prefs.getString("token", "").isEmpty()); assertNotNull(jobs.getPendingJob(1));
        click("Выйти"); await("Войти"); assertFalse(activity.prefs.contains("token")); assertNull(jobs.getPendingJob(1));
    }
    @Test public void knownNumberAndWrongPasswordShowApiMessages() throws Exception {
        signedUp("+7902"); click("Выйти");
        // The stub answers 409 for a phone it already knows and 401 for a wrong password. These
        // asserts check the messages the screen shows for those answers.
        sign("Зарегистрироваться", "+7902", "other"); await("Номер уже");
        sign("Войти", "+7902", "other"); await("Проверьте номер"); sign("Войти", "+7902", "secret"); await("Выйти");
    }
    @Test public void checkNotificationsPostsTestOrSaysTheyAreOff() throws Exception {
        signedUp("+7903"); NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Notification 80 carries the check text.
        click("Проверить уведомления"); assertEquals("Проверка уведомлений чата", shadowOf(manager).getNotification(80).extras.getString(Notification.EXTRA_TEXT));
        // With notifications disabled, ReplyJob.post returns false and the note says so.
        shadowOf(manager).setNotificationsEnabled(false); click("Проверить уведомления"); await("Уведомления выкл");
    }

    @Test public void chatShowsBothSidesAndSavesLastMaster() throws Exception {
        // Booking while signed in makes the stub add a client line to this client's chat. The
        // master reply is added after it.
        signedUp("+7904"); click("Запись"); click("Отправить заявку"); await("Заявка №"); String id = master("+7904", "Приезжайте в 10");
        click("Чат"); await("Мастер: Приезжайте в 10"); await("Вы: Заявка №"); assertEquals(id, activity.prefs.getString("lastMaster", ""));
        // The stub answers 401 for a token it does not know.
        activity.prefs.edit().putString("token", "unknown").apply(); click("Чат"); await(Api.EXPIRED);
    }
    @Test public void chatExtraOpensChat() {
        // The activity is signed out here, so the chat shows the sign-in hint. That hint proves
        // the chat section opened.
        Intent chat = new Intent().putExtra("chat", true); open(chat); assertNotNull(find("Войдите в кабинет,"));
        // The second case comes in through onNewIntent, not through onCreate.
        open(new Intent()); controller.newIntent(chat); assertNotNull(find("Войдите в кабинет,"));
    }
    @Test public void otherErrorStatusGivesGenericMessage() {
        // The stub answers 404 for any path it does not serve.
        try { Api.call("/api/unknown", null, null, null); fail(); } catch (Exception e) { assertEquals("Сервер вернул ошибку 404.", e.getMessage()); }
    }
    // Runs ReplyJob as JobScheduler does; tells whether it posted the reply notification.
    boolean replyJob() throws Exception {
        // Clearing notifications first makes the check on id 79 see only this run.
        NotificationManager manager = activity.getSystemService(NotificationManager.class); manager.cancelAll();
        // onStartJob returning true means the job finishes later, so the test waits until the job
        // is marked finished.
        ReplyJob job = Robolectric.setupService(ReplyJob.class); assertTrue(job.onStartJob(null)); await(() -> shadowOf(job).getIsJobFinished());
        return shadowOf(manager).getNotification(79) != null;
    }
    @Test public void replyJobNotifiesOncePerNewMasterReply() throws Exception {
        // The same reply is notified only once, and a newer reply is notified again.
        signedUp("+7905"); master("+7905", "Готово"); assertTrue(replyJob()); assertFalse(replyJob()); master("+7905", "Ещё"); assertTrue(replyJob());
        // With no marker yet, a reply already seen in the chat is only marked.
        click("Выйти"); signedUp("+7906"); activity.prefs.edit().putString("lastMaster", master("+7906", "Готово")).apply(); assertFalse(replyJob()); master("+7906", "Ещё"); assertTrue(replyJob());
    }
}
