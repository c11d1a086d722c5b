/*
 * Holds one scheduled action: a name, a start date and time split into calendar fields, a
 * recurrence option string, target graph objects kept as a JSON string with their type, an action
 * code, an account and a fire counter. set registers the alarm with AlarmManager to broadcast to
 * AlarmReceiver, using the id as both extra and request code. cancel rebuilds the same
 * PendingIntent to remove it, and both reset the counter. After a firing, valid decides whether a
 * run may proceed and update moves the stored time forward and counts the firing. Recurrence
 * supplies both the repeat test and the interval.
 */
package com.welrilix.blu.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.welrilix.blu.helper.GraphObject;
import com.welrilix.blu.notification.Notification;
import com.welrilix.blu.receiver.AlarmReceiver;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * Model containing info about a particular alarm
 */
public class Alarm {
    /**
     * Extra key for the alarm id sent to AlarmReceiver; the receiver ignores id 0, so an alarm
     * with id 0 would never run.
     */
    public static final String ID = "alarm id";
    private String name;
    private int id;
    private int year;
    /**
     * Zero-based month as Calendar uses it: update stores Calendar.MONTH and set passes the value
     * straight back to Calendar.set.
     */
    private int month;
    private int day;
    /**
     * 24-hour clock hour, taken from Calendar.HOUR_OF_DAY in update.
     */
    private int hour;
    private int minute;
    private int counter; //how many times alarm has fired
    private String graphObjects; //json list of graph objects (groups, pages or posts)
    private int graphObjectType;
    private int action; //e.g. post, comment, bump, delete
    private String account; //account corresponding to graph objects
    private boolean cancelled = false;

    private boolean select; //select for more then one item on list view
    /**
     * Not set by the constructor; null until setSchedules is called.
     */
    private List<Schedule> schedules;

    private String recurrenceOption; //time interval between alarm firings
    /**
     * Only stored and returned; nothing in this class reads it for timing.
     */
    private String recurrenceRule;

    public Alarm(int id, String name, int year, int month, int day, int hour, int minute, String recurrenceOption,
                 String recurrenceRule, boolean cancelled, String graphObjects,
                 int graphObjectType, int counter, String account, int action) {
        this.name = name;
        this.id = id;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.recurrenceOption = recurrenceOption;
        this.recurrenceRule = recurrenceRule;
        this.cancelled = cancelled;
        this.graphObjects = graphObjects;
        this.graphObjectType = graphObjectType;
        this.counter = counter;
        this.account = account;
        this.action = action;
    }

    public static class Action {
        public static final int ACTION_POST = 0;
        public static final int ACTION_COMMENT = 1;
        public static final int ACTION_BUMP = 2;
        public static final int ACTION_DELETE = 3;
    }

    public static class GraphObjectType {
        public static final int TYPE_GROUP = 0;
        public static final int TYPE_PAGE = 1;
        public static final int TYPE_POST = 2;
    }

    /**
     * sorts alarms alphabetically by name, ignoring case
     */
    public static class AlarmComparator implements Comparator<Alarm> {

