package ru.galvoza.detailing;

public final class R {
 public static final class drawable {
  public static final int brand=2130771968, icon=2130771969;
 }
 public static final class style {
  public static final int AppBase=2130837504, AppTheme=2130837505;
 }
}
