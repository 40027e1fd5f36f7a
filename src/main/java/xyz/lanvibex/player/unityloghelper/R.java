package xyz.lanvibex.player.unityloghelper;

public final class R {
  private R() {}
}
