package com.mivorio.dev842139.app996796;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

  @Override
  public final void applyOptions(android.content.Context context, GlideBuilder builder) {
    // Sets the decode format to PREFER_ARGB_8888, the only setting changed here.
    builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
  }

  @Override
  public final void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
  }

}
