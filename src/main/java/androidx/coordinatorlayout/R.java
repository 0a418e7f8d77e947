package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static int coordinatorLayoutStyle = 2130903346;

    public static int keylines = 2130903619;

    public static int layout_anchor = 2130903631;

    public static int layout_anchorGravity = 2130903632;

    public static int layout_behavior = 2130903633;

    public static int layout_dodgeInsetEdges = 2130903678;

    public static int layout_insetEdge = 2130903687;

    public static int layout_keyline = 2130903688;

    public static int statusBarBackground = 2130903986;

    private attr() {}
  }

  public static final class id {
    public static int bottom = 2131230808;

    public static int end = 2131230883;

    public static int left = 2131230941;

    public static int none = 2131231020;

    public static int right = 2131231069;

    public static int start = 2131231127;

    public static int top = 2131231174;

    private id() {}
  }

  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131690601;

    private style() {}
  }

  public static final class styleable {
    public static int[] CoordinatorLayout = {2130903619, 2130903986};

    public static int CoordinatorLayout_keylines;

    public static int CoordinatorLayout_statusBarBackground = 1;

    public static int[] CoordinatorLayout_Layout = {16842931, 2130903631, 2130903632, 2130903633, 2130903678,
        2130903687, 2130903688};

    public static int CoordinatorLayout_Layout_android_layout_gravity;

    public static int CoordinatorLayout_Layout_layout_anchor = 1;

    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static int CoordinatorLayout_Layout_layout_behavior = 3;

    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static int CoordinatorLayout_Layout_layout_keyline = 6;

    private styleable() {}
  }
}
