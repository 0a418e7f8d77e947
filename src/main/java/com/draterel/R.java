package com.draterel;

public final class R {
  private R() {}

  public static final class anim {
    public static int panel_enter = 2130772012;

    public static int panel_exit = 2130772013;

    private anim() {}
  }

  public static final class color {
    public static int cym_accent = 2131034159;

    public static int cym_accent_container = 2131034160;

    public static int cym_background = 2131034161;

    public static int cym_border = 2131034162;

    public static int cym_border_strong = 2131034163;

    public static int cym_destructive = 2131034164;

    public static int cym_foreground = 2131034165;

    public static int cym_muted_foreground = 2131034166;

    public static int cym_on_accent = 2131034167;

    public static int cym_on_accent_container = 2131034168;

    public static int cym_on_destructive = 2131034169;

    public static int cym_surface = 2131034170;

    public static int cym_surface_high = 2131034171;

    public static int cym_warning = 2131034172;

    public static int glass_bottom = 2131034219;

    public static int glass_edge = 2131034220;

    public static int glass_fill = 2131034221;

    public static int glass_top = 2131034222;

    public static int launcher_background = 2131034225;

    private color() {}
  }

  public static final class dimen {
    public static int screen_gutter = 2131100443;

    private dimen() {}
  }

  public static final class drawable {
    public static int bg_device = 2131165305;

    public static int bg_empty = 2131165306;

    public static int bg_glass = 2131165307;

    public static int bg_stat = 2131165308;

    public static int ic_launcher = 2131165333;

    public static int ic_launcher_foreground = 2131165334;

    public static int ic_launcher_monochrome = 2131165335;

    public static int ic_restore = 2131165343;

    public static int ic_search = 2131165344;

    public static int ic_sort = 2131165346;

    private drawable() {}
  }

  public static final class id {
    public static int actionBar = 2131230768;

    public static int badges = 2131230802;

    public static int card = 2131230812;

    public static int check = 2131230820;

    public static int clearSelection = 2131230825;

    public static int deviceCard = 2131230855;

    public static int deviceCounts = 2131230856;

    public static int deviceDisabled = 2131230857;

    public static int deviceName = 2131230858;

    public static int deviceSub = 2131230859;

    public static int emptyApps = 2131230882;

    public static int filters = 2131230896;

    public static int glassBackdrop = 2131230910;

    public static int header = 2131230916;

    public static int impact = 2131230929;

    public static int list = 2131230947;

    public static int listBackdrop = 2131230948;

    public static int name = 2131231010;

    public static int packageIcon = 2131231043;

    public static int pkg = 2131231056;

    public static int progress = 2131231061;

    public static int runButton = 2131231075;

    public static int screen = 2131231080;

    public static int searchBox = 2131231086;

    public static int searchInput = 2131231087;

    public static int shizukuAction = 2131231101;

    public static int shizukuCard = 2131231102;

    public static int shizukuStatus = 2131231103;

    public static int sortApps = 2131231115;

    public static int summary = 2131231137;

    public static int toolbar = 2131231173;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int row_package = 2131427432;

    private layout() {}
  }

  public static final class plurals {
    public static int apps_shown = 2131558400;

    private plurals() {}
  }

  public static final class string {
    public static int app_name = 2131623964;

    public static int clear_selection = 2131623982;

    public static int connect = 2131623984;

    public static int review_selection = 2131624098;

    public static int review_selection_label = 2131624099;

    public static int search_apps_hint = 2131624100;

    public static int select_package = 2131624105;

    public static int sort = 2131624108;

    public static int system_apps = 2131624110;

    public static int your_device = 2131624111;

    private string() {}
  }

  public static final class style {
    public static int Animation_CYM_Dialog = 2131689477;

    public static int TextAppearance_CYM_Brand = 2131689924;

    public static int ThemeOverlay_CYM_Dialog = 2131690112;

    public static int Theme_DrateRel = 2131690019;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131820544;

    private xml() {}
  }
}
