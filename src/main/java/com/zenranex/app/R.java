package com.zenranex.app;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int ic_launcher_background = 2130903048;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_foreground = 2131034119;

    public static int ic_notification = 2131034120;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131296256;

    public static int ic_launcher_round = 2131296257;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131361793;

    public static int metric_screen_saved_flash = 2131361794;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_ZenraNex = 2131427338;
  }

  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 2131558400;

    public static int data_extraction_rules = 2131558401;

    public static int file_paths = 2131558402;
  }
}
