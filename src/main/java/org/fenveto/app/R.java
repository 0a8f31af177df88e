package org.fenveto.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int paper = 2131099731;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher = 2131230863;

    public static int fenveto_emblem = 2131230902;
  }

  public static final class font {
    private font() {}

    public static int hanken_grotesk = 2131296256;

    public static int newsreader = 2131296257;
  }

  public static final class string {
    private string() {}

    public static int asset_statements = 2131689529;
  }

  public static final class xml {
    private xml() {}

    public static int update_paths = 2131886081;
  }
}
