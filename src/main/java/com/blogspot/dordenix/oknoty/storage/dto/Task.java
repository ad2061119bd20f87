package com.blogspot.dordenix.oknoty.storage.dto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.blogspot.dordenix.oknoty.calendar.util.TimeUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Task class which holds task info
 *
 */
public class Task implements Serializable {

    // COLUMN_NAMES should be same as Task properties names !!!
    public static final String[] COLUMN_NAMES = {"_id", "id", "createdTime", "notifyTime",
            "repeatUnits", "repeatInterval", "completed", "todo", "originalPhrase", "colorArgb",
            "lastNotifyTime"};

    /**
     * Fixed value, so serialized instances are not rejected just because the JVM would otherwise
     * compute a different default UID.
     */
    private static final long serialVersionUID = -2838660418909140115L;
    // " в 9:50"
    final Pattern NOTY_TIME_PATTERN = Pattern.compile(" \u0432 \\d{1,2}:\\d{1,2}");
    /**
     * Local identifier and the only field used by equals and hashCode; the Google constructor
     * derives it from originalPhrase.
     */
    private String id = null;
    private Calendar createdTime = null;
    private Calendar notifyTime = null;
    private Integer repeatUnits = null;
    private Integer repeatInterval = null;
    private boolean completed = false;
    private String todo = null; // text field with description todo case
    /**
     * In both Google conversions this holds the Google task id: the constructor reads it from
     * getId and toGoogleTask writes it back with setId.
     */
    private String originalPhrase = null;
    private Integer colorArgb = null;
    private Calendar lastNotifyTime = null;

    public Task() {
    }

    // clone
    public Task(Task another) {
        // The Calendar getters return clones, so the copy and the source never share a mutable
        // Calendar.
        this.id = another.getId();
        this.createdTime = another.getCreatedTime();
        this.notifyTime = another.getNotifyTime();
        this.repeatUnits = another.getRepeatUnits();
        this.repeatInterval = another.getRepeatInterval();
        this.completed = another.isCompleted();
        this.todo = another.getTodo();
        this.originalPhrase = another.getOriginalPhrase();
        this.colorArgb = another.getColorArgb();
        this.lastNotifyTime = another.getLastNotifyTime();
    }

    // convert from google to local object
    public Task(com.google.api.services.tasks.model.Task gTask) {
        // The Google id is kept so toGoogleTask can send it back; at the end the local id becomes
        // the absolute hash of it, and a null Google id leaves id null.
        this.originalPhrase = gTask.getId();
        this.createdTime = TimeUtils.googleTimeToCal(gTask.getUpdated());
        this.notifyTime = TimeUtils.googleTimeToCal(gTask.getDue());
        // Any non-null completion timestamp counts as completed; the status string is not read.
        this.completed = gTask.getCompleted() != null;

        String ttl = gTask.getTitle();
        String notes = gTask.getNotes();
        StringBuilder todoBuilder = new StringBuilder();
        // Notes are joined with ". " so that toGoogleTask's split on the first ". " separates them
        // again; a null title becomes empty and null notes add nothing.
        todoBuilder.append(ttl == null ? "" : ttl).append(notes == null ? "" : ". " + notes);
        this.todo = todoBuilder.toString();

        // " в 9:50"
        Matcher ntpMatcher = NOTY_TIME_PATTERN.matcher(todo);
        if (notifyTime != null && ntpMatcher.find()) {
            int ntpStart = ntpMatcher.start();
            int ntpEnd = ntpMatcher.end();
            String notifyTimeStr = todo.substring(ntpStart, ntpEnd);
            // remove " в 9:50" part from todo
            todo = todo.replace(notifyTimeStr, "");

            // save and set year, month and day
            Calendar oldNotyTime = (Calendar) notifyTime.clone();
            // The hours and minutes come from the matched text and the date from Google's due
            // value, for example a due day plus " в 9:50" gives that day at 9:50.
            notifyTime = TimeUtils.parseStrHh24Mm(notifyTimeStr);
            notifyTime.set(Calendar.YEAR, oldNotyTime.get(Calendar.YEAR));
            notifyTime.set(Calendar.MONTH, oldNotyTime.get(Calendar.MONTH));
            notifyTime.set(Calendar.DAY_OF_MONTH, oldNotyTime.get(Calendar.DAY_OF_MONTH));

            // remove ". " part from todo when todo is "Задача в 9:50":
            // todo.replace will remain ". " after replace of previous operation
            if (notes != null && notes.equals(notifyTimeStr) && gTask.getNotes() != null &&
                    todo.endsWith(". ")) {
                todo = todo.substring(0, todo.length() - 2);
            }
        }

        // local id should be unique and hashcode can produce same values for
        // different strings (theoretically) but this case is very complicated to achieve
        // so use hash to obtain local id
        this.id = (originalPhrase == null) ? null :
                String.valueOf(Math.abs(originalPhrase.hashCode()));
    }

