/*
 * Keeps one lazily created holder for the SDK's MposCustom settings, and falls back to a default
 * when none is set.
 */
package com.galvevik.sdk.screen;

import com.galvevik.sdk.core.model.MposCustom;

public class UiCustomUtil {

  static UiCustomUtil uiCustomUtil;
  private MposCustom sdkCustom;

  public static UiCustomUtil getInstance() {
    if (uiCustomUtil == null) {
      uiCustomUtil = new UiCustomUtil();
    }
    return uiCustomUtil;
  }

  public MposCustom getSdkCustom() {
    // When nothing is set, each call returns a new default object, so changes made to it are lost
    // unless it is passed to setSdkCustom.
    return sdkCustom == null ? new MposCustom() : sdkCustom;
  }

  public void setSdkCustom(MposCustom sdkCustom) {
    this.sdkCustom = sdkCustom;
  }

}
