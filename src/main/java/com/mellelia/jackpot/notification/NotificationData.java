/*
 * Mutable holder for one notification's fields, with a getter and a setter per field and no checks
 * of its own. A new instance has null strings, 0 in every int field and isRepeat false until the
 * setters run. The values are kept exactly as given, so a reader must handle null strings and
 * out-of-range numbers itself.
 */
package com.mellelia.jackpot.notification;

/**
 * One stored local notification, as NotificationUtil reads it from its JSON.
 */
public class NotificationData {
    /**
     * Strings stay null until set; nothing here puts a default in their place.
     */
    private String title;
    private String message;
    private boolean isRepeat;
    /**
     * Not range-checked; whatever int the setter receives is kept.
     */
    private int dayOfWeek;
    /**
     * hour, minutes and second take any int, so a value such as 60 minutes or 25 hours is stored
     * unchanged and is left to the code that schedules from it.
     */
    private int hour;
    private int minutes;
    private int second;
    private String soundName;
    private String userInfo;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public void setIsRepeat(boolean isRepeat) {
        this.isRepeat = isRepeat;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public String getSoundName() {
        return soundName;
    }

    public void setSoundName(String soundName) {
        this.soundName = soundName;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
