package xyz.lanvibex.player.skyboxplugin;

public final class R {
  private R() {}
}
