package lib.sublimis.ui;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int adjustParentWeight = 2130968622;
    public static int alphaSlider = 2130968633;
    public static int fitHeightOnly = 2130969154;
    public static int hexValue = 2130969234;
    public static int ignoreDescent = 2130969266;
    public static int insetBottom = 2130969288;
    public static int insetLeft = 2130969290;
    public static int insetRight = 2130969291;
    public static int insetTop = 2130969292;
    public static int maxTextSize = 2130969521;
    public static int minTextSize = 2130969534;
    public static int myIcon = 2130969596;
    public static int myText = 2130969597;
    public static int outline = 2130969621;
    public static int outlineColor = 2130969622;
    public static int scale = 2130969745;
    public static int sourceBitmap = 2130969818;
    public static int wireframe = 2130970145;
  }

  public static final class bool {
    private bool() {}

    public static int isScreenSizeLarge = 2131034118;
    public static int isScreenSizeLong = 2131034119;
    public static int isScreenSizeSmall = 2131034120;
    public static int isScreenSizeXLarge = 2131034121;
  }

  public static final class color {
    private color() {}

    public static int button_border = 2131099712;
    public static int dialogDividerColor = 2131099782;
    public static int dividerColor = 2131099788;
    public static int dividerColorLight = 2131099789;
    public static int switchIndicatorThumbBorderDisabledColor = 2131101399;
    public static int switchIndicatorThumbBorderOffColor = 2131101400;
    public static int switchIndicatorThumbBorderOnColor = 2131101401;
    public static int switchIndicatorThumbDisabledColor = 2131101402;
    public static int switchIndicatorThumbOffColor = 2131101403;
    public static int switchIndicatorThumbOnColor = 2131101404;
    public static int switchThumbBorderDisabledColor = 2131101405;
    public static int switchThumbBorderOffColor = 2131101406;
    public static int switchThumbBorderOnColor = 2131101407;
    public static int switchThumbDisabledColor = 2131101408;
    public static int switchThumbOffColor = 2131101409;
    public static int switchThumbOnColor = 2131101410;
    public static int switchTrackDisabledColor = 2131101411;
    public static int switchTrackOffColor = 2131101412;
    public static int switchTrackOnColor = 2131101413;
    public static int switch_indicator_track_colors = 2131101414;
  }

  public static final class dimen {
    private dimen() {}

    public static int dividerHeight = 2131165361;
    public static int switchIndicatorThumbBorderWidth = 2131166455;
    public static int switchIndicatorTrackStrokeWidth = 2131166456;
    public static int switchThumbBorderWidth = 2131166457;
    public static int switchThumbPadding = 2131166458;
    public static int switchThumbPerimeter = 2131166459;
    public static int switchTrackCornerRadius = 2131166460;
    public static int switchTrackHeight = 2131166461;
    public static int switchTrackStrokeWidth = 2131166462;
  }

  public static final class drawable {
    private drawable() {}

    public static int divider_bar = 2131231012;
    public static int divider_styled_horiz = 2131231013;
    public static int divider_styled_vert = 2131231014;
    public static int switch_indicator_thumb_selector = 2131231632;
    public static int switch_indicator_track_selector = 2131231633;
    public static int switch_thumb_selector = 2131231634;
    public static int switch_track_selector = 2131231635;
  }

  public static final class id {
    private id() {}

    public static int custom_switch_item = 2131427612;
  }

  public static final class layout {
    private layout() {}

    public static int switch_custom = 2131624262;
  }

  public static final class style {
    private style() {}

    public static int DialogDivider = 2132083174;
    public static int DialogDoubleDivider = 2132083175;
    public static int DialogDoubleSpacer = 2132083176;
    public static int DialogHalfSpacer = 2132083182;
    public static int DialogSpacer = 2132083202;
    public static int Divider = 2132083215;
    public static int Divider_Notification = 2132083216;
    public static int Divider_Vert = 2132083217;
    public static int SwitchCompatStyle = 2132083634;
    public static int SwitchCustom = 2132083635;
    public static int SwitchCustomParent = 2132083636;
    public static int SwitchIndicator = 2132083637;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] AutoSizeImageView = { 2130969621, 2130969622, 2130969745, 2130969818 };
    public static int AutoSizeImageView_outline = 0;
    public static int AutoSizeImageView_outlineColor = 1;
    public static int AutoSizeImageView_scale = 2;
    public static int AutoSizeImageView_sourceBitmap = 3;
    public static int[] AutoSizeTextView = { 2130968622, 2130969154, 2130969266, 2130969521, 2130969534, 2130969621, 2130969622, 2130970145 };
    public static int AutoSizeTextView_adjustParentWeight = 0;
    public static int AutoSizeTextView_fitHeightOnly = 1;
    public static int AutoSizeTextView_ignoreDescent = 2;
    public static int AutoSizeTextView_maxTextSize = 3;
    public static int AutoSizeTextView_minTextSize = 4;
    public static int AutoSizeTextView_outline = 5;
    public static int AutoSizeTextView_outlineColor = 6;
    public static int AutoSizeTextView_wireframe = 7;
    public static int[] ColorPickerPreference = { 2130968633, 2130969234 };
    public static int ColorPickerPreference_alphaSlider = 0;
    public static int ColorPickerPreference_hexValue = 1;
    public static int[] ControlButton = { 2130969596, 2130969597 };
    public static int ControlButton_myIcon = 0;
    public static int ControlButton_myText = 1;
    public static int[] CustomScrimInsetsFrameLayout = { 2130969288, 2130969290, 2130969291, 2130969292 };
    public static int CustomScrimInsetsFrameLayout_insetBottom = 0;
    public static int CustomScrimInsetsFrameLayout_insetLeft = 1;
    public static int CustomScrimInsetsFrameLayout_insetRight = 2;
    public static int CustomScrimInsetsFrameLayout_insetTop = 3;
    public static int[] StatusLightView = { 2130969818 };
    public static int StatusLightView_sourceBitmap = 0;
  }
}
