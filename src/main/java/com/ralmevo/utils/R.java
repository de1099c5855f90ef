package com.ralmevo.utils;

public final class R {
  private R() {}
}
