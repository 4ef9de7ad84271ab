package com.ixlatix.storagesmartentry.controllers;

import java.util.Date;

/** When the Home weather was last fetched (HomeFragment's 30-minute rule); reset at logout. */
public final class WeatherRefreshCache {
    public static Date lastRefreshTime;

    public static void setLastRefreshTime(Date date) {
        lastRefreshTime = date;
    }
}
