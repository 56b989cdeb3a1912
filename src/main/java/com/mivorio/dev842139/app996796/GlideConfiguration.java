package com.mivorio.dev842139.app996796;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

  @Override
  public final void a(f_2 builder) {
    // Stores PREFER_ARGB_8888 in builder field g, the only setting changed here.
    builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
  }

}
