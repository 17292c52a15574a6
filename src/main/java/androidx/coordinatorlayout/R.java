package androidx.coordinatorlayout;

public final class R {
  private R() {
  }
  
  public static final class attr {
    public static int coordinatorLayoutStyle = 2130903399;
    
    public static int keylines = 2130903726;
    
    public static int layout_anchor = 2130903741;
    
    public static int layout_anchorGravity = 2130903742;
    
    public static int layout_behavior = 2130903743;
    
    public static int layout_dodgeInsetEdges = 2130903792;
    
    public static int layout_insetEdge = 2130903802;
    
    public static int layout_keyline = 2130903803;
    
    public static int statusBarBackground = 2130904162;
    
    private attr() {
    }
  }
  
  public static final class id {
    public static int bottom = 2131230853;
    
    public static int end = 2131231053;
    
    public static int left = 2131231172;
    
    public static int none = 2131231263;
    
    public static int right = 2131231351;
    
    public static int start = 2131231417;
    
    public static int top = 2131231487;
    
    private id() {
    }
  }
  
  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 2131887340;
    
    private style() {
    }
  }
  
  public static final class styleable {
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
    
    public static int CoordinatorLayout_Layout_layout_anchor = 1;
    
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    
    public static int CoordinatorLayout_Layout_layout_behavior = 3;
    
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    
    public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
    
    public static int CoordinatorLayout_Layout_layout_keyline = 6;
    
    public static int CoordinatorLayout_keylines = 0;
    
    public static int CoordinatorLayout_statusBarBackground = 1;
    
    public static int[] CoordinatorLayout = new int[] { 2130903726, 2130904162 };
    
    public static int[] CoordinatorLayout_Layout = new int[] { 16842931, 2130903741, 2130903742, 2130903743, 2130903792, 2130903802, 2130903803 };
    
    private styleable() {
    }
  }
}
