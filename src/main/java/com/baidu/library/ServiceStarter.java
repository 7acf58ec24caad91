/*
 * Throttles restarts of the download service made through the callback. start() refuses when the
 * previous start was under 600 seconds ago, and otherwise allows at most five starts per clock
 * hour. Its state lives in static fields guarded by the class lock.
 */
package com.baidu.library;

import java.util.Date;

public class ServiceStarter {
    public static final int MIN_START_INTERVAL = 600; //seconds
    public static final int MAX_START_TIMES_PER_HOUR = 5;
    public static int timesInHour = 0;
    public static long lastStartHour = 0;
    public static long lastStartTime = 0;

    public static synchronized ServiceStart start(CallbackInterface cb) {
        long nowSeconds = new Date().getTime() / 1000;
        // Truncates to the start of the hour in epoch seconds, so 7300 becomes 7200 and starts are
        // counted per clock hour, not over a sliding 60 minutes.
        long hour = nowSeconds / 3600 * 3600;
        long elapsedSeconds = nowSeconds - lastStartTime;
        if (elapsedSeconds < MIN_START_INTERVAL) {
            Logger.log("skip start p2p when process dead, last time " +
                    lastStartTime + ", last hour " + lastStartHour + ", times in hour " + timesInHour + ", too frequently! wait until " + (MIN_START_INTERVAL-elapsedSeconds) + " seconds later");
            return ServiceStart.SHORTINTERVAL;
        }
        else if (hour != lastStartHour || timesInHour < MAX_START_TIMES_PER_HOUR){
            Logger.log("try start p2p when process dead");
            cb.restartDownloadService();
            // A new hour resets the count to 1. The state is updated only after the callback
            // returns, so a throwing callback leaves nothing recorded.
            timesInHour = hour == lastStartHour ? timesInHour + 1 : 1;
            lastStartTime = nowSeconds;
            lastStartHour = hour;
            Logger.log("start over, times in hour " + timesInHour);
            return ServiceStart.DONE;
        } else  {
            Logger.log("skip start p2p when process dead, last time " +
                    lastStartTime + ", last hour " + lastStartHour + ", times in hour " + timesInHour + ", too frequently! wait until next hour");
            return ServiceStart.REACHLIMIT;
        }
    }
}
