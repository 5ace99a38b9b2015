/*
 * Stores Java-serialized objects as private files in the app's internal storage, and keeps one map
 * per user from conversation partner id to that conversation's message list. readChats and
 * writeChats use readFile and writeFile on the file "CHATS_" plus the uid, so each update reads,
 * changes and rewrites the whole map. Errors are printed and swallowed, so an unreadable file
 * reads as empty.
 */
package com.beltarel.romin.util;

import android.content.Context;

import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.ChatData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class DataCache {

    /**
     * Slashes become underscores because openFileOutput accepts only a plain file name, and
     * MODE_PRIVATE replaces earlier content. The finally block closes the file even when
     * writeObject throws, and callers cannot tell that a write failed.
     */
    public static void writeFile(Context context, String fileName, Object obj) {
        try {
            FileOutputStream fos = context.openFileOutput(fileName.replace("/", "_"), Context.MODE_PRIVATE);
            try {
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(obj);
                os.close();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same slash-to-underscore mapping as writeFile so the names match. Returns null on a
     * missing file or on any read or class lookup error.
     */
    public static Object readFile(Context context, String fileName) {
        Object object = null;
        try {
            FileInputStream fis = context.openFileInput(fileName.replace("/", "_"));
            try {
                ObjectInputStream is = new ObjectInputStream(fis);
                object = is.readObject();
                is.close();
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Prefixes are matched against stored names, which already have underscores in place of
     * slashes.
     */
    public static void deleteFilesWithPrefix(Context context, final String filePrefix) {
        File dir = new File(context.getFilesDir().getAbsolutePath());
        File[] foundFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(filePrefix);
            }
        });
        for (File file : foundFiles) {
            file.delete();
        }
    }

    public static LinkedHashMap<String, ArrayList<ChatData>> readChats(Context context) {
        return readChats(context, RominApplication.getInstance().getCurrentUser().getUid());
    }

    public static LinkedHashMap<String, ArrayList<ChatData>> readChats(Context context, String uid) {
        LinkedHashMap<String, ArrayList<ChatData>> chats = new LinkedHashMap<>();
        Object object = readFile(context, "CHATS_" + uid);
        LinkedHashMap<String, ArrayList<ChatData>> previousChats = new LinkedHashMap<>();
        if (object != null) {
            // LinkedHashMap extends HashMap, so any stored map takes this branch: its entries are
            // copied in order and the file is rewritten.
            if (object instanceof HashMap) {
                previousChats.putAll(new LinkedHashMap<>((HashMap) object));
                writeFile(context, "CHATS_" + uid, previousChats);
            } else if (object instanceof LinkedHashMap) {
                previousChats.putAll(new LinkedHashMap<>((LinkedHashMap) object));
            }
        }
        if (previousChats != null && previousChats.size() > 0)
            chats.putAll(previousChats);
        // Never null: the map is empty when no file could be read.
        return chats;
    }

    public static void writeChats(Context context, ArrayList<ChatData> chats) {
        writeChats(context, chats, RominApplication.getInstance().getCurrentUser().getUid());
    }

    /**
     * The key is the other party, taken from the first message: its receiver, or its sender when
     * the receiver equals uid ignoring case. For uid "a", a first message from "b" to "A" is
     * stored under "b".
     */
    public static void writeChats(Context context, ArrayList<ChatData> chats, String uid) {
        if (chats == null || chats.size() <= 0)
            return;
        LinkedHashMap<String, ArrayList<ChatData>> previousChats = readChats(context, uid);
        if (previousChats == null)
            previousChats = new LinkedHashMap<>();
        String id = chats.get(0).getReceiverUid();
        if (chats.get(0).getReceiverUid().equalsIgnoreCase(uid)) {
            id = chats.get(0).getSenderUid();
        }
        // Removing first moves the conversation to the end of the iteration order, which put alone
        // would not do for an existing key; the new list replaces the old one.
        previousChats.remove(id);
        previousChats.put(id, chats);
        writeFile(context, "CHATS_" + uid, previousChats);
    }

    /**
     * uid is the partner key to drop from the current user's file; nothing is written when there
     * are no chats.
     */
    public static void removeChat(Context context, String uid) {
        LinkedHashMap<String, ArrayList<ChatData>> chats = readChats(context, RominApplication.getInstance().getCurrentUser().getUid());
        if (chats == null || chats.size() <= 0)
            return;
        chats.remove(uid);
        writeFile(context, "CHATS_" + RominApplication.getInstance().getCurrentUser().getUid(), chats);
    }
}
