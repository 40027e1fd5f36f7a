/*
 * Sends log messages from Java to Unity as JSON through one shared instance. Log drops every
 * message until Init has been called. After that it builds a JSON object holding the message and
 * the numeric level, then calls AndroidPlugin_ReceiveLog on the AllManagers object, posting to the
 * main thread first when called from another thread.
 */
package xyz.lanvibex.player.unityloghelper;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class unityLogHelper {

    private static unityLogHelper instance;
  /**
   * This flag is static, so calling Init once turns logging on for every caller.
   */
  private static boolean isInit = false;
  /**
   * The handler is tied to the main looper, so posted sends run on the main thread.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

    public enum LogLevel {
        None(-1),
        Fatal(0),
        Error(1),
        Warning(2),
        Info(3),
        Status(4),
        V(5),
        Debug(6),
        Trace(7),
        Stats(8);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number with no matching level, such as 9.
         */
        public static LogLevel fromInt(int value) {
            for (LogLevel level : values()) {
                if (level.getValue() == value) {
                    return level;
                }
            }
            return null;
        }

    }

    // 私有构造函数
    private unityLogHelper() {
    }

    // 获取实例的方法，使用线程安全的懒加载
    public static synchronized unityLogHelper getInstance() {
        if (instance == null) {
            instance = new unityLogHelper();
        }
        return instance;
    }

    public void Log(String logMsg,LogLevel logLevel){
      try {
    	// Messages sent before Init are discarded, not queued.
    	if(!isInit){
    		return;
    	}
            JSONObject logJson = new JSONObject();
            logJson.put("message", logMsg);
            // A null logLevel throws here, and the catch below prints the error.
            logJson.put("logLevel", logLevel.getValue());

            final String jsonString = logJson.toString();

            boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());
            if(isMainThread){
              UnityPlayer.UnitySendMessage("AllManagers", "AndroidPlugin_ReceiveLog", jsonString);
            }else{
              mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                      UnityPlayer.UnitySendMessage("AllManagers", "AndroidPlugin_ReceiveLog", jsonString);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

  public void Init(){
    isInit = true;
  }

}
