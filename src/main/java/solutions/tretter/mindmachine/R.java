package solutions.tretter.mindmachine;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f05006e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_app_logo = 0x7f07009e;

    public static int ic_launcher_foreground = 0x7f0700a9;

    public static int positioning_guide = 0x7f0700fd;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class style {
    private style() {}

    public static int Theme_MindMachine = 0x7f11027a;
  }
}
