package com.soldarix.localnotificationsicon;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int app_icon=0x7f080088;

    public static final int notification_background_image=0x7f0800fd;

    public static final int notification_icon=0x7f080104;

    private drawable() {}
}

  public static final class xml {
    public static final int network_security_config=0x7f150004;

    private xml() {}
}
}
