/*
 * Small helpers: network type lookup, clipboard copy with a toast, reading a file or stream into
 * text, and spin text. spin cuts the input into plain pieces and {a|b} groups. randomSpin then
 * picks one option from each group, and the pieces are joined back in their original order.
 */
package com.welrilix.blu.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welrilix.blu.notification.Notification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Utils {

    public static int TYPE_NOT_CONNECTED = 0;
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;

    /**
     * Only a connected Wi-Fi or mobile network gives a type; no active network, a network still
     * connecting, or any other network type returns TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    public static String getConnectivityStatusString(Context context) {
        int conn = Utils.getConnectivityStatus(context);
        String status = null;
        if (conn == Utils.TYPE_WIFI) {
            status = "Wifi enabled";
        } else if (conn == Utils.TYPE_MOBILE) {
            status = "Mobile data enabled";
        } else if (conn == Utils.TYPE_NOT_CONNECTED) {
            status = "Not connected to Internet";
        }
        return status;
    }

    public static void copyToClipboard(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);

        Notification.toast(context, "copied to clipboard");
    }

    /**
     * Each line gets a newline after it, the last one included, so a file with lines a and b reads
     * as "a\nb\n". Returns null if the file cannot be opened or read.
     */
    public static String readFile(File file) {
        //Read text from file
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (Exception e) {
            return null;
        }

        return text.toString();
    }

    /**
     * Unlike readFile, line breaks are dropped, so lines a and b become "ab". Returns null on a
     * read error, and the stream is left open for the caller.
     */
    public static String convertStreamToString(InputStream is) {

        BufferedReader rd = new BufferedReader(new InputStreamReader(is));

        StringBuilder total = new StringBuilder();

        String line;
        try {
            while ((line = rd.readLine()) != null) {
                total.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return total.toString();
    }

    /**
     * Example: "Hi {there|you}, {bye|ciao}!" gives the pieces "Hi " and ", ", the groups
     * "{there|you}" and "{bye|ciao}", and the tail "!", so one possible result is "Hi you, bye!".
     */
    public static String spin(String mainText) {
        final String REGEX_START = "{";
        final String REGEX_END = "}";

        String spinText = "";
        //List to store the clean text pieces
        List<String> textPieces = new ArrayList<>();

        //List to store spinnable text pieces
        List<String> spinnableText = new ArrayList<>();

        int forwardIndex = mainText.indexOf(REGEX_START);
        // The close brace is searched for only after the open one; a '{' with no '}' after it ends
        // the loop and stays in the tail unchanged.
        int backwardIndex = mainText.indexOf(REGEX_END, forwardIndex + 1);


        while (forwardIndex != -1 && backwardIndex != -1) {
            if (forwardIndex == 0) {
                textPieces.add("");
            } else {
                textPieces.add(mainText.substring(0, forwardIndex));
            }

            Notification.log("TextPiece", mainText.substring(0, forwardIndex));

            spinnableText.add(mainText.substring(forwardIndex, backwardIndex + 1));

            Notification.log("SpinnableText", mainText.substring(forwardIndex, backwardIndex + 1));

            if (backwardIndex == mainText.length()) {
                mainText = "";
            } else {
                // The rest after the group is scanned next, so groups are found left to right and
                // each piece lines up with the group that follows it.
                mainText = mainText.substring(backwardIndex + 1);
            }
            Notification.log("MainText", mainText);

            forwardIndex = mainText.indexOf(REGEX_START);
            backwardIndex = mainText.indexOf(REGEX_END, forwardIndex + 1);
        }

        // textPieces and spinnableText grow together, one entry each per loop pass, so both lists
        // have the same size.
        for (int i = 0; i < textPieces.size() && i < spinnableText.size(); i++) {
            spinText += textPieces.get(i) + randomSpin(spinnableText.get(i));
        }

        // Appends the text after the last group, or the whole input when no group was found.
        spinText += mainText;

        return spinText;
    }

    /**
     * All braces are removed first, then the text is split at each '|', so n pipes give n+1
     * options.
     */
    private static String randomSpin(String spinnableText) {

        spinnableText = spinnableText.replace("{", "");
        spinnableText = spinnableText.replace("}", "");

        Notification.log("Spin Text", spinnableText);

        List<Integer> indizes = new ArrayList<>();
        int index = spinnableText.indexOf("|");
        while (index != -1) {
            indizes.add(index);
            Notification.log("Index", index + "");
            index = spinnableText.indexOf("|", index + 1);
        }

        int indexForSpin;

        String spin;

        if (indizes != null && indizes.size() > 0) {
            Random random = new Random();
            // nextInt(n+1) - 1 gives -1 to n-1, one value per option with equal odds. For
            // "red|green|blue" (pipes at 3 and 9), -1 gives "red", 0 gives the text between the
            // pipes, "green", and 1, the last index, gives "blue".
            indexForSpin = (random.nextInt(indizes.size() + 1) - 1);
            Notification.log("IndexForSpin: ", "" + indexForSpin);

            if (indexForSpin >= indizes.size()) {
                indexForSpin = 0;
            }

            Notification.log("IndexForSpin: ", "" + indexForSpin);

            //-1 selects the text before the first pipe
            if (indexForSpin == -1) {
                spin = spinnableText.substring(0, indizes.get(indexForSpin + 1)).trim();
            } else if (indexForSpin == indizes.size() - 1) {
                spin = spinnableText.substring(indizes.get(indexForSpin) + 1).trim();
            }
            //substring needs +1 because we want to exclude the pipes
            else {
                spin = spinnableText.substring(indizes.get(indexForSpin) + 1, indizes.get(indexForSpin + 1)).trim();
            }
        } else {
            // With no pipe, the whole group, trimmed, is the result; an empty group "{}" becomes
            // an empty string.
            spin = spinnableText.trim();
        }

        return spin;
    }
}
