/*
 * Serializable weekly schedule: seven per-day open flags plus an opening and a closing time.
 */
package com.evrevo.yell.model;

import java.io.Serializable;

public class WorkingHours implements Serializable {

    public final boolean[] openDays = new boolean[7];

    public int openHour;
    public int openMinute;

    public int closeHour;
    public int closeMinute;

    private int dayCount = 7;

}
