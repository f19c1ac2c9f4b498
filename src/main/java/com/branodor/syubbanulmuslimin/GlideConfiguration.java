package com.branodor.syubbanulmuslimin;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	@Override
	public final void a(final f_2 builder) {
		// This stores PREFER_ARGB_8888, Glide's 32-bit full-colour decode preference, in the
		// builder.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
