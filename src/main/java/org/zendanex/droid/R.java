package org.zendanex.droid;

public final class R {

  private R() {}

  public static final class anim {
    public static final int ani_connecting = 0x7f01000c;
    public static final int ani_restart_ice = 0x7f01000d;

    private anim() {}
  }

  public static final class string {
    public static final int app_name = 0x7f120069;

    private string() {}
  }
}
