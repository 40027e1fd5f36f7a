/*
 * Connects a Unity game to the Rime input engine. Unity-facing instance methods forward start-up,
 * schema, key, option and clear calls to the static Rime class. Results go back through
 * UnityPlayer.UnitySendMessage to the "AllManagers" object. Commits are pulled only when
 * RimePluginGetCommit is called, while context updates arrive through the static callback, which
 * turns the context into JSON before sending it.
 */
package com.belvebex.trime;

import android.util.Log;

import com.belvebex.trime.core.CandidateListItem;
import com.belvebex.trime.core.Rime;
import com.belvebex.trime.core.RimeCommit;
import com.belvebex.trime.core.RimeContext;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RimePlugin {

    public void RimePluginStartUp()
    {
        Rime.getInstance(false);
    }

    /**
     * Works like the no-argument start-up, but passes p to Rime.SetPath before it asks for the
     * instance.
     */
    public void RimePluginStartUp(String p)
    {
        Rime.SetPath(p);
        Rime.getInstance(false);
    }

    public void RimePluginSelectSchema(String schemaId)
    {
        Rime.selectRimeSchema(schemaId);
    }

    public void RimePluginProcessKey(int keyCode)
    {
        // Only a key code comes from Unity, and the second argument is always passed as 0.
        Rime.processKey(keyCode,0);
    }

    public void RimePluginClearRimeComposition()
    {
        Rime.clearRimeComposition();
    }

    public void RimePluginSetOption(String option, boolean value)
    {
        Rime.setRimeOption(option,value);
    }

    /**
     * Nothing is returned to the caller: the commit text goes to Unity's
     * RimePlugin_OnCommitReceived handler, and no message is sent when getRimeCommit yields null.
     */
    public void RimePluginGetCommit()
    {
        RimeCommit commit = Rime.getRimeCommit();
        if (commit != null)
        {
            //send commit to unity
            String objectName = "AllManagers";
            UnityPlayer.UnitySendMessage(objectName, "RimePlugin_OnCommitReceived", commit.getCommitText());
        }
    }

    /**
     * If JSON building throws, the stack trace is printed and that context update is dropped, so
     * Unity receives no message for it.
     */
    public static void RimePluginContextCallback(RimeContext context) {
        try {
            String jsonStr = rimeContextToJson(context);
            Log.d("RimePlugin xptest", "RimePluginContextCallback2:"+jsonStr);
            String objectName = "AllManagers";
            UnityPlayer.UnitySendMessage(objectName, "RimePlugin_OnContextUpdated", jsonStr);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The result nests a composition object and a menu object, which holds a candidates array,
     * alongside commitTextPreview and selectLabels at the top level.
     */
    public static String rimeContextToJson(RimeContext context) throws JSONException {
        JSONObject rimeContextJson = new JSONObject();

        // Convert RimeComposition to JSON
        JSONObject compositionJson = new JSONObject();
        compositionJson.put("length",context.getComposition().getLength());
        compositionJson.put("cursorPos", context.getComposition().getCursorPos());
        compositionJson.put("selStart", context.getComposition().getSelStart());
        compositionJson.put("selEnd", context.getComposition().getSelEnd());
        compositionJson.put("preedit", context.getComposition().getPreedit());
        rimeContextJson.put("composition", compositionJson);

        // Convert RimeMenu to JSON
        JSONObject menuJson = new JSONObject();
        menuJson.put("pageSize", context.getMenu().getPageSize());
        menuJson.put("pageNo", context.getMenu().getPageNo());
        menuJson.put("isLastPage", context.getMenu().isLastPage());
        menuJson.put("highlightedCandidateIndex", context.getMenu().getHighlightedCandidateIndex());
        menuJson.put("numCandidates", context.getMenu().getNumCandidates());

        //convert CandidateListItem[] to JSONArray
        JSONArray candidatesArray = new JSONArray();
        // Each candidate keeps only its comment and text, in menu order.
        for (CandidateListItem item : context.getMenu().getCandidates()) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("comment",item.getComment());
            itemJson.put("text",item.getText());
            candidatesArray.put(itemJson);
        }
        menuJson.put("candidates", candidatesArray);
        rimeContextJson.put("menu", menuJson);

        // With org.json, putting a null value removes the key, so a null preview leaves
        // commitTextPreview out of the output.
        rimeContextJson.put("commitTextPreview", context.getCommitTextPreview());
        rimeContextJson.put("selectLabels", new JSONArray(context.getSelectLabels()));

        return rimeContextJson.toString();
    }
}
