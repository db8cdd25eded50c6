/*
 * Binds and releases AnimationHelper's view fields by resource id. The constructor looks up each
 * id under the given source view and assigns the matching field, and unbind sets them all back to
 * null. ButterKnife locates this class by the target's class name plus _ViewBinding when
 * AnimationHelper calls ButterKnife.bind. The field names and ids here must therefore stay in step
 * with the @BindView annotations there.
 */
package com.galvevik.sdk.screen;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvevik.sdk.R;

public class AnimationHelper_ViewBinding implements Unbinder {
  private AnimationHelper target;

  /**
   * Every lookup is optional, so an id missing from the source leaves its field null instead of
   * throwing. A view found with the wrong type still fails, and the quoted field description goes
   * into that error message. This lets one binding serve whichever guide layout was inflated.
   */
  public AnimationHelper_ViewBinding(AnimationHelper target, View source) {
    this.target = target;

    target.imgPrCardMagentic = Utils.findOptionalViewAsType(source, R.id.imgCardMagPr, "field 'imgPrCardMagentic'", ImageView.class);
    target.imgPrCardChip = Utils.findOptionalViewAsType(source, R.id.imgCardChipPr, "field 'imgPrCardChip'", ImageView.class);
    target.tvPrDesMagCard = Utils.findOptionalViewAsType(source, R.id.tvDesMagCardPr, "field 'tvPrDesMagCard'", TextView.class);
    target.imgArCardMagentic = Utils.findOptionalViewAsType(source, R.id.imgCardMagenticAr, "field 'imgArCardMagentic'", ImageView.class);
    target.imgArCardChip = Utils.findOptionalViewAsType(source, R.id.imgCardChipAr, "field 'imgArCardChip'", ImageView.class);
    target.imgArArrowDown = Utils.findOptionalViewAsType(source, R.id.imgArrowDownAr, "field 'imgArArrowDown'", ImageView.class);
    target.imgArArrowRight = Utils.findOptionalViewAsType(source, R.id.imgArrowRightAr, "field 'imgArArrowRight'", ImageView.class);
    target.tvArDesChipCard = Utils.findOptionalViewAsType(source, R.id.tvDesChipCardAr, "field 'tvArDesChipCard'", TextView.class);
    target.tvArDesMagCard = Utils.findOptionalViewAsType(source, R.id.tvDesMagenticCardAr, "field 'tvArDesMagCard'", TextView.class);
    target.imgPrCardMagenticDspread = Utils.findOptionalViewAsType(source, R.id.imgCardMagPrDspread, "field 'imgPrCardMagenticDspread'", ImageView.class);
    target.imgPrCardChipDspread = Utils.findOptionalViewAsType(source, R.id.imgCardChipPrDspread, "field 'imgPrCardChipDspread'", ImageView.class);
    // imgReader comes from the despread_img_device id; its position and width drive the Dspread
    // chip distance.
    target.imgReader = Utils.findOptionalViewAsType(source, R.id.despread_img_device, "field 'imgReader'", ImageView.class);
    target.tvPrDesChipCardDspread = Utils.findOptionalViewAsType(source, R.id.tvDesChipCardPrDspread, "field 'tvPrDesChipCardDspread'", TextView.class);
    target.tvPrDesMagCardDspread = Utils.findOptionalViewAsType(source, R.id.tvDesMagCardPrDspread, "field 'tvPrDesMagCardDspread'", TextView.class);
    target.imgSp01Mag = Utils.findOptionalViewAsType(source, R.id.imgCardMagSp01, "field 'imgSp01Mag'", ImageView.class);
    target.imgSp01Chip = Utils.findOptionalViewAsType(source, R.id.imgCardChipSp01, "field 'imgSp01Chip'", ImageView.class);
    target.imgSp01 = Utils.findOptionalViewAsType(source, R.id.imgHandPosFloor1Pr, "field 'imgSp01'", ImageView.class);
    target.imgSpLogoCustom = Utils.findOptionalViewAsType(source, R.id.imv_logo_custom_smartpos, "field 'imgSpLogoCustom'", ImageView.class);
  }

  /**
   * Clearing target first makes a second unbind throw instead of nulling the fields again.
   * Afterwards AnimationHelper no longer holds these views, so its methods that dereference them
   * must not run.
   */
  @Override
  public void unbind() {
    AnimationHelper target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgPrCardMagentic = null;
    target.imgPrCardChip = null;
    target.tvPrDesMagCard = null;
    target.imgArCardMagentic = null;
    target.imgArCardChip = null;
    target.imgArArrowDown = null;
    target.imgArArrowRight = null;
    target.tvArDesChipCard = null;
    target.tvArDesMagCard = null;
    target.imgPrCardMagenticDspread = null;
    target.imgPrCardChipDspread = null;
    target.imgReader = null;
    target.tvPrDesChipCardDspread = null;
    target.tvPrDesMagCardDspread = null;
    target.imgSp01Mag = null;
    target.imgSp01Chip = null;
    target.imgSp01 = null;
    target.imgSpLogoCustom = null;
  }
}