        @Override
        public int compare(Alarm o1, Alarm o2) {
            // Throws NullPointerException if either alarm's name is null.
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    /**
     * Unknown action codes keep the initial value, so they display as POST.
     */
    public String getActionString(){
        String action = "POST";
        switch (this.action){
            case Action.ACTION_POST:
                action = "POST";
                break;
            case Action.ACTION_COMMENT:
                action = "COMMENT";
                break;
            case Action.ACTION_BUMP:
                action = "BUMP";
                break;
            case Action.ACTION_DELETE:
                action = "DELETE";
                break;
        }

        return action;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRecurrenceOption() {
        return recurrenceOption;
    }

    public void setRecurrenceOption(String recurrenceOption) {
        this.recurrenceOption = recurrenceOption;
    }

    public String getRecurrenceRule() {
        return recurrenceRule;
    }

    public void setRecurrenceRule(String recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public boolean isSelected() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getGraphObjects() {
        return graphObjects;
    }

    public void setGraphObjects(String graphObjects) {
        this.graphObjects = graphObjects;
    }

    /**
     * Method deserializes json string of graph objects into List
     */
    public List<GraphObject> getGraphObjectsAsList(){
        // Returns null when no JSON is stored; malformed JSON makes Gson throw.
        if (graphObjects != null){
            // The anonymous TypeToken subclass keeps the generic element type so Gson builds
            // GraphObject items rather than generic maps.
            Type collectionType = new TypeToken<List<GraphObject>>(){}.getType();
            Gson gson = new GsonBuilder().create();
            return  gson.fromJson(graphObjects, collectionType);
        }
        return null;
    }

    /**
     * Method takes a list of graph objects, serializes it to saves it to be saved as string to
     * database
     */
    public void setGraphObjectsFromList(List<GraphObject> graphObjectList){
        Type collectionType = new TypeToken<List<GraphObject>>(){}.getType();
        Gson gson = new GsonBuilder().create();
        // A null list is saved as the JSON text null, which getGraphObjectsAsList reads back as
        // null.
        this.graphObjects = gson.toJson(graphObjectList,collectionType);
    }

    public int getGraphObjectType() {
        return graphObjectType;
    }

    public void setGraphObjectType(int graphObjectType) {
        this.graphObjectType = graphObjectType;
    }

    public List<Schedule> getSchedules() {
        return schedules;
    }

    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
    }

    /**
     * method validates status of alarm, e.g. non repeating should not be fired more then once
     */
    public boolean valid(){
        //either repeating or hasn't been fired before
        Recurrence recurrence = new Recurrence(getRecurrenceOption());
        // Example: a once-only alarm with counter 1 is invalid, while a daily one stays valid
        // whatever the counter. A null recurrence option throws inside Recurrence.
        return recurrence.repeats() || counter == 0;
    }

    /**
     * method increases counter and increments date and time if applies
     */
    public void update(){
        Recurrence recurrence = new Recurrence(getRecurrenceOption());
        Calendar calendar = Calendar.getInstance();
        // Calendar.set leaves the current seconds and milliseconds in place, so the computed time
        // carries them rather than falling exactly on the minute.
        calendar.set(year, month, day, hour, minute);
        if (recurrence.repeats()){
            // Steps forward by whole intervals until the time is strictly in the future. Example:
            // a daily alarm stored for 09:00 three days ago, updated at noon today, advances four
            // times and lands on 09:00 tomorrow.
            while (System.currentTimeMillis() >= calendar.getTimeInMillis()){
                calendar.setTimeInMillis(calendar.getTimeInMillis() + recurrence.getInterval());
            }
        } else {
            // A one-time alarm just records the current time.
            calendar.setTimeInMillis(System.currentTimeMillis());
        }

        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        // Counted after the time change, so valid will reject any later run of a one-time alarm.
        this.counter = this.counter + 1;

    }

    /**
     * The current seconds and milliseconds carry over here, as in update.
     */
    public long getTimestamp(){
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public String toString(){
        return getName();
    }

    /**
     * The id is both the extra and the PendingIntent request code, so each alarm has its own
     * PendingIntent and setting the same id again replaces the earlier registration.
     */
    public void set(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(Alarm.ID, id);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, this.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(getYear(), getMonth(), getDay(), getHour(), getMinute());
        Recurrence recurrence = new Recurrence(getRecurrenceOption());
        // AlarmManager fires at once if the stored time has already passed. Repeating alarms use
        // Recurrence's fixed interval, so a monthly alarm fires every 31 days rather than on the
        // same date each month.
        if (!recurrence.repeats()){
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    pendingIntent);
        } else{
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    recurrence.getInterval(), pendingIntent);
        }

        // Setting restarts the count, so a once-only alarm becomes valid again.
        counter = 0;
        cancelled = false;
        Notification.log("Alarm ID passed to alarm receiver - set", ""+this.id);
    }

    public void cancel(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra(Alarm.ID, this.id);
        // This must match set's PendingIntent (same receiver and request code) for AlarmManager to
        // find and remove the registration; extras play no part in the match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, this.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        cancelled = true;
        counter = 0;
        Notification.log("Alarm ID passed to alarm receiver - cancel", "" + this.id);
    }

}
