/*
 * Background job that checks the chat for a new reply from the master and shows a notification. A
 * worker thread reads the saved token, fetches /api/chat and passes its messages to `inspect`.
 * `inspect` compares the newest master message with a time-and-sequence marker stored under that
 * token in the shared preferences, and calls `post` to notify. The marker is saved only after a
 * notification succeeds or is deliberately skipped.
 */
package ru.galvoza.detailing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplyJob extends JobService {
    static final String CHANNEL = "chat";
    /**
     * Returns true because the work continues on the thread. `jobFinished` is always called in
     * finally and asks for a retry only when an exception was thrown. An empty token finishes the
     * job without a retry.
     */
    @Override public boolean onStartJob(JobParameters parameters) {
        new Thread(() -> { boolean retry = false;
            try { SharedPreferences p = getSharedPreferences("galvoza_native",MODE_PRIVATE); String token = p.getString("token","");
                if (!token.isEmpty()) inspect(this, token, Api.call("/api/chat", token, null, null).optJSONArray("messages")); }
            catch (Exception e) { retry = true; } finally { jobFinished(parameters, retry); } }).start();
        return true;
    }
    // Notifies about the newest master message once, tracked per token by time and sequence number.
    static synchronized void inspect(Context context, String token, JSONArray messages) { SharedPreferences p = context.getSharedPreferences("galvoza_native",Context.MODE_PRIVATE);
        // Drops the result if the stored token has changed since the fetch, for example after a
        // logout.
        if (messages == null || token.isEmpty() || !token.equals(p.getString("token",""))) return;
        // Walks from the end of the array, so only the last master message is considered and the
        // method returns as soon as it finds one.
        for (int i=messages.length()-1;i>=0;i--) { JSONObject m = messages.optJSONObject(i);
            // The sequence number is whatever follows the first three characters of the id. For
            // example, "msg42" gives 42, and a short or non-numeric id leaves it at 0.
            if (m != null && "master".equals(m.optString("role"))) { String id = m.optString("id"), key = "notified."+token; long time = m.optLong("time"), seq = 0; try { seq = Long.parseLong(id.substring(3)); } catch (RuntimeException ignored) {}
                // Messages are ordered by time, then by sequence. With a stored time of 100 and
                // sequence 5, a message at time 100 with sequence 5 stops here, while one with
                // sequence 6 goes on. A stored time of -1 means no marker exists yet.
                long lastTime = p.getLong(key+".time",-1), lastSeq = p.getLong(key+".seq",0); if (time < lastTime || (time == lastTime && seq <= lastSeq)) return;
                // When no marker exists and this id matches the saved `lastMaster`, the marker is
                // recorded without showing a notification.
                boolean first = lastTime == -1 && id.equals(p.getString("lastMaster",""));
                // If posting fails, the marker is not saved, so a later run tries again.
                if (!first && !post(context,false)) return; p.edit().putLong(key+".time",time).putLong(key+".seq",seq).apply(); return; } } }
    /**
     * Returns false when notifications are disabled for the app or the channel has been set to
     * none. `test` picks the text and uses id 80 instead of 79, so a test notification never
     * replaces a reply notification.
     */
    static boolean post(Context context, boolean test) { NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return false; Notification.Builder b; if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,"Ответы мастера", NotificationManager.IMPORTANCE_HIGH));
            if (manager.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
            b = new Notification.Builder(context, CHANNEL);
        } else b = new Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        // The intent opens `MainActivity` with the `chat` extra. Request code 1 with
        // FLAG_UPDATE_CURRENT reuses the same pending intent for every notification.
        Intent i = new Intent(context, MainActivity.class).putExtra("chat",true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); b.setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("ЛЮМИНА")
                .setContentText(test ? "Проверка уведомлений чата" : "Мастер ответил в чате").setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context,1,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        manager.notify(test ? 80 : 79, b.build()); return true; }
    /**
     * Returning true asks the system to reschedule the job if it is stopped early. The worker
     * thread itself is not interrupted.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
