/*
 * A template that shows one native ad: it renders the ad's assets into its NativeAdView and shows,
 * hides or destroys its views.
 */
package com.telmetro.jnativeads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public interface ILayout {
    void render(NativeAd nativeAd);

    NativeAdView getAdView();

    void show();

    void hide();

    void destroy();
}
