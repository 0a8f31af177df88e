package ru.noties.jlatexmath.android;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int jlmv_alignHorizontal = 2130968752;

    public static int jlmv_alignVertical = 2130968753;

    public static int jlmv_background = 2130968754;

    public static int jlmv_latex = 2130968755;

    public static int jlmv_textColor = 2130968756;

    public static int jlmv_textSize = 2130968757;
  }

  public static final class id {
    private id() {}

    public static int center = 2131361875;

    public static int end = 2131361898;

    public static int start = 2131361987;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] JLatexMathView = {2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757};

    public static int JLatexMathView_jlmv_alignHorizontal = 0;

    public static int JLatexMathView_jlmv_alignVertical = 1;

    public static int JLatexMathView_jlmv_background = 2;

    public static int JLatexMathView_jlmv_latex = 3;

    public static int JLatexMathView_jlmv_textColor = 4;

    public static int JLatexMathView_jlmv_textSize = 5;
  }
}
