/*
 * Turns a scanned query string into a letvclient URI that carries its pid, vid, cid and htime
 * values.
 */
package com.letv.zxing.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntentHelper {
    private static IntentHelper mInstance;

    public static IntentHelper getInstance() {
        if (mInstance == null) {
            mInstance = new IntentHelper();
        }
        return mInstance;
    }

    /*************
     * QRCODE to Intent
     *************/
    public String supportLetvClientIntent(String uri) {
        String url = uri;
        String pidnumber = "";

        // Each value ends at the next '&' or at the end of the uri.
        String pidip = "pid=(.*?)(?:&|$)";
        Pattern pidPattern = Pattern.compile(pidip);
        Matcher pm = pidPattern.matcher(url);
        // The loop keeps the last match, so with a repeated key such as pid=1&pid=2 the value 2
        // wins; with no match the value stays empty.
        while (pm.find()) {
            pidnumber = pm.group(1);
        }
        String vidnumber = "";
        String vidip = "vid=(.*?)(?:&|$)";
        Pattern vidPattern = Pattern.compile(vidip);
        Matcher vm = vidPattern.matcher(url);
        while (vm.find()) {
            vidnumber = vm.group(1);
        }
        String cidnumber = "";
        String cidip = "cid=(.*?)(?:&|$)";
        Pattern cidPattern = Pattern.compile(cidip);
        Matcher cm = cidPattern.matcher(url);
        while (cm.find()) {
            cidnumber = cm.group(1);
        }
        // The default is "0" so that a missing htime still parses to a playTime of 0.
        String time = "0";
        String tmip = "htime=(.*?)(?:&|$)";
        Pattern tmPattern = Pattern.compile(tmip);
        Matcher tm = tmPattern.matcher(url);
        while (tm.find()) {
            time = tm.group(1);
        }
        // Integer.valueOf throws NumberFormatException for an empty or non-numeric htime, such as
        // "htime=&". An htime above 2147483 overflows int when multiplied by 1000.
        StringBuilder stringBuilder = new StringBuilder();
        // playTime is htime in thousands, e.g. htime=12 gives 12000. Without htime it is 0.
        // streamid is always left empty.
        stringBuilder.append("letvclient://msiteAction?actionType=9&pid=")
                .append(pidnumber).append("&vid=").append(vidnumber)
                .append("&cid=").append(cidnumber).append("&streamid=")
                .append("&from=mletv").append("&playTime=")
                .append(Integer.valueOf(time) * 1000);

        return stringBuilder.toString();
    }

}
