// Stand-in for the Rime engine (librime and its Java binding), which can't be had here. It reads
// a schema's dictionary (<data dir>/<schema>.dict.yaml) and turns X11 keysyms into an input code,
// a menu of candidates (five to a page) and commits; each key's new context goes to
// RimePlugin.RimePluginContextCallback, as the engine's callback does.
package com.belvebex.trime.core;

import com.belvebex.trime.RimePlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Rime {
    private static final int PAGE_SIZE = 5;
    private static final String[] SELECT_LABELS = {"1", "2", "3", "4", "5"};
    private static final int XK_BACKSPACE = 0xff08;
    private static final int XK_RETURN = 0xff0d;
    private static final int XK_ESCAPE = 0xff1b;
    private static final int XK_PAGE_UP = 0xff55;
    private static final int XK_PAGE_DOWN = 0xff56;

    private static String dataDir = "/sdcard/rime";
    private static Rime instance;
    /** Entries of the selected schema's dictionary: text, then code. */
    private static final List<String[]> dictionary = new ArrayList<>();
    private static final Map<String, Boolean> options = new HashMap<>();
    private static final StringBuilder input = new StringBuilder();
    private static final StringBuilder commitText = new StringBuilder();
    private static int pageNo;

    public static void SetPath(String dir) {
        dataDir = dir;
    }

    public static synchronized Rime getInstance(boolean full) {
        if (instance == null) {
            instance = new Rime();
        }
        return instance;
    }

    public static boolean selectRimeSchema(String schemaId) {
        List<String[]> entries = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(dataDir, schemaId + ".dict.yaml"))) {
            boolean inHeader = true;
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t");
                if (inHeader) {
                    inHeader = !line.trim().equals("...");
                } else if (!line.startsWith("#") && fields.length >= 2) {
                    entries.add(fields);
                }
            }
        } catch (IOException e) {
            return false;
        }
        dictionary.clear();
        dictionary.addAll(entries);
        clearRimeComposition();
        return true;
    }

    /**
     * The mask is never read here, so every key acts as a plain press; librime's process_key uses
     * the mask for modifiers and key release.
     */
    public static void processKey(int keyCode, int mask) {
        if (Boolean.TRUE.equals(options.get("ascii_mode")) && keyCode >= 0x20 && keyCode < 0x7f) {
            commitText.append((char) keyCode);
        } else if (keyCode >= 'a' && keyCode <= 'z') {
            input.append((char) keyCode);
            pageNo = 0;
        } else if (keyCode == XK_BACKSPACE && input.length() > 0) {
            input.setLength(input.length() - 1);
            pageNo = 0;
        } else if (keyCode == XK_ESCAPE) {
            clearRimeComposition();
        } else if (keyCode == XK_RETURN) {
            commit(input.toString());
        } else if (keyCode == ' ') {
            select(0);
        } else if (keyCode >= '1' && keyCode <= '9') {
            select(keyCode - '1');
        } else if (keyCode == XK_PAGE_UP && pageNo > 0) {
            pageNo--;
        } else if (keyCode == XK_PAGE_DOWN && (pageNo + 1) * PAGE_SIZE < candidates().size()) {
            pageNo++;
        }
        RimePlugin.RimePluginContextCallback(context());
    }

    public static RimeCommit getRimeCommit() {
        if (commitText.length() == 0) {
            return null;
        }
        RimeCommit commit = new RimeCommit(commitText.toString());
        commitText.setLength(0);
        return commit;
    }

    public static void clearRimeComposition() {
        input.setLength(0);
        pageNo = 0;
    }

    public static void setRimeOption(String option, boolean value) {
        options.put(option, value);
    }

    private static void select(int indexOnPage) {
        List<CandidateListItem> page = page(candidates());
        if (indexOnPage < page.size()) {
            commit(page.get(indexOnPage).getText());
        }
    }

    private static void commit(String text) {
        commitText.append(text);
        clearRimeComposition();
    }

    /** Entries whose code (spaces ignored) is the input come first, then those it starts. */
    private static List<CandidateListItem> candidates() {
        String code = input.toString();
        List<CandidateListItem> exact = new ArrayList<>();
        List<CandidateListItem> longer = new ArrayList<>();
        if (code.isEmpty()) {
            return exact;
        }
        for (String[] entry : dictionary) {
            String entryCode = entry[1].replace(" ", "");
            if (entryCode.startsWith(code)) {
                (entryCode.equals(code) ? exact : longer).add(new CandidateListItem("", entry[0]));
            }
        }
        exact.addAll(longer);
        if (exact.isEmpty()) {
            exact.add(new CandidateListItem("", code));
        }
        return exact;
    }

    private static List<CandidateListItem> page(List<CandidateListItem> candidates) {
        int from = pageNo * PAGE_SIZE;
        return candidates.subList(from, Math.min(from + PAGE_SIZE, candidates.size()));
    }

    private static RimeContext context() {
        List<CandidateListItem> candidates = candidates();
        CandidateListItem[] page = page(candidates).toArray(new CandidateListItem[0]);
        int length = input.length();
        RimeComposition composition = new RimeComposition(length, length, 0, length, input.toString());
        boolean isLastPage = (pageNo + 1) * PAGE_SIZE >= candidates.size();
        RimeMenu menu = new RimeMenu(PAGE_SIZE, pageNo, isLastPage, 0, page);
        String preview = page.length > 0 ? page[0].getText() : null;
        return new RimeContext(composition, menu, preview, SELECT_LABELS.clone());
    }
}
