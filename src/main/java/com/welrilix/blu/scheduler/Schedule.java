/*
 * Records one link between an alarm and a post by their ids, together with a type code, and can
 * carry the Alarm object itself once one is attached. getAlarms maps a list of schedules to their
 * attached alarms in the same order.
 */
package com.welrilix.blu.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Log of any alarm fired and posting action
 */
public class Schedule {
    private int id;
    private int alarmId;
    private int postId;
    /**
     * Not set by the constructor; null until setAlarm, so getAlarms yields null entries for
     * schedules with no alarm attached.
     */
    private Alarm alarm;
    private int type;

    public Schedule(int id, int alarmId, int postId, int type){
        this.id = id;
        this.alarmId = alarmId;
        this.postId = postId;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public int getAlarmId() {
        return alarmId;
    }

    public int getPostId() {
        return postId;
    }

    public int getType() {return type;}

    public static final int TYPE_BUMP = 0;
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_POST = 2;
    public static final int TYPE_POST_OR_COMMENT = 3;

    /**
     * method takes a list of schedules and returns corresponding list of alarms
     */
    public static List<Alarm> getAlarms(List<Schedule> schedules){
        List<Alarm> alarms = new ArrayList<Alarm>();
        for (int i = 0; i < schedules.size(); i++){
            alarms.add(schedules.get(i).getAlarm());
        }
        return alarms;
    }

    public Alarm getAlarm() {
        return alarm;
    }

    public void setAlarm(Alarm alarm) {
        this.alarm = alarm;
    }
}
