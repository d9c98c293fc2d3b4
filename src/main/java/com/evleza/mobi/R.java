package com.evleza.mobi;

public final class R {
  private R() {}

  public static final class drawable {
    public static int logo_full = 2130968583;
    public static int logo_header = 2130968584;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_EvleZa = 2131361802;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131492864;

    private xml() {}
  }
}