    // convert local task to Google task object
    public com.google.api.services.tasks.model.Task toGoogleTask() {
        // Builds a fresh API object on each call and only reads this task's fields.
        com.google.api.services.tasks.model.Task gTask =
                new com.google.api.services.tasks.model.Task();

        gTask.setId(this.originalPhrase);
        gTask.setUpdated(TimeUtils.calToGoogleTime(createdTime, false));

        // notyTime usually contains hours and minutes, gtasks supports only date and should
        // ignore time part
        gTask.setDue(TimeUtils.calToGoogleTime(notifyTime, true));

        // The completion timestamp is the moment of conversion, because Task stores only a flag
        // and not when it was completed.
        gTask.setCompleted(completed ?
                TimeUtils.calToGoogleTime(Calendar.getInstance(), false) : null);
        // status should have on google task object state: completed or pending(needsAction)
        if (completed) {
            gTask.setStatus("completed");
        } else {
            gTask.setStatus("needsAction");
        }

        // store title and description to different properties
        if (this.todo != null) {
            String[] ttlAndDescrArr = this.todo.split("\\. ", 2);
            gTask.setTitle(ttlAndDescrArr[0]);
            gTask.setNotes(ttlAndDescrArr.length > 1 ? ttlAndDescrArr[1] : null);
        }

        // save notify time into notes property, gtasks supports only date part
        if (this.notifyTime != null) {
            String notes = gTask.getNotes();
            notes = (notes == null ? "" : notes) + " в " +
                    TimeUtils.toStrHh24Mm(notifyTime);
            gTask.setNotes(notes);
        }

        return gTask;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Calendar getCreatedTime() {
        // A copy is returned so callers who mutate the result leave the task unchanged; null stays
        // null.
        return createdTime == null ? null : (Calendar) createdTime.clone();
    }

    public void setCreatedTime(Calendar createdTime) {
        if (createdTime == null) {
            this.createdTime = null;
        } else {
            // The argument is cloned so later changes to the caller's Calendar don't reach this
            // task.
            this.createdTime = (Calendar) createdTime.clone();
        }
    }

    public Calendar getNotifyTime() {
        return notifyTime == null ? null : (Calendar) notifyTime.clone();
    }

    public void setNotifyTime(Calendar notifyTime) {
        if (notifyTime == null) {
            this.notifyTime = null;
        } else {
            // Cloned for the same reason as createdTime, so notifyTime can't be changed from
            // outside after it is set.
            this.notifyTime = (Calendar) notifyTime.clone();
        }
    }

    public Integer getRepeatUnits() {
        return repeatUnits;
    }

    public void setRepeatUnits(Integer repeatUnits) {
        this.repeatUnits = repeatUnits;
    }

    public Integer getRepeatInterval() {
        return repeatInterval;
    }

    public void setRepeatInterval(Integer repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getTodo() {
        return todo;
    }

    public void setTodo(String todo) {
        this.todo = todo;
    }

    public String getOriginalPhrase() {
        return originalPhrase;
    }

    public void setOriginalPhrase(String originalPhrase) {
        this.originalPhrase = originalPhrase;
    }

    public Integer getColorArgb() {
        return colorArgb;
    }

    public void setColorArgb(Integer colorArgb) {
        this.colorArgb = colorArgb;
    }

    public Calendar getLastNotifyTime() {
        // Like the other Calendar getters, this returns a copy or null.
        return lastNotifyTime == null ? null : (Calendar) lastNotifyTime.clone();
    }

    public void setLastNotifyTime(Calendar lastNotifyTime) {
        if (lastNotifyTime == null) {
            this.lastNotifyTime = null;
        } else {
            this.lastNotifyTime = (Calendar) lastNotifyTime.clone();
        }
    }

    // return true if have same content except id
    public boolean hasSameContent(Task another) {
        return this == another || another != null && this.completed == another.completed &&
                (this.notifyTime != null ? this.notifyTime.equals(another.notifyTime) :
                        another.notifyTime == null) && (this.todo != null ? this.todo.equals
                        (another.todo) : another.todo == null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass test means an instance of a subclass never equals a plain Task.
        if (o == null || getClass() != o.getClass()) return false;

        Task task = (Task) o;

        // Tasks are equal exactly when their ids are equal, including when both ids are null,
        // which matches the 0 that hashCode returns for a null id.
        return !(id != null ? !id.equals(task.id) : task.id != null);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Task{" +
                "id='" + id + '\'' +
                ", createdTime=" + createdTime +
                ", notifyTime=" + notifyTime +
                ", repeatUnits=" + repeatUnits +
                ", repeatInterval=" + repeatInterval +
                ", completed=" + completed +
                ", todo='" + todo + '\'' +
                ", originalPhrase='" + originalPhrase + '\'' +
                ", colorArgb=" + colorArgb +
                ", lastNotifyTime=" + lastNotifyTime +
                '}';
    }

    // returns true if the app is signed with the expected certificate
    public static boolean isMayRouteBuild(Context ctx) {
        // Looks up this app's own package with signatures and compares the first signature's hex
        // char string with the constant. A null manager, an unknown package name, a null or empty
        // signature array or a mismatch all give false.
        PackageManager pm = ctx.getPackageManager();
        boolean res = false;

        if (pm != null) {
            PackageInfo pInfo;
            try {
                pInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                // The lookup failed, so res is still false here.
                return res;
            }

            Signature[] sigArr = pInfo.signatures;
            if (sigArr != null && sigArr.length != 0) {
                // Only the first signer is compared, and any further signatures are ignored.
                Signature sig = sigArr[0];
                String chars = sig.toCharsString();
                if (chars != null) {
                    res = chars.equals("30820281308201eaa00302010202044caaea92300d06092a864886f70d01010505003081843" +
                            "10b3009060355040613025255311b301906035504081312526f73746f76736b617961206f626c6173743" +
                            "110300e060355040713074261746169736b31183016060355040a130f446d6974726979204c6f7a656e6" +
                            "b6f3112301006035504" +
                            "0b1309446576656c6f706572311830160603550403130f446d6974726979204c6f7a656e6b6f301e17" +
                            "0d3130313030353039303632365a170d3335303932393039303632365a30818431" +
                            "0b3009060355040613025255311b301906035504081312526f73746f76736b617961206f626c6173743110" +
                            "300e060355040713074261746169736b31183016060355040a130f446d6974726979204c6f7a656e6b6f31" +
                            "12301006035504" +
                            "0b1309446576656c6f706572311830160603550403130f446d6974726979204c6f7a656e6b6f30819f300" +
                            "d06092a864886f70d010101050003818d0030818902818100" +
                            "b6f286730f6c35ca5e74486b5352cc2c534baef3f177a75c50d9caaf1aed7a7e63b281f60c783fa6155" +
                            "02dcd3e6b51052b16ed4841048f939a6e6c482659f5357967" +
                            "2856bad8bf77ea4c3563df7e28cd2e5ab146008590ce87738ec996a52a6594d22596eafdb8f8a4d69" +
                            "0a877351e56568c83211027352622154343a2291b57020301" +
                            "0001300d06092a864886f70d010105050003818100" +
                            "3ada6e568881e7b6b06a1740ebe397486c5c2adaa1b7c261b15643f6a29294cf5a31e035b0aec88929" +
                            "c8e2b443ac64a4414f23f7bcaff8ceb1a04dc612c5f" +
                            "0db483ed1db5509b5dbcb2e62e2bb7babe31956886ebbc0b788671c4e9795545d7227d9c5483d3e6d7" +
                            "46cd0e056be2bd5c7834e6b3c6f050020b85b530856807e23");
                }
            }
        }

        // True only when the char string matched the constant exactly.
        return res;
    }
}
