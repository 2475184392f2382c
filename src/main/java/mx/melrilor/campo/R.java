package mx.melrilor.campo;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int nx_admin_sys = 0x7f050053;

    public static int nx_bad = 0x7f050054;

    public static int nx_clinova = 0x7f050055;

    public static int nx_custom = 0x7f050056;

    public static int nx_cyan = 0x7f050057;

    public static int nx_deep_ink = 0x7f050058;

    public static int nx_electric = 0x7f050059;

    public static int nx_fg = 0x7f05005a;

    public static int nx_gymcore = 0x7f05005b;

    public static int nx_ice = 0x7f05005c;

    public static int nx_line = 0x7f05005d;

    public static int nx_line_2 = 0x7f05005e;

    public static int nx_muted = 0x7f05005f;

    public static int nx_navy = 0x7f050060;

    public static int nx_night = 0x7f050061;

    public static int nx_ok = 0x7f050062;

    public static int nx_on_brand = 0x7f050063;

    public static int nx_panel = 0x7f050064;

    public static int nx_panel_2 = 0x7f050065;

    public static int nx_ribbon = 0x7f050066;

    public static int nx_sky = 0x7f050067;

    public static int nx_soft = 0x7f050068;

    public static int nx_taxihub = 0x7f050069;

    public static int nx_warn = 0x7f05006a;

    public static int nx_web = 0x7f05006b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f07007c;

    public static int nx_isotipo = 0x7f07009d;
  }

  public static final class font {
    private font() {}

    public static int manrope = 0x7f080000;

    public static int michroma = 0x7f080001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001c;
  }

  public static final class style {
    private style() {}

    public static int Theme_Campo = 0x7f10010e;
  }

  public static final class xml {
    private xml() {}

    public static int fotos = 0x7f120000;

    public static int red = 0x7f120001;
  }
}
